package m_com.com.fusilorders;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backoffice.MobileServices;
import m_com.com.fusilorders.Constants.Constant;
import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

/**
 * Runs the app as its user does, under Robolectric, against the stand-in service started here on
 * a free loopback port, to which the service address and the SMS gateway setting point.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MobileServices service;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream stdout = System.out;

    @Before
    public void startService() throws Exception {
        service = new MobileServices("stubs/seed.xml");
        IpConstants.IpAddress = "127.0.0.1";
        IpConstants.PortNo = String.valueOf(service.start(0));
        Constant.SMS_HOST = "127.0.0.1:" + IpConstants.PortNo;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void stopService() {
        System.setOut(stdout);
        service.stop();
    }

    /** Lets the app's tasks and the main looper run until done holds, for ten seconds at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 500) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen that the given one has just asked for. */
    static Activity next(Activity from) throws Exception {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Logs in as the given seed user from the launcher screen; returns the login screen. Screens
     * that earlier steps started and left are dropped first, since Robolectric keeps one list of
     * started screens for the whole app and next() takes the newest.
     */
    static LoginScreen login(String user, String password) {
        LoginScreen login = start(LoginScreen.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(login).clearNextStartedActivities();
        type(login, R.id.editusr, user);
        type(login, R.id.editpwd, password);
        click(login, R.id.btnlogin);
        return login;
    }

    /** Logs in as the seed's admin and opens, from the main screen, the screen behind button. */
    static Activity open(int button) throws Exception {
        Activity main = next(login("admin", "admin123"));
        click(main, button);
        return next(main);
    }

    /** The stand-in's answer to a GetAllReportsMethod request, as the app would send it. */
    String ask(String spName, String inputxele, String transType) throws Exception {
        URL url = new URL("http://127.0.0.1:" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?spName="
                + spName + "&inputxele=" + URLEncoder.encode(inputxele, "UTF-8") + "&transType=" + transType);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** The stand-in's highest TransId and PendingId for the seed admin's branch and user codes. */
    String maxIds() throws Exception {
        return ask("USP_MA_Helper", "<Trans BranchCode='10027%' />", "GetMaxTransId");
    }

    static View child(android.widget.ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        assertNotNull(row);
        return row;
    }
}
