/*
 * Records a customer payment collection, sends it to a remote service, and can print a receipt on
 * a Bluetooth thermal printer. On start it loads the party list, the selected party's balance and
 * the next voucher number, each in its own AsyncTask that writes shared fields (partylist,
 * _headerdata, maxvn, the balance box) when it finishes. Saving is a chain: savemechanism
 * validates the amount and starts GetMaxTransId, which sets transid and then starts SaveMechanism.
 * SaveMechanism posts one XML transaction and, on HTTP 200, fetches the next voucher number, sends
 * an SMS and possibly an email. Network results reach the UI only through onPostExecute callbacks.
 */
package m_com.com.fusilorders;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.analogics.thermalAPI.Bluetooth_Printer_2inch_ThermalAPI;
import com.analogics.thermalprinter.AnalogicsThermalPrinter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import m_com.com.fusilorders.Constants.Constant;
import m_com.com.fusilorders.Constants.SPName;
import m_com.com.fusilorders.Constants.Transtype;
import m_com.com.fusilorders.Helpers.PDFGenerationMechanism;
import m_com.com.fusilorders.Helpers.RetreiveFeedTask;
import m_com.com.fusilorders.Helpers.VoucherHelper;
import m_com.com.fusilorders.Model.SaleOrderData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONStringer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Screen for entering one payment from one party. It is its own click listener for the date box
 * and the save, clear and print buttons.
 */
