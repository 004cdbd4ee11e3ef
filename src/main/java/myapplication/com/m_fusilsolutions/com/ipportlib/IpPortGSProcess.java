/*
 * Builds, each time it is called, an address dialog with two fields prefilled from IpConstants.
 * Save writes both trimmed values back into IpConstants' static fields, and Cancel leaves those
 * fields as they were.
 */
package myapplication.com.m_fusilsolutions.com.ipportlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Dialog that shows the service's IP address and port and stores what is entered in IpConstants.
 */
public class IpPortGSProcess {
    Context context;

    public IpPortGSProcess(Context context, int mode) {
        this.context = context;
    }

    public void ProcessConfig() {
        final EditText ip = new EditText(context);
        ip.setHint("IP Address");
        ip.setText(IpConstants.IpAddress);
        final EditText port = new EditText(context);
        port.setHint("Port No");
        // The numeric keyboard is the only shaping of the port; whatever text the field holds on
        // Save is stored.
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        port.setText(IpConstants.PortNo);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(ip);
        layout.addView(port);
        new AlertDialog.Builder(context).setTitle("Service Address").setView(layout)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The values change only when Save is pressed. Callers such as
                        // CollectionReportMenu read them on each request, so the next request
                        // already uses them.
                        IpConstants.IpAddress = ip.getText().toString().trim();
                        IpConstants.PortNo = port.getText().toString().trim();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
