/*
 * Landing menu with four buttons; each button plays the shared button animation and starts its own
 * screen. The menu keeps no state and never calls finish, so it stays beneath the screens it
 * opens, and their home items lead back to it, as LoginTest checks.
 */
package m_com.com.fusilorders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

/**
 * Menu after login, and where each screen's home button returns: opens the orders, collection,
 * ledger-report and sales-order-report screens.
 */
public class MainScreen extends Activity implements View.OnClickListener {
    Button orders, collection, ledger, soreport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainscreen);
        orders = (Button) findViewById(R.id.btnorders);
        collection = (Button) findViewById(R.id.btncollection);
        ledger = (Button) findViewById(R.id.btnledger);
        soreport = (Button) findViewById(R.id.btnsoreport);
        orders.setOnClickListener(this);
        collection.setOnClickListener(this);
        ledger.setOnClickListener(this);
        soreport.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The animation starts on whichever view was clicked, before the checks, so a view
        // matching none of the buttons would still animate but open nothing.
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.buttonanim));
        if (v == orders) {
            startActivity(new Intent(this, OrdersScreen.class));
        } else if (v == collection) {
            startActivity(new Intent(this, CollectionScreen.class));
        } else if (v == ledger) {
            startActivity(new Intent(this, LedgerReportScreen.class));
        } else if (v == soreport) {
            startActivity(new Intent(this, SalesOrderReport.class));
        }
    }
}