public class CollectionScreen extends AppCompatActivity implements View.OnClickListener {
    Button save, clear, print;
    public DatePickerDialog currentDatePickerDialog;
    public SimpleDateFormat dateFormatter;
    EditText etamount, etremarks, etdate, etbalance;
    /**
     * Shared string state. The profile values are filled from preferences in onCreate. transid is
     * written by GetMaxTransId and read by SaveMechanism. maxvn is written by GetMaxVoucherNo and
     * read by SaveMechanism and printmechanism. currdate holds the save date in the server's
     * yyyy-MM-dd form.
     */
    String customer = "", remarks = "", amount = "", uid = "", bid = "", transid = "", branch = "", location = "", bin = "", bname = "", contraid = "", maxvn = "", smsstatus = "", companyemail = "", currdate = "", companyname = "", address1 = "", address2 = "";
    ArrayAdapter<String> adapter;
    /**
     * Reassigned for each Data row parsed by GetPartyList, so after parsing it refers to the last
     * row.
     */
    public SaleOrderData _data = new SaleOrderData();
    /**
     * Reassigned for each Data row parsed by GetMaxTransId.
     */
    public SaleOrderData maxdata = new SaleOrderData();
    /**
     * Holds the selected party (MstId, Name, MobileNo, Email) and, after a save, the receipt
     * fields. The print, SMS, email and PDF steps all read their values from here.
     */
    public SaleOrderData _headerdata = new SaleOrderData();
    XmlPullParserFactory xmlFactoryObject;
    Spinner party;
    /**
     * Parties parsed by GetPartyList. onItemSelected searches it by name.
     */
    List<SaleOrderData> partylist = new ArrayList<SaleOrderData>();
    /**
     * Receives one single-entry Name map per party each time the party list loads.
     */
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    List<SaleOrderData> finallist = new ArrayList<>();
    /**
     * Created and shown by GetPartyList. GetPartyBalance also dismisses it, and both tasks update
     * the screen only while it is non-null.
     */
    ProgressDialog pd;
    ArrayAdapter<String> btArrayAdapter;
    /**
     * Set from the PriceList attribute each time a party balance is parsed.
     */
    Long pricelistid;
    VoucherHelper vh;
    /**
     * Formats the remaining balance shown after a successful save.
     */
    private DecimalFormat dForm = new DecimalFormat("0.00");
    /**
     * Result of the latest connectivity check done on save or print.
     */
    boolean access = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the action bar, reads the stored profile, wires the views and starts the three
        // loading tasks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collectionscreen);
        ActionBar ab = getSupportActionBar();
        getSupportActionBar().setIcon(R.drawable.icon);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1e90ff")));
        // Every profile value comes from the private "fusil" preferences. A missing key gives "",
        // and that empty text then goes into request XML and ids unchanged.
        SharedPreferences sp = getSharedPreferences("fusil", MODE_PRIVATE);
        companyemail = sp.getString("CompanyEmail", "");
        uid = sp.getString("UserCodeId", "");
        bid = sp.getString("BranchCodeId", "");
        branch = sp.getString("Branch", "");
        location = sp.getString("Location", "");
        bin = sp.getString("BinId", "");
        bname = sp.getString("BranchName", "");
        contraid = sp.getString("ContraAccountId", "");
        companyname = sp.getString("CompanyName", "");
        address1 = sp.getString("Address1", "");
        address2 = sp.getString("Address2", "");
        // The date box and SaveMechanism must agree on dd-MM-yyyy, because SaveMechanism parses
        // this text back before converting it.
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        save = (Button) findViewById(R.id.btnsave);
        clear = (Button) findViewById(R.id.btnclear);
        print = (Button) findViewById(R.id.btnprint);
        etamount = (EditText) findViewById(R.id.etamount);
        etremarks = (EditText) findViewById(R.id.etremarks);
        etbalance = (EditText) findViewById(R.id.etbal);
        etdate = (EditText) findViewById(R.id.etdate);
        // The date defaults to today. The same text is printed on the receipt and stored in
        // _headerdata.Date.
        etdate.setText(dateFormatter.format(new Date()));
        etdate.setOnClickListener(this);
        save.setOnClickListener(this);
        print.setOnClickListener(this);
        clear.setOnClickListener(this);
        party = (Spinner) findViewById(R.id.etcustomer);
        Calendar newCalendar = Calendar.getInstance();
        // The picker opens on today's date. Its listener formats the chosen day back into the date
        // box in dd-MM-yyyy.
        currentDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                etdate.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // The party list, balance and voucher number load independently. The first balance request
        // uses whatever MstId _headerdata holds before any party is chosen. Choosing a party runs
        // GetPartyBalance again with the chosen id.
        GetPartyList party = new GetPartyList();
        party.execute();
        GetPartyBalance balance = new GetPartyBalance();
        balance.execute();
        GetMaxVoucherNo maxvn = new GetMaxVoucherNo();
        maxvn.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds the refresh and report items defined in collec_option_menu.
        getMenuInflater().inflate(R.menu.collec_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens MainScreen as a new activity. Refresh resets the form to the first party and
        // today's date but leaves the balance box as it is. Report opens CollectionReportMenu.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainScreen.class);
                startActivity(intent);
                break;
            case R.id.refresh_menu_item:
                party.setSelection(0);
                etamount.setText("");
                etremarks.setText("");
                etdate.setText(dateFormatter.format(new Date()));
                break;
            case R.id.report_menu_item:
                Intent CollReport = new Intent(this, CollectionReportMenu.class);
                startActivity(CollReport);
                break;

        }
        return true;
    }


    @Override
    public void onClick(View v) {
        // Picks the action by comparing the clicked view with the stored views.
        if (v == etdate) {
            currentDatePickerDialog.show();

        } else if (v == save) {
            // Save goes ahead only on an active connected network. Otherwise NoInternetConnection
            // opens with islogin set to true.
            access = IsNetworkAvailable();
            if (access) {
                savemechanism();
            } else {
                Intent internet = new Intent(CollectionScreen.this, NoInternetConnection.class);
                internet.putExtra("islogin", true);
                startActivity(internet);
            }

        } else if (v == clear) {
            // Clear empties only the amount and remarks. The party, date and balance stay.
            etamount.setText("");
            etremarks.setText("");
        } else if (v == print) {
            access = IsNetworkAvailable();
            if (access) {
                // savemechanism returns true as soon as validation passes and GetMaxTransId has
                // been started, not when the save is done. The receipt is therefore printed from
                // the screen's current values and the maxvn that was loaded before this save.
                if (savemechanism()) {
                    printmechanism();
                }
            } else {
                Intent internet = new Intent(CollectionScreen.this, NoInternetConnection.class);
                internet.putExtra("islogin", true);
                startActivity(internet);
            }

        }
    }

    /**
     * Validates the amount and starts the save chain. It returns true only when the amount text is
     * non-empty and parses to a value above zero. For example, "0" gives the greater-than-zero
     * toast and an empty box gives the enter-a-value toast. Text that is not a number makes
     * parseDouble throw a NumberFormatException out of this method.
     */
    public boolean savemechanism() {
        if (etamount.length() > 0) {
            if (Double.parseDouble(etamount.getText().toString()) > 0) {

                // GetMaxTransId starts SaveMechanism once the new TransId is set.
                GetMaxTransId transid = new GetMaxTransId();
                // The real save happens two tasks later, so the caller cannot see whether the
                // server accepted it.
                transid.execute();
                return true;

            } else {
                Toast.makeText(getApplicationContext(), "Balance must greater than zero", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please enter value in balance", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Bluetooth state for printing. mBluetoothAdapter must be assigned before Alertmessage runs,
     * because Alertmessage only reads it.
     */
    Bluetooth_Printer_2inch_ThermalAPI preparePrintData;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Prints a receipt showing the balance left after this payment. For example, a balance box of
     * 1500.00 and an amount of 500 give a value of 1000.0. That value is concatenated as a double,
     * so it prints as "1000.0".
     */
    public void printmechanism() {

        String date = etdate.getText().toString();
        String amount = etamount.getText().toString();
        String remarks = etremarks.getText().toString();
        // The balance box holds either "0" or a number formatted by GetPartyBalance, so it parses
        // as a double here.
        double bal = Double.parseDouble(etbalance.getText().toString());
        double rec = Double.parseDouble(amount);
        double value = bal - rec;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(0);
        df.format(value);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Checks Bluetooth. If Bluetooth is off, the activity is finished, but the rest of this
        // method still runs.
        Alertmessage();
        try {
            String address = "00:04:3E:98:68:44";
            Bluetooth_Printer_2inch_ThermalAPI preparePrintData = new Bluetooth_Printer_2inch_ThermalAPI();
            AnalogicsThermalPrinter printer = new AnalogicsThermalPrinter();


            // The receipt is one string built from the API's font and feed segments, in print
            // order. It is then sent in a single call to the printer at the given address.
            preparePrintData.Reset();
            String printdata = preparePrintData.font_Courier_19("  Example Traders    ");
            printdata += preparePrintData.font_Courier_24("   Main Road           ");
            printdata += preparePrintData.font_Courier_24("   Sample City-000000  ");
            printdata += preparePrintData.line_Feed();
            printdata += preparePrintData.line_Feed();
            printdata += preparePrintData.font_Courier_24(date + "         " + maxvn);
            printdata += preparePrintData.line_Feed();
            printdata += preparePrintData.line_Feed();
            // The customer name comes from _headerdata, which onItemSelected set from the spinner.
            printdata += preparePrintData.font_Courier_29("Customer :" +_headerdata.Name);
            printdata += preparePrintData.font_Courier_29("Amount   :" + amount);
            printdata += preparePrintData.font_Courier_29("Remarks  :" + remarks);
            printdata += preparePrintData.font_Courier_29("Balance  :" + value);
            printdata += preparePrintData.font_Courier_29("-----------------------------");
            printdata += preparePrintData.font_Courier_29("       Thank You");
            printdata += preparePrintData.font_Courier_29("*****************************");
            printdata += preparePrintData.vertical_Tab();
            printer.Call_PrintertoPrint(address, printdata);
            // Returning from the try still runs the finally block, so the screen restarts whether
            // printing succeeds or fails.
            return;
        } catch (Exception e) {
            // An exception anywhere in building or sending the receipt ends up here.
            Toast.makeText(CollectionScreen.this, "Printing Sucessfull", Toast.LENGTH_LONG).show();
        } finally {
            // Finishing and restarting with the same intent gives a fresh form, and the onCreate
            // tasks run again.
            finish();
            startActivity(getIntent());
        }
    }


    /**
     * With no Bluetooth adapter it only shows a toast. With the adapter disabled it shows a toast
     * and finishes the activity.
     */
    public void Alertmessage() {


        if (mBluetoothAdapter == null) {

            Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "Please enable your BT and re-run this program.", Toast.LENGTH_LONG).show();
            finish();

        }
    }

    public void SMSMechanism() {
        // Runs SendSMS in the background. Its result is reported only as a toast.
        SendSMS sms = new SendSMS();
        sms.execute();
    }

    private void SendEmailProcess() {
        try {
            // Email goes out only when the selected party has a non-empty address. The PDF is
            // created before the email task starts.
            if (_headerdata.Email != null && !_headerdata.Email.isEmpty()) {
                CreateInvoicePDFFile();

                String bodyStr = "Dear Customer ,\n\nThanks for the Payment Done. Please find the Attachment for the Payment Receipt.\n\n\n"
                        + "  From \n Example Lubes\n " + "Sample City.\n";
                // RetreiveFeedTask receives, in order: the recipient, the company email, the
                // subject, the receipt number and the body.
                new RetreiveFeedTask().execute(_headerdata.Email, companyemail, "Payment Invoice", _headerdata.VSNo, bodyStr);
            }

        } catch (Exception ex) {
            // Any exception while making the PDF or starting the email is only logged, so the save
            // result shown to the user is unchanged.
            ex.printStackTrace();
        }
    }

    private void CreateInvoicePDFFile() {
        // A PDF is generated only if storage write permission is already granted. This method does
        // not ask for it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            PDFGenerationMechanism mechanism = new PDFGenerationMechanism();
            mechanism.GenerateMyPdf(_headerdata);
            Toast.makeText(this, "PDF Generated", Toast.LENGTH_LONG).show();
        }
    }

    // Escapes text for use inside a single-quoted XML attribute
    private static String escapeXml(String text) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. For example, A & B's becomes A &amp; B&apos;s.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }


    /**
     * Loads the parties into the spinner, and then acts as the spinner's selection listener.
     */
    class GetPartyList extends AsyncTask<String, String, List<SaleOrderData>> implements AdapterView.OnItemSelectedListener {
        @Override
        public void onPreExecute() {
            // The dialog cannot be cancelled. It stays up until this task or GetPartyBalance
            // dismisses it in onPostExecute.
            pd = new ProgressDialog(CollectionScreen.this);
            pd.setMessage("Loading....");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected List<SaleOrderData> doInBackground(String... params) {
            String xele1 = "<Mst TypeId='1003' />";
            String xele2 = "<Mst TypeId='1004' />";
            // The request asks for the master records of both listed TypeIds wrapped in one
            // MstData element.
            String inputxele = "<MstData>" + xele1 + xele2 + "</MstData>";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode("USP_MA_Helper") + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode("GetPartyListForFusilOrders");
            String ur = url + parameters;
            List<SaleOrderData> resultdata = null;
            try {
                URL urll = new URL(ur);
                HttpURLConnection httpconnection = (HttpURLConnection) urll.openConnection();
                httpconnection.setRequestMethod("GET");
                // Any status other than 200, and any exception, returns null. onPostExecute then
                // leaves the spinner unfilled.
                if (httpconnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream instream = httpconnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = parseXMLAndStoreIt(myparser);
                    return resultdata;
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
            return resultdata;
        }

        /**
         * Builds one SaleOrderData each time a Data element closes, copying its attributes. Other
         * events are ignored.
         */
        public List<SaleOrderData> parseXMLAndStoreIt(XmlPullParser myParser) {
            List<SaleOrderData> parselist = new ArrayList<SaleOrderData>();
            int event;
            try {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {

                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {

                                _data = new SaleOrderData();
                                _data.Name = myParser.getAttributeValue(null, "Name");
                                _data.Code = myParser.getAttributeValue(null, "Code");
                                // A missing BalanceQty becomes 0.0 rather than a parse failure.
                                if (myParser.getAttributeValue(null, "BalanceQty") == null) {
                                    _data.BalanceQty = 0.0;
                                } else {
                                    _data.BalanceQty = Double.parseDouble(myParser.getAttributeValue(null, "BalanceQty"));
                                }
                                _data.TypeId = myParser.getAttributeValue(null, "TypeId");
                                // A missing or non-numeric MstId throws here. Parsing stops and
                                // the list keeps only the rows read before it.
                                _data.MstId = Long.parseLong(myParser.getAttributeValue(null, "MstId"));
                                _data.GroupId = myParser.getAttributeValue(null, "GroupId");
                                _data.Description = myParser.getAttributeValue(null, "Description");
                                _data.MobileNo = myParser.getAttributeValue(null, "MobileNo");
                                _data.Email = myParser.getAttributeValue(null, "Email");
                                parselist.add(_data);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            myParser.getText();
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
        protected void onPostExecute(List<SaleOrderData> result) {
            List<String> finallist = new ArrayList<String>();
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
                if (result != null) {
                    partylist = result;
                    for (SaleOrderData colldata : result) {
                        String name = colldata.Name;
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("Name", name);
                        oslist.add(map);
                        // Each single-entry map yields exactly one name. finallist here is a local
                        // list that shadows the field.
                        List<String> list = new ArrayList<String>(map.values());
                        finallist.addAll(list);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(CollectionScreen.this, R.layout.support_simple_spinner_dropdown_item, finallist);
                    party.setAdapter(adapter);
                    party.setOnItemSelectedListener(this);

                }
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Finds the chosen party by comparing name references. This matches because the
            // adapter holds the same String objects as partylist. If two parties share a name, the
            // last one in the list wins.
            finallist.clear();
            for (SaleOrderData data : partylist) {
                if (data.Name == party.getSelectedItem().toString()) {
                    _headerdata.MstId = data.MstId;
                    _headerdata.Name = data.Name;
                    // Clears the old balance until the new request for this party answers.
                    etbalance.setText("");
                    _headerdata.MobileNo = data.MobileNo;
                    _headerdata.Email = data.Email;
                }
            }
            // Each selection starts a new balance request for _headerdata.MstId.
            GetPartyBalance balance = new GetPartyBalance();
            balance.execute();

        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Fetches the account balance for the party in _headerdata.MstId and shows it.
     */
    class GetPartyBalance extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String inputxele1 = "<Mst MstId='" + _headerdata.MstId + "' />";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(SPName.USP_MA_Helper.toString()) + "&inputxele=" + URLEncoder.encode(inputxele1) + "&transType=" + URLEncoder.encode(Transtype.GetAccountBalanceData.toString());
            String ur = url + parameters;
            String result = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet get = null;
                try {
                    get = new HttpGet(ur);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpResponse response = null;
                try {
                    // If execute throws, response stays null. The next line then throws inside the
                    // outer try, and result ends up null.
                    response = httpclient.execute(get);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    HttpEntity entity = response.getEntity();
                    InputStream instream = entity.getContent();
                    try {
                        xmlFactoryObject = XmlPullParserFactory.newInstance();
                        XmlPullParser myparser = xmlFactoryObject.newPullParser();
                        myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        myparser.setInput(instream, null);
                        result = PartyBalanceParsing(myparser);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Returns the Balance attribute of the last Data element. It also stores its PriceList in
         * pricelistid.
         */
        public String PartyBalanceParsing(XmlPullParser myParser) {
            int event;
            String Value = null;
            try {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                Value = myParser.getAttributeValue(null, "Balance");
                                // A missing PriceList throws after Value has already been set. The
                                // catch then returns that balance anyway.
                                pricelistid = Long.parseLong(myParser.getAttributeValue(null, "PriceList"));
                            }

                            break;
                        case XmlPullParser.TEXT:
                            myParser.getText();

                            break;
                    }
                    event = myParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Value;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
                if (result != null) {
                    Double result1 = Double.parseDouble(result);
                    DecimalFormat df = new DecimalFormat("0.00");
                    df.setMaximumFractionDigits(2);
                    String bal = df.format(result1);
                    etbalance.setText(bal);
                } else {

                    etbalance.setText("0");
                }
            }
        }
    }

    /**
     * Builds the collection transaction as XML and posts it. It relies on GetMaxTransId having
     * just set transid.
     */
    class SaveMechanism extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            vh = new VoucherHelper(transid, "0", 2126);
            // The date box holds dd-MM-yyyy, and the server gets yyyy-MM-dd. One formatter parses
            // with the old pattern and then formats with the new one.
            String oldformat = "dd-MM-yyyy";
            String newformat = "yyyy-MM-dd";
            String date = etdate.getText().toString();
            SimpleDateFormat sdf = new SimpleDateFormat(oldformat);
            Date d = null;
            try {
                d = sdf.parse(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            sdf.applyPattern(newformat);
            currdate = sdf.format(d);

            String result = "";
            String ledger = "";
            String sxele = "<Trans>";
            String exele = "</Trans>";
            String amount = etamount.getText().toString();
            String remarks = etremarks.getText().toString();
            // Voucher, header and accounts elements all carry the same transid. Only the remarks
            // are passed through escapeXml.
            String voucherxele = "<VoucherData TransId='" + transid + "' CreatedDate='" + currdate + "' />";

            String headerxele = "<HeaderData Date='" + currdate + "' TransId='" + transid + "' BranchId='" + branch + "' LocationId='" + location + "' AccountId='" + _headerdata.MstId + "' BinId='" + bin + "' Remarks='" + escapeXml(remarks) + "' />";

            // The accounts row pairs the contra account from preferences with the selected party
            // for the whole amount.
            String accountsxele = "<AccountsData TransId='" + transid + "' RNo='1' AccountId='" + contraid + "' ContraAccountId='" + _headerdata.MstId + "' Amount='" + amount + "' Net='" + amount + "' AmountInCC='" + amount + "' InstrumentDate='" + currdate + "' />";

            // Double entry: debit the contra account, credit the party
            String ledgerxele1 = "<LedgerData TransId='" + transid + "' RNo='1' Date='" + currdate + "' BranchId='" + branch + "' AccountId='" + contraid + "' ContraAccountId='" + _headerdata.MstId + "' Debit='" + amount + "' Credit='0'  DebitInCC='" + amount + "' CreditInCC='0'  />";
            // The mirror row credits the party. For an amount of 500, the contra account gets
            // Debit 500 and the party gets Credit 500, so the two rows balance.
            String ledgerxele2 = "<LedgerData TransId='" + transid + "' RNo='2' Date='" + currdate + "' BranchId='" + branch + "' AccountId='" + _headerdata.MstId + "' ContraAccountId='" + contraid + "' Debit='0' Credit='" + amount + "' DebitInCC='0' CreditInCC='" + amount + "'  />";
            ledger = ledger + ledgerxele1 + ledgerxele2;
            String inputxele = sxele + voucherxele + headerxele + accountsxele + ledger + exele;
            // The receipt fields are copied into _headerdata for the SMS, email and PDF steps.
            // VSNo is the maxvn from before this save, because the next number is fetched only
            // after success.
            _headerdata.Date = etdate.getText().toString();
            _headerdata.Amount = amount;
            _headerdata.VSNo = maxvn;
            _headerdata.Remarks = remarks;
            _headerdata.CompanyName = companyname;
            _headerdata.Address1 = address1;
            _headerdata.Address2 = address2;
            _headerdata.Remarks = etremarks.getText().toString();
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/DataInsertionMethod?";
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = null;
                try {
                    httppost = new HttpPost(url);
                    // The body is JSON of the form
                    // {"savedata":{"spName":…,"inputxele":…,"transType":…}}, with the whole XML
                    // carried as one string.
                    JSONStringer json = new JSONStringer().object().key("savedata").object().key("spName").value(SPName.USP_MA_Helper.toString()).key("inputxele").value(inputxele).key("transType").value(Transtype.SaveCollectionData.toString()).endObject().endObject();
                    StringEntity se = new StringEntity(json.toString());
                    httppost.setEntity(se);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpResponse response = null;
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                try {
                    response = httpclient.execute(httppost);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only HTTP 200 sets "success". Any other status, or a null response (which throws
                // into the outer catch), returns "".
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    result = "success";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Both sides are the same string literal, so the reference comparison matches when the
            // save succeeded.
            if (result == "success") {

                Toast.makeText(CollectionScreen.this, "Transaction Saved Successfully", Toast.LENGTH_LONG).show();
                // Fetching the next voucher number only after success keeps maxvn on the number
                // just used until the fetch answers.
                GetMaxVoucherNo vn = new GetMaxVoucherNo();
                vn.execute();
                SMSMechanism();
                SendEmailProcess();
                etamount.setText("");
                etremarks.setText("");
                double amt = Double.parseDouble(etbalance.getText().toString());
                dForm.setMaximumFractionDigits(2);
                // The shown balance is reduced locally, without asking the server again. For
                // example, 1500.00 and an amount of 500 become 1000.00.
                etbalance.setText(dForm.format(amt - Double.parseDouble(_headerdata.Amount)));

            } else {

                Toast.makeText(CollectionScreen.this, "Transaction not saved ", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the server for the highest TransId under this branch and user prefix, and always starts
     * SaveMechanism when done.
     */
    class GetMaxTransId extends AsyncTask<String, String, List<SaleOrderData>> {
        @Override
        protected List<SaleOrderData> doInBackground(String... params) {
            String spname;
            String transtype;
            spname = "USP_MA_Helper";
            transtype = "GetMaxTransId";
            // The prefix is "100" followed by the branch id, the user id and a trailing %.
            String branchcode = "100" + bid + uid + "%";
            String inputxele = "<Trans BranchCode='" + branchcode + "' />";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(transtype);
            String ur = url + parameters;
            List<SaleOrderData> resultdata;
            try {
                resultdata = null;
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet get = null;
                try {
                    get = new HttpGet(ur);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpResponse response = null;
                try {
                    response = httpclient.execute(get);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatusLine statusLine = response.getStatusLine();
                HttpEntity entity;
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    entity = response.getEntity();
                    InputStream instream = entity.getContent();
                    try {
                        xmlFactoryObject = XmlPullParserFactory.newInstance();
                        XmlPullParser myparser = xmlFactoryObject.newPullParser();
                        myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        myparser.setInput(instream, null);
                        resultdata = TransIdParsing(myparser);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
            return resultdata;
        }

        /**
         * Collects TransId and PendingId from each closing Data element.
         */
        public List<SaleOrderData> TransIdParsing(XmlPullParser myParser) {
            int event;
            List<SaleOrderData> parselist = new ArrayList<SaleOrderData>();
            try {

                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();

                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                maxdata = new SaleOrderData();
                                maxdata.TransId = myParser.getAttributeValue(null, "TransId");
                                maxdata.PendingId = myParser.getAttributeValue(null, "PendingId");
                                parselist.add(maxdata);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            myParser.getText();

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
        protected void onPostExecute(List<SaleOrderData> result) {
            super.onPostExecute(result);
            long tid = 0;

            // A failed request (null result) leaves tid at 0.
            if (result != null) {
                for (SaleOrderData data : result) {
                    if (data.TransId == null) {
                        tid = 0;
                    } else {

                        // A non-numeric TransId throws here, which stops the save chain before
                        // SaveMechanism starts.
                        tid = Long.parseLong(data.TransId);
                    }
                }
            }
            if (tid == 0) {
                // No previous transaction for this branch and user: start the sequence
                transid = "100" + bid + uid + "0000001";
            } else {

                // The next id is the previous maximum plus one. For example, 100230000001 becomes
                // "100230000002".
                transid = String.valueOf(tid + 1);

            }
            // SaveMechanism runs even after a failed lookup. In that case it uses the first-id
            // format from above.
            SaveMechanism savemech = new SaveMechanism();
            savemech.execute();
        }

    }


    /**
     * Fetches the next receipt number and stores it in maxvn.
     */
    class GetMaxVoucherNo extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            // A non-200 status or an exception returns "" rather than null, and onPostExecute then
            // stores "" in maxvn.
            String result1 = "";
            String inputxele = "<MaxData MenuItemId='2004' />";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(SPName.USP_MA_Helper.toString()) + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(Transtype.GetMaxVN.toString());
            String ur = url + parameters;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet get = null;
                try {
                    get = new HttpGet(ur);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpResponse response = null;
                try {
                    response = httpclient.execute(get);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatusLine statusLine = response.getStatusLine();
                HttpEntity entity;
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    entity = response.getEntity();
                    InputStream instream = entity.getContent();
                    try {
                        xmlFactoryObject = XmlPullParserFactory.newInstance();
                        XmlPullParser myparser = xmlFactoryObject.newPullParser();
                        myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        myparser.setInput(instream, null);
                        result1 = parseXMLAndStoreIt(myparser);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result1;
        }

        /**
         * Concatenates the VS prefix with VN plus one. For example, VS "CR" and VN "41" give
         * "CR42".
         */
        public String parseXMLAndStoreIt(XmlPullParser myParser) {
            int event;
            String result1 = null;
            int vn = 0;
            try {

                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                result1 = myParser.getAttributeValue(null, "VS");
                                // If VN is missing or not an integer, the catch returns the VS
                                // prefix alone, because result1 was already set.
                                vn = Integer.parseInt(myParser.getAttributeValue(null, "VN")) + 1;
                                result1 = result1 + vn;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            myParser.getText();
                            break;
                    }
                    event = myParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result1;
        }

        @Override

        protected void onPostExecute(String result1) {
            super.onPostExecute(result1);
            // Only a null result, meaning no Data element was found, keeps the previous maxvn.
            if (result1 != null) {
                maxvn = result1;
            }

        }
    }

    /**
     * Sends the receipt SMS to the selected party's mobile number through an HTTP GET to the SMS
     * host.
     */
    class SendSMS extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... params) {
            smsstatus = "";
            try {

                // The message uses _headerdata.Amount and VSNo, which SaveMechanism set just
                // before this task started.
                String message = "Dear Customer, Thanks for the Payment Done. We Receieved the Payment of Rs. " + _headerdata.Amount + " With ReceiptNo " + _headerdata.VSNo;
                String username = "YOUR_SMS_USERNAME";
                String password = "YOUR_SMS_PASSWORD";
                String senderid = "YOUR_SENDER_ID";

                // Every query value is UTF-8 encoded. A null MobileNo makes URLEncoder.encode
                // throw, which is reported as "fail".
                String requestUrl = "http://" + Constant.SMS_HOST + "/spanelv2/api.php?username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&to=" + URLEncoder.encode(_headerdata.MobileNo, "UTF-8") + "&from=" + URLEncoder.encode(senderid, "UTF-8") + "&message=" + URLEncoder.encode(message, "UTF-8");
                URL url = new URL(requestUrl);
                HttpURLConnection uc = (HttpURLConnection) url.openConnection();
                // Asking for the response message performs the request. The reply content is not
                // checked, so any completed request counts as sent.
                uc.getResponseMessage();
                uc.disconnect();

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                smsstatus = "fail";
            }
            return smsstatus;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "fail" comes only from an exception. The "" from a completed request shows the sent
            // toast.
            if (result.equals("fail")) {

                Toast.makeText(CollectionScreen.this, "Sms not sent", Toast.LENGTH_LONG).show();
            } else {

                Toast.makeText(CollectionScreen.this, "Sms sent successfully", Toast.LENGTH_LONG).show();

            }


        }
    }

    /**
     * Returns true only when there is an active network and it reports itself as connected.
     */
    private boolean IsNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * For each Bluetooth device-found broadcast, adds the device's address and name to
     * btArrayAdapter, which must already exist.
     */
    private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                btArrayAdapter.add(device.getAddress() + "\n" + device.getName());
                btArrayAdapter.notifyDataSetChanged();
            }
        }
    };
}
