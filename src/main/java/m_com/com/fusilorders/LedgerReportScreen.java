/*
 * Shows a party ledger report for a chosen date range and fills a party spinner from a remote
 * service when the screen opens. onCreate binds the views, sets both date fields to today and
 * starts GetPartyList, which fetches and parses party records off the UI thread. Picking a party
 * copies its MstId into _headerdata. The View button runs ViewProcess, which sends that id with
 * the dates and user id to GetLedgerReportDataList. UpdateBalances then adds running Dr/Cr
 * balances to the rows, and AddItemsToBodyList draws the rows and the totals footer.
 */
package m_com.com.fusilorders;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import m_com.com.fusilorders.Constants.SPName;
import m_com.com.fusilorders.Constants.Transtype;
import m_com.com.fusilorders.CustomControls.CustomToast;
import m_com.com.fusilorders.Helpers.GetLedgerReportDataList;
import m_com.com.fusilorders.Model.LoginData;
import m_com.com.fusilorders.Model.ReportData;
import m_com.com.fusilorders.Model.SaleOrderData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LedgerReportScreen extends AppCompatActivity implements View.OnClickListener {
    /**
     * Fields shared by the activity's methods and the inner GetPartyList task; the task writes
     * partylist, oslist, _data and the xele strings directly.
     */
    CustomToast ct;
    LoginData _loginData;
    Spinner party;
    ListView list;
    Button view;
    EditText edFromDate;
    EditText edToDate;
    TextView tvftrCredit;
    TextView tvftrDebit;
    TextView tvftrBalance;
    private DecimalFormat dForm = new DecimalFormat("0.00");
    private DatePickerDialog fromdatepicker;
    private DatePickerDialog todatepicker;
    private SimpleDateFormat dtFddMMyyyy;
    private SimpleDateFormat dtFyyyyMMdd;
    public XmlPullParserFactory xmlFactoryObject;
    /**
     * Scratch record reused by the parser; it is replaced with a new instance for each party it
     * reads.
     */
    public SaleOrderData _data = new SaleOrderData();
    /**
     * Holds the currently selected party; its MstId is sent as AccountId when the report is
     * requested.
     */
    public SaleOrderData _headerdata = new SaleOrderData();
    SimpleAdapter adapter;
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    /**
     * Not the list shown in the spinner; onItemSelected clears this field, while onPostExecute
     * fills a local list of the same name.
     */
    List<SaleOrderData> finallist = new ArrayList<>();
    List<SaleOrderData> partylist = new ArrayList<>();
    List<ReportData> _reportDataList = new ArrayList<>();
    ArrayList<HashMap<String, String>> reportlist = new ArrayList<HashMap<String, String>>();
    ProgressDialog pd;
    String startxele = "", endxele = "", inputxele = "";
    /**
     * Result of the last network check made in onClick.
     */
    boolean access = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The user ids come from the "fusil" preferences and default to empty strings when absent,
        // so the report request then carries an empty UserId.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ledgerreport_screen);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ct = new CustomToast();
        _loginData = new LoginData();
        party = (Spinner) findViewById(R.id.spParty);
        SharedPreferences sp = getSharedPreferences("fusil", Context.MODE_PRIVATE);
        _loginData.UserCodeId = sp.getString("UserCodeId", "");
        _loginData.UserId = sp.getString("UserId", "");
        dtFddMMyyyy = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        dtFyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // The date fields must be bound before DatePickerCalling runs, because it writes today's
        // date into both.
        edFromDate = (EditText) findViewById(R.id.etfromdate);
        edToDate = (EditText) findViewById(R.id.ettodate);
        tvftrCredit = (TextView) findViewById(R.id.tvftrCredit);
        tvftrDebit = (TextView) findViewById(R.id.tvftrDebit);
        tvftrBalance = (TextView) findViewById(R.id.tvftrBalance);
        tvftrCredit.setText("0");
        tvftrDebit.setText("0");
        tvftrBalance.setText("0");
        view = (Button) findViewById(R.id.btnview);
        view.setOnClickListener(this);
        list = (ListView) findViewById(R.id.listview1);
        DatePickerCalling();
        // The spinner is bound above before this task starts, since onPostExecute sets its
        // adapter; this local name hides the spinner field inside onCreate.
        GetPartyList party = new GetPartyList();
        party.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ledgerreport_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up navigation starts MainScreen, and refresh starts a fresh instance of this same
            // screen.
            case android.R.id.home:
                startActivity(new Intent(LedgerReportScreen .this,MainScreen.class));
                break;
            case R.id.refresh_menu_item:
                startActivity(new Intent(LedgerReportScreen .this,LedgerReportScreen.class));
                break;
            default:
                break;
        }
        return true;
    }
    /**
     * Parses both fields as dd-MM-yyyy and requires from <= to, with equal dates allowed. It sends
     * them to the service as yyyy-MM-dd, along with the user id and the selected party's MstId.
     * The call waits on get() for the task's result before touching the list.
     */
    public void ViewProcess() {
        _reportDataList.clear();
        Date fDate = new Date();
        Date tDate = new Date();
        try {
            fDate = dtFddMMyyyy.parse(String.valueOf(edFromDate.getText()));
            tDate = dtFddMMyyyy.parse(String.valueOf(edToDate.getText()));
            if (fDate.before(tDate) || fDate.equals(tDate)) {
                String inputxele = "<ReportData><Options UserId='" + _loginData.UserId + "' AccountId='" + _headerdata.MstId + "' FromDate='" + dtFyyyyMMdd.format(fDate) + "' ToDate='" + dtFyyyyMMdd.format(tDate) + "' /></ReportData>";
                _reportDataList = new GetLedgerReportDataList().execute(SPName.USP_MA_LedgerReports.toString(), inputxele, Transtype.GetLedgerData.toString()).get();
                // An empty result clears the list and resets all three footer totals to "0"
                // instead of keeping the previous report.
                if (_reportDataList.size() > 0) {
                    List<ReportData> _reportList = UpdateBalances(_reportDataList);
                    AddItemsToBodyList(_reportList);
                } else {
                    list.setAdapter(null);
                    tvftrCredit.setText("0");
                    tvftrDebit.setText("0");
                    tvftrBalance.setText("0");
                }
            } else {
                ct.ToastLongMessage(this, "Please Select Valid Date.");
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Computes a running balance in place on the rows it is given and returns the same list. Each
     * row's Balance is cumulative debit minus cumulative credit up to that row. For example, a row
     * with Debit 100 gives "100.00 Dr", then a next row with Credit 150 gives "50.00 Cr". A zero
     * total gives the plain text "0". The InCC pair builds BalanceInCC the same way from DebitInCC
     * and CreditInCC.
     */
    public List<ReportData> UpdateBalances(List<ReportData> list) {
        double dr = 0;
        double cr = 0;
        double drInCC = 0;
        double crInCC = 0;
        for (ReportData data : list) {
            dr = dr + data.Debit;
            cr = cr + data.Credit;
            drInCC = drInCC + data.DebitInCC;
            crInCC = crInCC + data.CreditInCC;
            double bal = dr - cr;
            DecimalFormat f = new DecimalFormat("0.00");
            if (bal > 0) {
                data.Balance = f.format(Math.abs(bal)) + " Dr";
            } else if (bal < 0) {
                data.Balance = f.format(Math.abs(bal)) + " Cr";
            } else {
                data.Balance = "0";
            }
            double balInCC = drInCC - crInCC;
            if (balInCC > 0) {
                data.BalanceInCC = f.format(Math.abs(balInCC)) + " Dr";
            } else if (balInCC < 0) {
                data.BalanceInCC = f.format(Math.abs(balInCC)) + " Cr";
            } else {
                data.BalanceInCC = "0";
            }
        }
        return list;
    }
    /**
     * Calls DatePickerCalling, which rebuilds both pickers and resets both dates to today, and
     * blanks the report and its footer.
     */
    public void ClearProcess() {
        DatePickerCalling();
        list.setAdapter(null);
        tvftrCredit.setText("0");
        tvftrDebit.setText("0");
        tvftrBalance.setText("0");
    }

    /**
     * Builds both date dialogs opened at today's date and sets both fields to today. A pick writes
     * the date back as dd-MM-yyyy, the same form ViewProcess parses. Calling this again replaces
     * the dialogs and touch listeners.
     */
    public void DatePickerCalling() {
        Calendar delCalendar = Calendar.getInstance();
        fromdatepicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                edFromDate.setText(dtFddMMyyyy.format(newDate.getTime()));
            }
        }, delCalendar.get(Calendar.YEAR), delCalendar.get(Calendar.MONTH), delCalendar.get(Calendar.DAY_OF_MONTH));

        // Returning true consumes the touch, so tapping the field only opens the picker and the
        // field's own touch handling does not run.
        edFromDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fromdatepicker.show();
                return true;
            }
        });
        edFromDate.setText(dtFddMMyyyy.format(new Date()));
        Calendar trailCalendar = Calendar.getInstance();
        todatepicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                edToDate.setText(dtFddMMyyyy.format(newDate.getTime()));
            }
        }, trailCalendar.get(Calendar.YEAR), trailCalendar.get(Calendar.MONTH), trailCalendar.get(Calendar.DAY_OF_MONTH));

        edToDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                todatepicker.show();
                return true;
            }
        });
        edToDate.setText(dtFddMMyyyy.format(new Date()));
    }

    /**
     * Numbers the rows from 1 in the order received and maps each row's fields to the list layout.
     * It totals debit and credit for the footer. The caller must pass a non-empty list, because
     * the footer balance reads the last element; ViewProcess only calls this after checking the
     * size.
     */
    private void AddItemsToBodyList(List<ReportData> listt) {
        reportlist.clear();
        int i = 0;
        double debit = 0;
        double credit = 0;

        for (ReportData rdata : listt) {
            i++;
            rdata.RNo = i;
            HashMap<String, String> map = new HashMap<>();
            debit=debit+rdata.Debit;
            credit=credit+rdata.Credit;
            map.put("RNo", String.valueOf(rdata.RNo));
            map.put("Date", rdata.Date);
            map.put("VNo", rdata.VSNo);
            map.put("Branch", rdata.Branch);
            map.put("Contra A/C", rdata.ContraAccount);
            map.put("Debit", dForm.format(rdata.Debit));
            map.put("Credit", dForm.format(rdata.Credit));
            map.put("Balance", rdata.Balance);
            reportlist.add(map);
        }
        // The key array and the row id array are matched by position, so reordering one without
        // the other puts values in the wrong columns.
        adapter = new SimpleAdapter(this, reportlist, R.layout.ledgerreportlistview, new String[]{"RNo", "Date", "VNo", "Branch", "Contra A/C", "Debit", "Credit", "Balance"}, new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5, R.id.row6, R.id.row7, R.id.row8});
        list.setAdapter(adapter);
        adapter = null;
        // Rounds the totals to at most two decimals with US symbols, so parseDouble can read the
        // dot: a total of 1234.567 is formatted as "1234.57" and parsed back as 1234.57.
        DecimalFormat f = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
        debit=Double.parseDouble(f.format(debit));
        credit=Double.parseDouble(f.format(credit));
        tvftrDebit.setText(String.valueOf(debit));
        tvftrCredit.setText(String.valueOf(credit));
        // The last row carries the running closing balance
        ReportData data=listt.get(listt.size()-1);
        // The footer shows the balance text as UpdateBalances formatted it, including its Dr or Cr
        // suffix.
        tvftrBalance.setText(String.valueOf(data.Balance));
    }

    @Override
    public void onClick(View v) {
        // The network check comes first; without a connection no report is requested and
        // NoInternetConnection opens with islogin set to true.
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.buttonanim));
        access = IsNetworkAvailable();
        if (access) {
        switch (v.getId()) {
            case R.id.btnview:
                pd = new ProgressDialog(this);
                pd.setMessage("Loading Please Wait....");
                pd.setCancelable(false);
                pd.show();
                ViewProcess();
                pd.dismiss();
                break;
        }
    } else {
        Intent internet = new Intent(this, NoInternetConnection.class);
        internet.putExtra("islogin", true);
        startActivity(internet);
    }
    }

    /**
     * Returns false when there is no active network, as well as when one exists but is not
     * connected.
     */
    private boolean IsNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Fetches the party list over HTTP GET in the background and fills the spinner in
     * onPostExecute; the same object then listens for spinner selections.
     */
    class GetPartyList extends AsyncTask<String, String, List<SaleOrderData>> implements AdapterView.OnItemSelectedListener {
        @Override
        protected List<SaleOrderData> doInBackground(String... params) {
            // The request XML asks for two Mst types, and the service address is built from the
            // host and port in IpConstants.
            startxele = "<MstData>";
            endxele = "</MstData>";
            String xele1 = "<Mst TypeId='1003' />";
            String xele2 = "<Mst TypeId='1004' />";
            inputxele = startxele + xele1 + xele2 + endxele;
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            // Each query value is URL-encoded, so the XML's angle brackets and quotes survive in
            // the query string.
            String parameters = "spName=" +
                    URLEncoder.encode(SPName.USP_MA_Helper.toString())+
                   "&inputxele="+URLEncoder.encode(inputxele) +
                    "&transType="+URLEncoder.encode(Transtype.GetPartyList.toString());
            String ur = url + parameters;
            // The result stays null when the response is not HTTP 200 or when any exception
            // occurs; onPostExecute then leaves the spinner empty.
            List<SaleOrderData> resultdata = null;
            try {
                URL urll = new URL(ur);
                HttpURLConnection httpconnection = (HttpURLConnection) urll.openConnection();
                httpconnection.setRequestMethod("GET");
                if (httpconnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream instream = httpconnection.getInputStream();
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(instream, null);
                    resultdata = parseXMLAndStoreIt(myparser);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                resultdata = null;
            }
            return resultdata;
        }

        @Override
        protected void onPostExecute(List<SaleOrderData> result) {
            // Names are added in the order of result, so spinner position i holds the name of
            // partylist element i.
            List<String> finallist = new ArrayList<>();
            super.onPostExecute(result);
            if (result != null) {
                partylist = result;
                for (SaleOrderData colldata : result) {
                    String name = colldata.Name;
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Name", name);
                    // oslist is never cleared here, so each run of this task appends to it.
                    oslist.add(map);
                    List<String> list = new ArrayList<String>(map.values());
                    finallist.addAll(list);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(LedgerReportScreen.this, R.layout.support_simple_spinner_dropdown_item, finallist);
                party.setAdapter(adapter);
                // The listener is set only after the adapter, and only when the fetch succeeded.
                party.setOnItemSelectedListener(this);
            }
        }

        /**
         * Walks the document event by event and builds one SaleOrderData for each element named
         * Data. It returns whatever was collected before an exception, so a bad MstId value stops
         * parsing and keeps only the earlier parties.
         */
        public List<SaleOrderData> parseXMLAndStoreIt(XmlPullParser myParser) {
            List<SaleOrderData> parselist = new ArrayList<>();
            int event;
            try {
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.TEXT:
                            myParser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            // Each party is read from the attributes of a Data element
                            if (name.equals("Data")) {
                                _data = new SaleOrderData();
                                _data.Name = myParser.getAttributeValue(null, "Name");
                                _data.Code = myParser.getAttributeValue(null, "Code");
                                // A missing BalanceQty attribute becomes 0 instead of a parse
                                // error.
                                if (myParser.getAttributeValue(null, "BalanceQty") == null) {
                                    _data.BalanceQty = 0;
                                } else {
                                    _data.BalanceQty = Double.parseDouble(myParser.getAttributeValue(null, "BalanceQty"));
                                }
                                _data.TypeId = myParser.getAttributeValue(null, "TypeId");
                                _data.MstId = Long.parseLong(myParser.getAttributeValue(null, "MstId"));
                                _data.GroupId = myParser.getAttributeValue(null, "GroupId");
                                _data.Description = myParser.getAttributeValue(null, "Description");
                                _data.MobileNo = myParser.getAttributeValue(null, "MobileNo");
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
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            finallist.clear();
            for (SaleOrderData data : partylist) {
                if (data.Name == party.getSelectedItem().toString()) {
                    _headerdata.MstId = data.MstId;
                    _headerdata.Name = data.Name;
                    _headerdata.MobileNo = data.MobileNo;
                }
                }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
        }
}
