/*
 * Drives the orders screen through each user path: picking a product group and its products,
 * changing or deleting a row, saving, editing a saved voucher and printing. Helpers chain
 * together: ready waits for a fresh screen, tap clicks a grid button and waits for loading to end,
 * order builds the two-line sample order, and answer fills and confirms the latest input dialog.
 * Results are checked on screen, in toasts and in what the service reports afterwards. Every
 * expected total comes from the rates the slip shows: Engine Oil 1L at 250 and Engine Oil 5L at
 * 1150.
 */
package m_com.com.fusilorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The orders screen: take, change, save, edit and print a sales order. */
public class OrdersTest extends AppTest {
    /**
     * Options for the sales-order report, covering today through an open-ended upper bound;
     * yyyy-MM-dd text sorts in date order, so a plain string range check works on it.
     */
    static final String TODAY = "<ReportData MenuItemId='2126' FromDate='" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())
            + "' ToDate='9999-12-31' />";

    /** Waits for the parties, the first party's balance and the product groups of a new orders screen. */
    static OrdersScreen ready(OrdersScreen orders) throws Exception {
        // The balance text shows that the first party's balance has arrived, and the grid and the
        // closed loading dialog show that the product groups are in place.
        until(() -> orders.Balance.getText().toString().equals("Party Bal:1000.00") && orders.grid != null && !orders.pd.isShowing());
        return orders;
    }

    /** Taps a button of the grid, as the user does once the loading dialog is gone. */
    static void tap(OrdersScreen orders, int position) throws Exception {
        ((View) orders.grid.getAdapter().getItem(position)).performClick();
        // A tap on a group loads that group's products, so the next tap must wait until the dialog
        // closes or it would hit the old buttons.
        until(() -> !orders.pd.isShowing());
    }

    /** Engine Oils, then Engine Oil 1L twice and Engine Oil 5L once. */
    static OrdersScreen order(OrdersScreen orders) throws Exception {
        // The first tap opens the group; the next two add the same product twice, so they give one
        // row with Qty 2 rather than two rows.
        tap(ready(orders), 0);
        tap(orders, 0);
        tap(orders, 0);
        tap(orders, 1);
        return orders;
    }

    /**
     * Types into one field of the newest alert dialog and confirms it, then runs the main looper
     * so the screen has handled the answer before the caller asserts.
     */
    static AlertDialog answer(int field, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void takeAndSaveOrdersUnderNewTransIds() throws Exception {
        // Two distinct products give two rows, and 2 × 250 + 1 × 1150 = 1650.
        OrdersScreen orders = order((OrdersScreen) open(R.id.btnorders));
        assertEquals(2, orders.list.getAdapter().getCount());
        assertEquals("Total:1650.00", orders.totalvalue.getText().toString());
        click(orders, R.id.btnsave);
        assertTrue(ShadowToast.showedToast("Transaction Saved Successfully"));
        // Reads back what the save stored: the first voucher of the series is SO1.
        String report = ask("USP_MA_SalesOrderListingReports", TODAY, "SalesOrderReport");
        assertTrue(report, report.contains("Product='Engine Oil 1L' ") && report.contains("VoucherNo='SO1' Qty='2'"));
        assertTrue(report, report.contains("Product='Engine Oil 5L' ") && report.contains("VoucherNo='SO1' Qty='1'"));
        // After the save, the highest stored TransId and PendingId are the ones this first order
        // took.
        assertTrue(maxIds().contains("TransId='100270000001' PendingId='100270000002'"));

        // Saving moves on to a fresh orders screen, and a second save there must take the next
        // TransId.
        OrdersScreen second = ready((OrdersScreen) next(orders));
        // Opens the second group and then picks its first product.
        tap(second, 1);
        tap(second, 0);
        click(second, R.id.btnsave);
        assertTrue(maxIds().contains("TransId='100270000002'"));
        assertTrue(ask("USP_MA_SalesOrderListingReports", TODAY, "SalesOrderReport").contains("Product='Grease 500g' "));
    }

    @Test
    public void saveWithoutProductsOrServiceIsRefused() throws Exception {
        // No products have been picked, so the save is refused and nothing is stored, which leaves
        // both highest ids at 0.
        OrdersScreen orders = ready((OrdersScreen) open(R.id.btnorders));
        click(orders, R.id.btnsave);
        assertTrue(ShadowToast.showedToast("Please select Products."));
        assertEquals("<NewDataSet><Data TransId='0' PendingId='0' /></NewDataSet>", maxIds());
        tap(orders, 0);
        tap(orders, 0);
        // With the service down, a save that is otherwise valid must not report success.
        service.stop();
        click(orders, R.id.btnsave);
        // Runs the posted work so that a failed request has finished before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("Transaction Saved Successfully"));
    }

    @Test
    public void rowQuantityChangeAndDeleteKeepOneLinePerProduct() throws Exception {
        OrdersScreen orders = order((OrdersScreen) open(R.id.btnorders));
        // A row click opens the quantity dialog for that row.
        orders.list.performItemClick(child(orders.list, 0), 0, 0);
        answer(R.id.editTextDialogUserInput, "5");
        // 5 × 250 + 1150 = 2400.
        assertEquals("Total:2400.00", orders.totalvalue.getText().toString());
        // The grid still lists the group's products, so this adds Engine Oil 5L again, which
        // raises its row to Qty 2 instead of adding a row: 1250 + 2 × 1150 = 3550.
        tap(orders, 1);
        assertEquals(2, orders._products.size());
        assertEquals(5, orders._products.get(0).Qty);
        assertEquals(2, orders._products.get(1).Qty);
        assertEquals("Total:3550.00", orders.totalvalue.getText().toString());

        // The first context item removes the row, which leaves only the 5L row.
        orders.list.showContextMenuForChild(orders.list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, orders._products.size());
        assertEquals("Engine Oil 5L", orders._products.get(0).ProductName);
    }

    @Test
    public void editLoadsAVoucherAndSavesItsChange() throws Exception {
        OrdersScreen orders = order((OrdersScreen) open(R.id.btnorders));
        click(orders, R.id.btnsave);
        // With a German default locale the balance is shown with a decimal comma, so the next
        // screen's wait must expect "1000,00".
        Locale.setDefault(Locale.GERMANY);
        OrdersScreen edit = (OrdersScreen) next(orders);
        until(() -> edit.Balance.getText().toString().equals("Party Bal:1000,00") && !edit.pd.isShowing());
        // Puts an unsaved line on the screen; loading the voucher later must replace it, which is
        // why the row count is 2 there and not 3.
        tap(edit, 0);
        tap(edit, 0);
        Menu menu = new RoboMenu(edit);
        edit.onCreateOptionsMenu(menu);
        edit.onPrepareOptionsMenu(menu);
        // The edit item is enabled here, while editIsDisabledWithoutTheRight shows it disabled for
        // the sales login.
        assertTrue(menu.findItem(R.id.edit_menu_item).isEnabled());

        shadowOf(edit).clickMenuItem(R.id.edit_menu_item);
        // No voucher has number 99, so the lookup reports that nothing was found.
        answer(R.id.etVN, "99");
        assertTrue(ShadowToast.showedToast("No data found"));
        shadowOf(edit).clickMenuItem(R.id.edit_menu_item);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etVS)).setText("SO");
        answer(R.id.etVN, "1");
        assertEquals(2, edit.list.getAdapter().getCount());
        // Adding a product that the voucher already holds raises that row, so the row count stays
        // at 2.
        tap(edit, 1);
        assertEquals(2, edit.list.getAdapter().getCount());
        edit.list.performItemClick(child(edit.list, 1), 1, 1);
        answer(R.id.editTextDialogUserInput, "3");
        click(edit, R.id.btnsave);
        assertTrue(ShadowToast.showedToast("Transaction Updated Successfully"));
        String report = ask("USP_MA_SalesOrderListingReports", TODAY, "SalesOrderReport");
        // The update keeps voucher SO1 and stores the new quantity: 3 × 1150 = 3450.
        assertTrue(report, report.contains("VoucherNo='SO1' Qty='3' Rate='1150.0' Gross='3450.0'"));
    }

    @Test
    public void editIsDisabledWithoutTheRight() throws Exception {
        // The sales login lacks the edit right, so the item must be disabled once the menu has
        // been prepared.
        Activity main = next(login("sales", "sales123"));
        click(main, R.id.btnorders);
        OrdersScreen orders = (OrdersScreen) next(main);
        Menu menu = new RoboMenu(orders);
        orders.onCreateOptionsMenu(menu);
        orders.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.edit_menu_item).isEnabled());
    }

    @Test
    public void printSavesTheOrderAndPrintsItsSlip() throws Exception {
        OrdersScreen orders = ready((OrdersScreen) open(R.id.btnorders));
        // Printing with no products is refused with a toast, before any save.
        shadowOf(orders).clickMenuItem(R.id.print_menu_item);
        assertTrue(ShadowToast.showedToast("Please select products"));
        order(orders);
        shadowOf(orders).clickMenuItem(R.id.print_menu_item);
        // Printing a filled order saves it first, under voucher SO1.
        assertTrue(ShadowToast.showedToast("Transaction Saved Successfully"));
        String slip = printed.toString();
        assertTrue(slip, slip.contains("Printer 00:04:3E:98:68:44") && slip.contains("SO1"));
        // The slip lists each line as name, quantity, rate and amount (2 × 250 = 500.0), then the
        // order total.
        assertTrue(slip, slip.contains("Engine Oil 1L     2  250.0    500.0") && slip.contains("Total                  1650.0"));
        assertTrue(ask("USP_MA_SalesOrderListingReports", TODAY, "SalesOrderReport").contains("VoucherNo='SO1'"));
    }
}
