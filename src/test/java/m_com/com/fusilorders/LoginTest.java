/*
 * Tests the login screen and the screens after it. Each test starts from a fresh launch through
 * AppTest's login helper and follows each started screen with next(). The tests check the session
 * values that login stores in shared preferences and the mail settings it loads into Constant.
 * They also cover the refusals for a wrong password and for a set device id, the config dialog
 * that writes IpConstants, the offline screen shown when no network is active, and each main-menu
 * button with the way back to the menu.
 */
package m_com.com.fusilorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import m_com.com.fusilorders.Constants.Constant;
import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

/** Log in, the service address, the offline screen and the main screen. */
public class LoginTest extends AppTest {

    @Test
    public void loginStoresTheSessionAndOpensTheMainScreen() throws Exception {
        LoginScreen login = login("admin", "admin123");
        assertEquals(MainScreen.class, next(login).getClass());
        // After a good login, the seed admin's ids and company name are in the fusil preferences,
        // and the Edit flag in Configuration is 1.
        SharedPreferences fusil = login.getSharedPreferences("fusil", Context.MODE_PRIVATE);
        assertEquals("7", fusil.getString("UserCodeId", ""));
        assertEquals("2", fusil.getString("BranchCodeId", ""));
        assertEquals("1", fusil.getString("Branch", ""));
        assertEquals("500", fusil.getString("ContraAccountId", ""));
        assertEquals("Sample Traders", fusil.getString("CompanyName", ""));
        assertEquals(1, login.getSharedPreferences("Configuration", Context.MODE_PRIVATE).getInt("Edit", 0));
        // The SMTP host, port and user name are filled during login; CollectionTest's mail server
        // depends on them.
        assertEquals("127.0.0.1", Constant.SMTP_MAIL);
        assertEquals("3025", Constant.SMTP_PORTNO);
        assertEquals("accounts@example.com", Constant.EMAIL_USERNAME);
    }

    @Test
    public void wrongPasswordOrUnlicensedDeviceOpensNothing() throws Exception {
        // A wrong password shows the credentials toast and starts no screen.
        LoginScreen login = login("admin", "wrong");
        until(() -> ShadowToast.showedToast("Please enter valid Credentials"));
        assertNull(shadowOf(login).getNextStartedActivity());

        TelephonyManager phone = (TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE);
        // With this device id set, the correct credentials still open nothing, and the licence
        // toast is shown.
        shadowOf(phone).setDeviceId("356938035643809");
        login = login("admin", "admin123");
        assertTrue(ShadowToast.showedToast("InValid Lincense Or License DeActivated"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void configDialogSetsTheAddressThatLoginUses() throws Exception {
        String port = IpConstants.PortNo;
        // Port 1 has no service behind it, so the later login succeeds only if the dialog's save
        // takes effect.
        IpConstants.PortNo = "1";
        LoginScreen login = start(LoginScreen.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.btnconfig);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("127.0.0.1");
        ((EditText) fields.getChildAt(1)).setText(port);
        // Save writes both fields into IpConstants and restores the working port.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        login = login("admin", "admin123");
        assertEquals(MainScreen.class, next(login).getClass());
    }

    @Test
    public void offlineScreenRefreshesToLoginOrMainScreen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, login opens the offline screen. Refresh there opens nothing
        // while the network is still down, and opens the login screen once it is back.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = next(login("admin", "admin123"));
        assertEquals(NoInternetConnection.class, offline.getClass());
        click(offline, R.id.btnrefresh);
        assertNull(shadowOf(offline).getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);
        click(offline, R.id.btnrefresh);
        assertEquals(LoginScreen.class, next(offline).getClass());

        // Inside the app, a save on the collection screen with no network also opens the offline
        // screen; there, refresh leads to the main screen instead of login.
        Activity collection = open(R.id.btncollection);
        shadowOf(cm).setActiveNetworkInfo(null);
        click(collection, R.id.btnsave);
        offline = next(collection);
        shadowOf(cm).setActiveNetworkInfo(online);
        click(offline, R.id.btnrefresh);
        assertEquals(MainScreen.class, next(offline).getClass());
    }

    @Test
    public void mainScreenOpensEachScreenAndHomeReturnsToIt() throws Exception {
        Activity main = next(login("admin", "admin123"));
        int[] buttons = {R.id.btnorders, R.id.btncollection, R.id.btnledger, R.id.btnsoreport};
        Class<?>[] screens = {OrdersScreen.class, CollectionScreen.class, LedgerReportScreen.class, SalesOrderReport.class};
        // Each button opens its screen class in the same order as the arrays. The home item is
        // tried on the first three screens only, and each one leads back to MainScreen.
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            Activity screen = next(main);
            assertEquals(screens[i], screen.getClass());
            if (i < 3) {
                shadowOf(screen).clickMenuItem(android.R.id.home);
                assertEquals(MainScreen.class, next(screen).getClass());
            }
        }
    }
}
