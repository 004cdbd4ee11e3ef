/*
 * Runs the login flow for the app. When the button is tapped and a network is connected, it reads
 * the phone's device id and fetches the registered client machines from the server, waiting on the
 * call. It starts the credential check only when that id is among them, or when no id is
 * available. LoginDetails sends the escaped user name and password in a GET query and turns each
 * Data element of the reply into a LoginData. It saves those to the "fusil" preferences, saves an
 * edit right to the "Configuration" preferences and opens MainScreen. With no connection it opens
 * NoInternetConnection, and on Android 6.0 and later it asks for the phone-state permission at
 * start-up.
 */
package m_com.com.fusilorders;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import m_com.com.fusiljarlibrary.GetResultsFromDataBase;
import m_com.com.fusilorders.Constants.SPName;
import m_com.com.fusilorders.Constants.Transtype;
import m_com.com.fusilorders.Helpers.GetSendingMailDetails;
import m_com.com.fusilorders.Helpers.GetUserRights;
import m_com.com.fusilorders.Model.LoginData;
import m_com.com.fusilorders.Model.RegInfoData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;
import myapplication.com.m_fusilsolutions.com.ipportlib.IpPortGSProcess;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginScreen extends Activity implements View.OnClickListener {
    Button btnlogin = null;
    EditText etuser = null;
    EditText etpwd = null;
    /**
     * Most recently parsed login record; LoginDetails.parseXMLAndStoreIt replaces it for each Data
     * element it reads.
     */
    LoginData _data;
    XmlPullParser myparser;
    ProgressDialog pd;
    /**
     * Device id read on each tap and after the permission is granted; if the telephony service
     * returns null, the license check is skipped.
     */
    String imei = "";
    /**
     * Role id of the last record handled in onPostExecute, used to ask the server for the edit
     * right.
     */
    String userRoleId = "";
    public XmlPullParserFactory xmlFactoryObject;
    boolean status = false;
    /**
     * Edit right returned by GetUserRights and stored under "Edit"; it keeps its previous value,
     * initially 0, if that lookup fails.
     */
    int edit = 0;

    /**
     * Set to 1 once READ_PHONE_STATE is known to be granted or not needed at runtime, otherwise 0.
     */
    private int PHONE_STATE = 0;

    /**
     * Registered client machines from the server; recreated on each tap and filled by the
     * activity's parseXMLAndStoreIt.
     */
    List<RegInfoData> clientRegInfoList = new ArrayList<>();
    /**
     * Result of the license match; reset before the login task starts so the next tap checks
     * again.
     */
    boolean validimei = false;
    RegInfoData validReginfoData = new RegInfoData();
    boolean access = false;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginscreen);

        // A positive "Mode" extra overrides the shared IpConstants.Mode that IpPortConfigProcess
        // reads; an absent extra or 0 keeps the current mode.
        int mode = getIntent().getIntExtra("Mode",0);
        if ( mode > 0 ) {
            IpConstants.Mode = mode;
        }

        btnlogin = (Button) findViewById(R.id.btnlogin);
        etuser = (EditText) findViewById(R.id.editusr);
        etpwd = (EditText) findViewById(R.id.editpwd);

        etuser.setEnabled(true);
        btnlogin.setOnClickListener(this);

        // Runtime permission requests exist only above API 22; older versions grant
        // READ_PHONE_STATE at install time, so the flag is set directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            CheckPermission();
        } else {
            PHONE_STATE = 1;
        }
    }

    private void CheckPermission() {
        int PhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        if (PhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
        } else {
            PHONE_STATE = 1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 2:
                // An empty result array means the request was interrupted, so it is treated as not
                // granted and PHONE_STATE stays 0.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PHONE_STATE = 1;
                    GetIMEINoOfCurrentDevice();
                }
                break;
        }
    }

    private void GetIMEINoOfCurrentDevice() {
        TelephonyManager mngr;
        mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // getDeviceId needs READ_PHONE_STATE, so the id is read only after this check passes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            imei = mngr.getDeviceId();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Opens the home screen instead of calling super, so pressing back does not finish the
        // login activity.
        Intent home_intent = new Intent(Intent.ACTION_MAIN);
        home_intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(home_intent);
    }

    @Override
    public void onClick(View v) {

        // Checks the connection, then the license, then starts the login task; each stage runs
        // only if the one before it passes.
        access = IsNetworkAvailable();
        if (access) {
            // Empty RegData element sent as the request body for the registration lookup.
            String inputxele = "<RegData />";
            TelephonyManager manager;
            manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Without the permission the tap ends here and no message is shown.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            imei = manager.getDeviceId();


            if (imei != null) {
                // An all-zero device id is compared as "0".
                if (imei.equals("000000000000000"))
                    imei = "0";
                try {
                    clientRegInfoList = new ArrayList<RegInfoData>();
                    // get() blocks the UI thread until GetResultsFromDataBase finishes. If the
                    // call is interrupted or fails, the list stays empty, so no machine matches
                    // and the license message is shown.
                    myparser = new GetResultsFromDataBase().execute(SPName.USP_MA_Helper.toString(), inputxele,
                            Transtype.GetRegInfoData.toString(), IpConstants.IpAddress + ":" + IpConstants.PortNo).get();
                    if (myparser != null)
                        parseXMLAndStoreIt(myparser);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                if (clientRegInfoList != null) {
                    for (RegInfoData singleinfo : clientRegInfoList) {
                        if (singleinfo != null) {
                            // The first registration whose MachineId equals the device id ends the
                            // search and is kept in validReginfoData.
                            if (singleinfo.MachineId.equals(imei)) {
                                validimei = true;
                                validReginfoData = singleinfo;
                                break;
                            }
                        }
                    }
                }

                if (validimei) {
                    validimei = false;
                    LoginDetails login = new LoginDetails();
                    login.execute();
                } else {
                    Toast.makeText(this, "InValid Lincense Or License DeActivated", Toast.LENGTH_LONG).show();
                }
            } else {
                // With no device id, the registration match is skipped and the login task starts
                // directly.
                validimei = false;
                LoginDetails login = new LoginDetails();
                login.execute();
            }
        } else {
            Intent no_conn = new Intent(LoginScreen.this, NoInternetConnection.class);
            // islogin=false makes NoInternetConnection return to this screen once a connection is
            // back.
            no_conn.putExtra("islogin", false);
            startActivity(no_conn);
        }
    }

    /**
     * Walks the pull events and, at each ClientRegData end tag, builds a RegInfoData from its
     * MachineId, SystemName and Active attributes, then appends it to clientRegInfoList. Any
     * exception, such as a non-numeric Active, stops parsing and keeps the entries added so far.
     */
    public List<RegInfoData> parseXMLAndStoreIt(XmlPullParser myParser) {
        try {
            int event;
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is read for every event, but it is compared only on END_TAG events.
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("ClientRegData")) {
                            RegInfoData basicData = new RegInfoData();
                            basicData.MachineId = myParser.getAttributeValue("", "MachineId");
                            basicData.SystemName = myParser.getAttributeValue("", "SystemName");
                            basicData.Active = Integer.parseInt(myParser.getAttributeValue("", "Active"));
                            clientRegInfoList.add(basicData);

                        }
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientRegInfoList;
    }

    public void IpPortConfigProcess(View view) {
        int mode = IpConstants.Mode;
        // The config popup appears only for modes above 1; for example, Mode 2 shows it, while
        // Mode 1 or 0 does nothing.
        boolean ShowPopup = (mode != 1) && (mode > 0);
        if (ShowPopup) {
            IpPortGSProcess ippg = new IpPortGSProcess(this, mode);
            ippg.ProcessConfig();
        }
    }

    /**
     * Joins every line of url.txt with no separator, so lines "ab" and "cd" give "abcd". On a read
     * failure it shows the exception message and returns what was read so far, which is empty if
     * the file could not be opened.
     */
    public String GetServiceUrl() {
        StringBuilder text = new StringBuilder();
        try {
            File file = new File("/sdcard/Fusil/url.txt");
            FileInputStream fIn = new FileInputStream(file);

            BufferedReader myReader = new BufferedReader(new InputStreamReader(
                    fIn));
            String aDataRow = "";

            try {
                aDataRow = myReader.readLine();
                while (aDataRow != null) {
                    text.append(aDataRow);
                    aDataRow = myReader.readLine();
                }
            } finally {
                myReader.close();
            }
        } catch (IOException e) {
            Toast.makeText(getBaseContext(), e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
        return text.toString();
    }

    // Escapes a value so it can be placed inside a single- or double-quoted XML attribute.
    private static String escapeXmlAttribute(String value) {
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; for example, a<b becomes a&lt;b, not a&amp;lt;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * Background login request: onPreExecute shows a non-cancelable progress dialog,
     * doInBackground calls the service, and onPostExecute stores the result and opens the next
     * screen. Its params are ignored, and the credentials come from the text fields.
     */
    class LoginDetails extends AsyncTask<String, String, List<LoginData>> {

        @Override
        public void onPreExecute() {
            pd = new ProgressDialog(LoginScreen.this);
            pd.setMessage("Please wait....");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected List<LoginData> doInBackground(String... params) {

            String username =  etuser.getText().toString();
            String password = etpwd.getText().toString();

            // Both values sit inside single-quoted attributes, so a quote in the password becomes
            // &apos; instead of ending the attribute.
            String inputxele = "<LoginData UserName='" + escapeXmlAttribute(username) + "' UserPassword='"
                    + escapeXmlAttribute(password) + "' />";
            // The query carries spName, inputxele and transType, each URL-encoded with the
            // platform's default charset.
            String baseAddress = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo
                    + "/MobileServices.svc/GetAllReportsMethod?";
            String spName = "spName=" + URLEncoder.encode(SPName.USP_MA_Helper.toString());
            String inputxml = "&inputxele=" + URLEncoder.encode(inputxele);
            String transType = "&transType=" + URLEncoder.encode(Transtype.GetMobileLoginData.toString());
            String Url = baseAddress + spName + inputxml + transType;
            List<LoginData> resultdata;
            try {
                URL fUrl = new URL(Url);
                HttpURLConnection connection = (HttpURLConnection) fUrl
                        .openConnection();
                connection.setRequestMethod("GET");
                // Any status other than 200, or any exception below, yields null, which
                // onPostExecute reports as invalid credentials.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    // With namespace processing off, attributes are looked up by their plain names
                    // with a null namespace.
                    myparser
                            .setFeature(
                                    XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                                    false);
                    myparser.setInput(inputStream, null);
                    // This resolves to LoginDetails.parseXMLAndStoreIt rather than the activity's
                    // method of the same name, because the inner class's declaration is found
                    // first.
                    resultdata = parseXMLAndStoreIt(myparser);
                } else {
                    resultdata = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
            return resultdata;
        }

        /**
         * Builds a LoginData for each Data end tag from its attributes; note that the Branch
         * attribute fills BranchId. An exception ends parsing and returns the records gathered so
         * far, possibly none.
         */
        public List<LoginData> parseXMLAndStoreIt(XmlPullParser myParser) {
            List<LoginData> parselist = new ArrayList<>();
            try {
                int event;
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            myParser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                _data = new LoginData();
                                _data.UserId = myParser.getAttributeValue(null,
                                        "UserId");
                                _data.UserCodeId = myParser.getAttributeValue(
                                        null, "UserCodeId");
                                _data.BranchCodeId = myParser.getAttributeValue(
                                        null, "BranchCodeId");
                                _data.BranchId = myParser.getAttributeValue(null,
                                        "Branch");
                                _data.Location = myParser.getAttributeValue(null,
                                        "Location");
                                _data.BinId = myParser.getAttributeValue(null,
                                        "BinId");
                                _data.BranchName = myParser.getAttributeValue(null,
                                        "BranchName");
                                _data.CashAccountId = myParser.getAttributeValue(null,
                                        "CashAccountId");
                                _data.UserRoleId = myParser.getAttributeValue(null,
                                        "UserRoleId");
                                _data.Email = myParser.getAttributeValue(null,
                                        "Email");
                                _data.CompanyName = myParser.getAttributeValue(null,
                                        "CompanyName");
                                _data.Address1 = myParser.getAttributeValue(null,
                                        "Address1");
                                _data.Address2 = myParser.getAttributeValue(null,
                                        "Address2");
                                parselist.add(_data);
                            }
                            break;
                    }
                    event = myParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return parselist;
        }

        @Override
        protected void onPostExecute(List<LoginData> result) {
            super.onPostExecute(result);
            if (pd != null) {
                // An empty list, meaning no Data elements, is handled like a failed request.
                if (result != null && result.size() > 0) {
                    String branchid, userid, branch, location, bin, bname, user, cashid, email,
                            companyname,address1,address2;
                    Iterator<LoginData> itr = result.iterator();
                    // Every record writes the same preference keys, so with several records the
                    // last one's values remain, and userRoleId comes from it too.
                    while (itr.hasNext()) {
                        LoginData list = itr.next();
                        userRoleId = list.UserRoleId;
                        // The reply must carry BranchCodeId, UserCodeId and Branch, since toString
                        // is called on each of them.
                        branchid = list.BranchCodeId.toString();
                        userid = list.UserCodeId.toString();
                        branch = list.BranchId.toString();
                        location = list.Location;
                        bin = list.BinId;
                        bname = list.BranchName;
                        cashid = list.CashAccountId;
                        user = list.UserId;
                        email = list.Email;
                         companyname =  list.CompanyName;
                         address1 = list.Address1;
                         address2 = list.Address2;

                        SharedPreferences spf = getSharedPreferences("fusil", MODE_PRIVATE);
                        SharedPreferences.Editor spedit = spf.edit();
                        spedit.putString("UserId", user);
                        spedit.putString("UserCodeId", userid);
                        spedit.putString("BranchCodeId", branchid);
                        spedit.putString("Branch", branch);
                        spedit.putString("Location", location);
                        spedit.putString("BinId", bin);
                        spedit.putString("BranchName", bname);
                        spedit.putString("CompanyEmail", email);
                        // The cash account id is stored under the ContraAccountId key.
                        spedit.putString("ContraAccountId", cashid);
                        spedit.putString("CompanyName",companyname);
                        spedit.putString("Address1",address1);
                        spedit.putString("Address2",address2);
                        spedit.commit();
                    }

                    try {
                        String inputxele = "<UserData MenuItemId='2126' UserRoleId='" + userRoleId + "' />";
                        // Blocks the UI thread until the rights lookup returns; if it throws, edit
                        // keeps the value it had before.
                        edit = new GetUserRights().execute(SPName.USP_MA_Helper.toString(), inputxele,
                                Transtype.GetUserRightsData.toString(),  IpConstants.IpAddress+ ":" + IpConstants.PortNo).get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    SharedPreferences spf = getSharedPreferences("Configuration", MODE_PRIVATE);
                    SharedPreferences.Editor spedit = spf.edit();
                    spedit.putInt("Edit", edit);
                    spedit.commit();

                    // The dialog stays up through both preference writes and the rights lookup,
                    // and is dismissed just before MainScreen opens.
                    pd.dismiss();

                    Intent i = new Intent(LoginScreen.this, MainScreen.class);
                    startActivity(i);
                    // The password is cleared so that returning to this screen does not show the
                    // previous one.
                    etpwd.setText("");

                    try{
                        String inputxele = "<UserData MenuItemId='2126' />";
                        // No get() here, so the mail details load in the background and the login
                        // flow does not wait for them.
                        new GetSendingMailDetails().execute(SPName.USP_MA_Helper.toString(), inputxele,
                                Transtype.GetSendingMailData.toString(),IpConstants.IpAddress+ ":" + IpConstants.PortNo);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // On failure the password is cleared and focused so it can be typed again,
                    // while the user name is kept.
                    pd.dismiss();
                    Toast.makeText(LoginScreen.this, "Please enter valid Credentials", Toast.LENGTH_LONG).show();
                    etpwd.setText("");
                    etpwd.requestFocus();
                }
            }
        }
    }

    private boolean IsNetworkAvailable() {
        // True only when an active network exists and reports connected; this does not check
        // whether the server is reachable.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
