/*
 * Checks two reports against data the other screens create first. The ledger test makes a receipt,
 * opens the ledger from the orders menu and checks its rows, running balance and footer totals for
 * a range that holds entries, a range that holds none and a range that is refused. The sales-order
 * test saves the sample order and checks the report's prefixed fields, a refused empty date, and
 * that a wrongly formatted date and a stopped service both end in "No data found" with no list.
 */
package m_com.com.fusilorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The ledger report and the sales-order report. */
public class ReportsTest extends AppTest {

    @Test
    public void ledgerListsOpeningAndReceiptWithRunningBalance() throws Exception {
        // The party starts at 1000.00, and a receipt of 250 leaves 750.00.
        CollectionScreen collection = CollectionTest.ready((CollectionScreen) open(R.id.btncollection), "1000.00");
        CollectionTest.receipt(collection, "250", "750.00");
        OrdersScreen orders = (OrdersScreen) open(R.id.btnorders);
        shadowOf(orders).clickMenuItem(R.id.report_menu_item);
        LedgerReportScreen ledger = (LedgerReportScreen) next(orders);
        // The ledger only has a party to report on once the header has loaded that party's id.
        until(() -> ledger._headerdata.MstId == 1001);
        type(ledger, R.id.etfromdate, "01-04-2026");
        click(ledger, R.id.btnview);
        // The chosen range holds two rows, the opening balance and the receipt.
        assertEquals(2, ledger.list.getAdapter().getCount());
        assertEquals("Opening", ledger.reportlist.get(0).get("VNo"));
        assertEquals("1000.00 Dr", ledger.reportlist.get(0).get("Balance"));
        assertEquals("RC1", ledger.reportlist.get(1).get("VNo"));
        assertEquals("250.00", ledger.reportlist.get(1).get("Credit"));
        // The running balance after the receipt is 1000 − 250 = 750, still on the debit side.
        assertEquals("750.00 Dr", ledger.reportlist.get(1).get("Balance"));
        // The footer totals are plain doubles, while the balance column uses two decimals and a Dr
        // mark.
        assertEquals("1000.0", ledger.tvftrDebit.getText().toString());
        assertEquals("250.0", ledger.tvftrCredit.getText().toString());
        assertEquals("750.00 Dr", ledger.tvftrBalance.getText().toString());
        type(ledger, R.id.etfromdate, "01-05-2026");
        type(ledger, R.id.ettodate, "31-05-2026");
        click(ledger, R.id.btnview);
        // A range that holds no entries leaves the list without an adapter and resets the footer
        // balance to 0.
        assertNull(ledger.list.getAdapter());
        assertEquals("0", ledger.tvftrBalance.getText().toString());

        // The to date is left unchanged, so this from date lies far past it and the view is
        // refused.
        type(ledger, R.id.etfromdate, "31-12-2099");
        click(ledger, R.id.btnview);
        assertTrue(ShadowToast.showedToast("Please Select Valid Date."));
    }

    @Test
    public void salesOrderReportListsTodaysOrderLines() throws Exception {
        OrdersScreen orders = OrdersTest.order((OrdersScreen) open(R.id.btnorders));
        click(orders, R.id.btnsave);
        SalesOrderReport report = (SalesOrderReport) open(R.id.btnsoreport);
        click(report, R.id.btnview);
        until(() -> report.list.getAdapter() != null);
        assertEquals(2, report.list.getAdapter().getCount());
        // Each report value comes with its field name as a prefix, and quantities are shown as
        // doubles.
        assertEquals("Product:Engine Oil 1L", report.oslist.get(0).get("Product"));
        assertEquals("VoucherNo:SO1", report.oslist.get(0).get("VoucherNo"));
        assertEquals("Qty:2.0", report.oslist.get(0).get("Qty"));
        assertEquals("Gross:500.0", report.oslist.get(0).get("Gross"));
        assertEquals("MobileNo:9000000001", report.oslist.get(0).get("MobileNo"));
        // The second row is the 5L line, which carries the 1150 rate.
        assertEquals("Rate:1150.0", report.oslist.get(1).get("Rate"));

        type(report, R.id.etxt_fromdate, "");
        click(report, R.id.btnview);
        assertTrue(ShadowToast.showedToast("Please Select Valid Date"));
        // A date written with slashes gets past the empty check but finds nothing.
        type(report, R.id.etxt_fromdate, "01/01/2026");
        click(report, R.id.btnview);
        until(() -> ShadowToast.showedToast("No data found"));
        // Clears the earlier toast so the next wait can only pass on a new one.
        ShadowToast.reset();
        type(report, R.id.etxt_fromdate, "01-01-2026");
        // With the service down, the view also ends in "No data found" and leaves the list empty.
        service.stop();
        click(report, R.id.btnview);
        until(() -> ShadowToast.showedToast("No data found"));
        assertNull(report.list.getAdapter());
    }
}
