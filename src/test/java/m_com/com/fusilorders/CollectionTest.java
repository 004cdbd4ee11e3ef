/*
 * Drives the collection screen through AppTest's helpers. Each test logs in, opens the screen from
 * the main menu and waits until the balance shows the seed's 1000.00 and a next voucher number has
 * loaded. Saves are checked against the service's ledger and id counters, texts against the
 * messages the service received, mail against a local SMTP server, and printing against the
 * standard output that AppTest captures. Stopping the service partway through checks how the
 * screens behave when requests fail.
 */
package m_com.com.fusilorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The collection screen and its reports: record, mail, text, print and report receipts. */
public class CollectionTest extends AppTest {

    /**
     * Waits until the balance text equals the expected value and maxvn is non-empty, so the
     * screen's loaded state is known before any click.
     */
    static CollectionScreen ready(CollectionScreen collection, String balance) throws Exception {
        until(() -> collection.etbalance.getText().toString().equals(balance) && collection.maxvn.length() > 0);
        return collection;
    }

    /** Saves a receipt of the amount and waits for the balance shown to drop to what is left. */
    static void receipt(CollectionScreen collection, String amount, String left) throws Exception {
        type(collection, R.id.etamount, amount);
        type(collection, R.id.etremarks, "cash received");
        click(collection, R.id.btnsave);
        // The click only starts the save; waiting for the new balance is what lets the save finish
        // before any check reads its results.
        until(() -> collection.etbalance.getText().toString().equals(left));
    }

    /**
     * Asks for one account's ledger over a date range wide enough to hold every seeded and new
     * entry.
     */
    String ledger(String account) throws Exception {
        return ask("USP_MA_LedgerReports", "<ReportData><Options UserId='1' AccountId='" + account
                + "' FromDate='2000-01-01' ToDate='9999-12-31' /></ReportData>", "GetLedgerData");
    }

