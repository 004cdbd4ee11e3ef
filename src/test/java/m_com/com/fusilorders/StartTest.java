/*
 * Checks that the launcher intent resolves to the login screen. It then checks that each listed
 * screen is declared in the manifest, starts with an empty intent and sets exactly one content
 * view, and that each AppCompat screen shows its action bar.
 */
package m_com.com.fusilorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app starts at the login screen, and each screen of the manifest starts with its layout. */
public class StartTest extends AppTest {

    @Test
    public void everyScreenStartsFromTheManifest() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = pm.getLaunchIntentForPackage("m_com.com.fusilorders");
        assertEquals(LoginScreen.class.getName(), launcher.getComponent().getClassName());
        Class<?>[] screens = {LoginScreen.class, MainScreen.class, OrdersScreen.class, CollectionScreen.class,
                CollectionReportMenu.class, LedgerReportScreen.class, SalesOrderReport.class, NoInternetConnection.class};
        for (Class<?> screen : screens) {
            // Throws NameNotFoundException, and so fails the test, if the screen is not declared
            // in the manifest.
            pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), screen), 0);
            Activity activity = start(screen.asSubclass(Activity.class), new Intent());
            // Exactly one child under the content frame means the screen has set its layout.
            assertTrue(screen.getName(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 1);
            if (activity instanceof AppCompatActivity) {
                assertTrue(screen.getName(), ((AppCompatActivity) activity).getSupportActionBar().isShowing());
            }
        }
    }
}
