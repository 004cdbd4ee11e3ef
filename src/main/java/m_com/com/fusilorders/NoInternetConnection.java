/*
 * Shows a screen with a refresh button that rechecks the connection when tapped. Once a network is
 * connected, it opens MainScreen if the "islogin" extra was true and LoginScreen otherwise; while
 * still offline, a tap does nothing.
 */
package m_com.com.fusilorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NoInternetConnection extends Activity {
    Button refresh = null;
    boolean isLogin = false;
    boolean access;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nointernetconnection);

        refresh = (Button) findViewById(R.id.btnrefresh);

        Intent fcintent = getIntent();
        // The extra defaults to false, so a caller that omits it is sent back to the login screen.
        isLogin = fcintent.getBooleanExtra("islogin",false);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                access = isNetworkAvailable();
                if(access) {
                    if(isLogin) {
                        Intent main = new Intent(NoInternetConnection.this, MainScreen.class);
                        startActivity(main);
                    } else {
                        Intent login = new Intent(NoInternetConnection.this, LoginScreen.class);
                        startActivity(login);
                    }
                }
            }
        });
    }

    /**
     * Same test as LoginScreen.IsNetworkAvailable: an active network that reports connected, with
     * no check of the server.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