    @Test
    public void receiptIsSavedTextedAndMailedWithItsPdf() throws Exception {
        // ServerSetupTest.SMTP listens on 3025, the port that LoginTest shows in the app's SMTP
        // setting after login, so the app's mail arrives here. The account created matches the
        // app's mail user name.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.setUser("accounts@example.com", "accounts@example.com", "mailpass");
        smtp.start();
        try {
            CollectionScreen collection = ready((CollectionScreen) open(R.id.btncollection), "1000.00");
            // Worked example: a 250 receipt takes the balance from 1000.00 to 750.00, and the
            // first receipt gets voucher RC1.
            receipt(collection, "250", "750.00");
            assertTrue(ShadowToast.showedToast("Transaction Saved Successfully"));
            // One save posts both sides: the party's ledger (1001) shows the credit with Cash as
            // its contra, and account 500 shows the matching debit with the party as its contra.
            assertTrue(ledger("1001").contains("VoucherNo='RC1' Branch='1' ContraAccount='Cash' Debit='0.0' Credit='250.0'"));
            assertTrue(ledger("500").contains("VoucherNo='RC1' Branch='1' ContraAccount='Ravi Stores' Debit='250.0' Credit='0.0'"));
            // The branch's TransId counter now stands at its first number.
            assertTrue(maxIds().contains("TransId='100270000001'"));
            until(() -> service.sms.size() == 1);
            // The service keeps each text it received; the first goes to the party's mobile number
            // and names the amount and the receipt number.
            assertTrue(service.sms.get(0), service.sms.get(0).startsWith("9000000001 ") && service.sms.get(0).contains("Rs. 250 With ReceiptNo RC1"));
            assertTrue(new File(Environment.getExternalStorageDirectory(), "FUSILAPPS/SO/RC1.pdf").length() > 0);
            until(() -> smtp.getReceivedMessages().length == 1);
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals("ravi@example.com", mails[0].getAllRecipients()[0].toString());
            assertEquals("RC1.pdf", ((Multipart) mails[0].getContent()).getBodyPart(1).getFileName());

            // A second receipt of 100 takes 750.00 down to 650.00 and moves the counter to the
            // next id.
            receipt(collection, "100", "650.00");
            assertTrue(maxIds().contains("TransId='100270000002'"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void amountIsCheckedClearAndRefreshEmptyTheFormAndAFailedSaveIsTold() throws Exception {
        CollectionScreen collection = ready((CollectionScreen) open(R.id.btncollection), "1000.00");
        // With no amount typed, save stops at the empty check; an amount of zero then reaches the
        // greater-than-zero check.
        click(collection, R.id.btnsave);
        assertTrue(ShadowToast.showedToast("Please enter value in balance"));
        type(collection, R.id.etamount, "0");
        click(collection, R.id.btnsave);
        assertTrue(ShadowToast.showedToast("Balance must greater than zero"));
        type(collection, R.id.etremarks, "note");
        click(collection, R.id.btnclear);
        assertEquals("", collection.etamount.getText().toString() + collection.etremarks.getText());
        type(collection, R.id.etamount, "5");
        collection.etdate.setText("01-01-2026");
        // Refresh empties the amount and resets the date to today. Nothing has been saved in this
        // test, so both counters are still zero.
        shadowOf(collection).clickMenuItem(R.id.refresh_menu_item);
        assertEquals("", collection.etamount.getText().toString());
        assertEquals(collection.dateFormatter.format(new java.util.Date()), collection.etdate.getText().toString());
        assertEquals("<NewDataSet><Data TransId='0' PendingId='0' /></NewDataSet>", maxIds());

        // With the service stopped, the save fails and a toast reports it; choosing the second
        // party afterwards leaves the balance at 0.
        service.stop();
        type(collection, R.id.etamount, "50");
        click(collection, R.id.btnsave);
        until(() -> ShadowToast.showedToast("Transaction not saved "));
        collection.party.setSelection(1);
        until(() -> collection.etbalance.getText().toString().equals("0"));
    }

    @Test
    public void printSavesTheReceiptAndPrintsItsSlip() throws Exception {
        CollectionScreen collection = ready((CollectionScreen) open(R.id.btncollection), "1000.00");
        // Print runs the same amount check as save and prints nothing when that check fails.
        click(collection, R.id.btnprint);
        assertTrue(ShadowToast.showedToast("Please enter value in balance"));
        assertFalse(printed.toString().contains("Printer"));
        type(collection, R.id.etamount, "100");
        // The slip goes to standard output with the printer id, voucher RC1, party and amount, and
        // the balance after the receipt: 1000 minus 100 gives 900.0.
        click(collection, R.id.btnprint);
        String slip = printed.toString();
        assertTrue(slip, slip.contains("Printer 00:04:3E:98:68:44") && slip.contains("RC1"));
        assertTrue(slip, slip.contains("Customer :Ravi Stores") && slip.contains("Amount   :100") && slip.contains("Balance  :900.0"));
        // The save finishes after the slip is printed, so its toast and ledger entry have to be
        // waited for.
        until(() -> ShadowToast.showedToast("Transaction Saved Successfully"));
        assertTrue(ledger("1001").contains("VoucherNo='RC1'"));
    }

    /** Presses the button and lets the main looper lay out what it shows, as the app would. */
    static void press(Activity screen, int id) {
        click(screen, id);
        // Idling the main looper lets the list lay out its rows, so getChildCount and getChildAt
        // can see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void collectionReportListsReceiptsAndDailyTotals() throws Exception {
        CollectionScreen collection = ready((CollectionScreen) open(R.id.btncollection), "1000.00");
        receipt(collection, "250", "750.00");
        receipt(collection, "100", "650.00");
        // The report screen opens from the collection screen's menu with both dates set to today,
        // a range that holds both receipts.
        shadowOf(collection).clickMenuItem(R.id.report_menu_item);
        CollectionReportMenu report = (CollectionReportMenu) next(collection);
        ListView list = report.findViewById(R.id.listview1);
        // Details gives one row per receipt, each with the label prefixes that
        // CollectionReportMenu adds; both rows carry the same date.
        press(report, R.id.btndetails);
        assertEquals(2, list.getChildCount());
        assertEquals("VoucherNo:RC2", text(list.getChildAt(1), R.id.row2));
        assertEquals("Cash:100.0", text(list.getChildAt(1), R.id.row3));
        assertEquals("MobileNo:9000000001", text(list.getChildAt(1), R.id.row4));
        String day = text(list.getChildAt(0), R.id.row1);
        assertEquals(day, text(list.getChildAt(1), R.id.row1));
        // Summary folds the day's receipts into one row: 250 plus 100 gives Cash:350.0 in the
        // second view.
        press(report, R.id.btnsummary);
        assertEquals(1, list.getChildCount());
        assertEquals(day, text(list.getChildAt(0), R.id.row1));
        assertEquals("Cash:350.0", text(list.getChildAt(0), R.id.row2));

        // An empty To field gets the date toast, and no request is sent. After a valid date is
        // restored, the stopped service makes the details request fail, which removes the list's
        // adapter.
        type(report, R.id.etxt_todate, "");
        press(report, R.id.btnsummary);
        assertTrue(ShadowToast.showedToast("Please Select Valid Date"));
        type(report, R.id.etxt_todate, "31-12-2099");
        service.stop();
        press(report, R.id.btndetails);
        assertTrue(ShadowToast.showedToast("No data found"));
        assertEquals(null, list.getAdapter());
    }
}
