/*
 * Runs a sales-order screen against an HTTP service that answers in XML. It fills a party spinner
 * and shows a grid of product-group and product buttons, and it turns taps into priced order lines
 * shown in a list. A product tap updates the quantities in finallist and sends them to a rates
 * lookup, and GetProductRates then replaces _products and rebuilds the list through
 * BodyAddingProcess, whose row positions match _products indexes. Tasks pass much of their data
 * through activity fields instead of parameters: spname, transtype and inputxele feed
 * GetProductDetails, inputxele1 feeds GetProductRates, _headerdata holds the chosen party and
 * PartyBalanceParsing sets pricelistid. Saving first fetches the last pending id and, for a new
 * order, the last transaction id, then posts one Trans XML document wrapped in JSON, or posts an
 * update for an order loaded through the edit dialog. The save, id and edit lookups block the UI
 * thread with get(), which keeps them in that order.
 */
package m_com.com.fusilorders;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.analogics.thermalAPI.Bluetooth_Printer_2inch_ThermalAPI;
import com.analogics.thermalprinter.AnalogicsThermalPrinter;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import m_com.com.fusilorders.Constants.Constant;
import m_com.com.fusilorders.Constants.SPName;
import m_com.com.fusilorders.Constants.Transtype;
import m_com.com.fusilorders.CustomControls.CustomAdapter;
import m_com.com.fusilorders.CustomControls.CustomButton;
import m_com.com.fusilorders.Helpers.GetEditedDataForUpdate;
import m_com.com.fusilorders.Helpers.VoucherHelper;
import m_com.com.fusilorders.Model.ProductsData;
import m_com.com.fusilorders.Model.SaleOrderData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONStringer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handles clicks for the Save and Products buttons itself; the grid buttons get their click
 * handler from GetProductDetails instead.
 */
public class OrdersScreen extends AppCompatActivity implements View.OnClickListener {

    /**
     * Reassigned by every background request just before it builds a parser, so it only ever holds
     * the factory of the most recent request.
     */
    public XmlPullParserFactory xmlFactoryObject;
    /**
     * Created in onPreExecute by GetProductDetails and GetProductRates. onPreExecute runs inside
     * execute() on the UI thread, so the GetProductDetails started in onCreate sets it before any
     * task reaches onPostExecute. GetPartyList and GetPartyBalance update the screen only when it
     * is non-null.
     */
    ProgressDialog pd = null;
    Spinner party;
    TextView Balance, totalvalue;
    /**
     * US symbols give a dot as the decimal separator on every locale, so its output can be parsed
     * back with Double.parseDouble.
     */
    private DecimalFormat dForm = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * typeid, spname, transtype and inputxele are read by GetProductDetails when its background
     * work runs, so they must be set before each execute().
     */
    String typeid = "";
    String spname = "";
    String transtype = "";
    String contraAccid;
    String inputxele = "";
    /**
     * Overwritten with a new object for each Data row that the activity-level parseXMLAndStoreIt
     * reads, so after a parse it holds the last row.
     */
    public SaleOrderData _data = new SaleOrderData();
    /**
     * Holds the last row read by PendingIdParsing. SaveMechanism and UpdateMechanism derive the
     * first PendingId of the order from it.
     */
    public SaleOrderData pendingdata = new SaleOrderData();
    /**
     * Holds the last row read by TransIdParsing.
     */
    public SaleOrderData maxdata = new SaleOrderData();
    /**
     * The party chosen in the spinner. Its MstId is the key for the balance lookup and is written
     * as AccountId and PendingBaseId when an order is saved.
     */
    public SaleOrderData _headerdata = new SaleOrderData();
    CustomButton cb;
    /**
     * Set by PartyBalanceParsing from the PriceList attribute. A grid tap sets it to 0 if it is
     * still null. It is sent with every rates request and in HeaderData.
     */
    Long pricelistid;
    ListView list = null;
    SimpleDateFormat dateformat;
    /**
     * The priced order lines. Each rates reply or loaded voucher replaces the whole list, and its
     * indexes must match the list view rows, because the click and delete handlers use the row
     * position as an index here.
     */
    List<ProductsData> _products = new ArrayList<>();
    /**
     * spname1, transtype1 and inputxele1 are the request parameters of GetProductRates.
     * GetPartyList's background work also writes inputxele1, startxele and endxele.
     */
    String spname1 = "";
    String transtype1 = "";
    String inputxele1 = "";
    String finalxele = "";
    String bodyxele = "";
    String startxele = "";
    String endxele = "";
    String xele = "";
    String branch = "";
    String date = "";
    /**
     * Last total formatted by BodyAddingProcess or the quantity dialog, with two decimals.
     */
    String bal = "";
    String uid = "";
    String bid = "";
    /**
     * Set by the save path from GetMaxTransId, or by GetMaxTransId's edit counterpart
     * GetEditMechanism from the loaded voucher. It is written into every element of the posted
     * XML.
     */
    String transid = "";
    String pendingid = "";
    String location = "";
    String bin = "";
    String bname = "";
    /**
     * Next voucher number text, built by GetMaxVoucherNo as the series followed by the last number
     * plus one. It is printed on the slip.
     */
    String maxvn = "";
    String smsstatus = "";
    SimpleAdapter adapter;
    /**
     * Row maps for the order list, keyed by the names that the SimpleAdapter binds. Code that
     * rebuilds the rows clears it first.
     */
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    public ProductsData _productdata = new ProductsData();
    /**
     * Never reset while the activity lives. Each grid tap numbers its MstData elements from the
     * current value, so two taps give RNo 1, then RNo 2 and 3 for a two-product list.
     */
    int rno = 1;
    /**
     * One entry per chosen product with its MstId and tapped quantity. It is the input to the
     * rates request, and the quantity dialog and delete keep it in step with _products.
     */
    List<SaleOrderData> finallist = new ArrayList<>();
    /**
     * Parties from the last GetPartyList reply, searched by name when the spinner selection
     * changes.
     */
    List<SaleOrderData> partylist = new ArrayList<>();
    /**
     * Grid buttons for the current level. GetProductDetails clears it and fills it again on every
     * reply.
     */
    private ArrayList mButtons = new ArrayList();
    ArrayAdapter<String> btArrayAdapter;
    GridView grid = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    Bluetooth_Printer_2inch_ThermalAPI preparePrintData;
    ProductsData _summaryData;
    /**
     * Set by GetEditMechanism once a voucher loads. It routes the Save button to UpdateMechanism
     * instead of SaveMechanism.
     */
    public boolean editMode = false;
    public boolean isEditRightReserved = false;
    VoucherHelper vh;
    /**
     * Cached copy of the "Edit" value from the "Configuration" preferences, refreshed each time
     * SetConfiguration runs.
     */
    int edit = 0;
    /**
     * On ACTION_FOUND, appends the discovered device's address and name, separated by a newline,
     * to btArrayAdapter and refreshes it.
     */
    private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                btArrayAdapter.add(device.getAddress() + "\n"
                        + device.getName());
                btArrayAdapter.notifyDataSetChanged();
            }
        }
    };

    boolean access = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ordersscreen);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        getSupportActionBar().setIcon(R.drawable.icon);
        // setDisplayOptions replaces every display flag at once. The title flag set here is turned
        // off again two lines below, so only the home icon and the up arrow stay visible.
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME
                | android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1e90ff")));

        header = (LinearLayout) findViewById(R.id.header);
        btnsave = (Button) findViewById(R.id.btnsave);
        btnproducts = (Button) findViewById(R.id.btnproducts);
        party = (Spinner) findViewById(R.id.spinner1);
        Balance = (TextView) findViewById(R.id.txtbalance);

        totalvalue = (TextView) findViewById(R.id.txttotal);
        // Fixed pattern and US locale give a date such as 2024-03-07 whatever the device settings
        // are. It is used in the posted XML and on the printed slip.
        dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        date = dateformat.format(new Date());
        // Values saved in the "fusil" preferences; a missing key gives an empty string, which then
        // appears empty in the generated ids and XML.
        SharedPreferences sp = getSharedPreferences("fusil", MODE_PRIVATE);
        uid = sp.getString("UserCodeId", "");
        bid = sp.getString("BranchCodeId", "");
        branch = sp.getString("Branch", "");
        location = sp.getString("Location", "");
        bin = sp.getString("BinId", "");
        bname = sp.getString("BranchName", "");
        contraAccid = sp.getString("ContraAccountId", "");
        // Starts four independent requests: the party list, a balance for the current _headerdata,
        // the top-level product groups and the next voucher number. None waits for another. The
        // spinner's first selection later triggers a second balance request for the real party.
        GetPartyList party = new GetPartyList();
        party.execute();
        GetPartyBalance balance = new GetPartyBalance();
        balance.execute();
        typeid = "1119";
        spname = "USP_MA_Helper";
        transtype = "GetProductGroups";
        // Asks for the product groups of type 1119. A group button with GroupId 1 then drills into
        // its children through a grid tap.
        inputxele = "<Mst TypeId='" + typeid + "' />";
        GetProductDetails products = new GetProductDetails();
        products.execute();
        btnsave.setOnClickListener(this);
        btnproducts.setOnClickListener(this);
        GetMaxVoucherNo maxvn = new GetMaxVoucherNo();
        maxvn.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * The network check covers every menu item, the home button included. Without a connection
     * each one opens NoInternetConnection instead. Always returns true, so the event is treated as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        access = IsNetworkAvailable();
        if (access) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    Intent intent = new Intent(this, MainScreen.class);
                    startActivity(intent);
                    break;

                case R.id.edit_menu_item:
                    EditProcess();
                    break;

                case R.id.print_menu_item:
                    // Saves the order as the Save button does, then prints its slip.
                    if (_products.size() > 0) {
                        onClick(btnsave);
                        printmechanism();
                    } else {

                        Toast.makeText(this, "Please select products", Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.refresh_menu_item:
                    // Opens a fresh instance of this screen on top of the current one, which is
                    // not finished.
                    Intent refresh = new Intent(this,
                            OrdersScreen.class);
                    startActivity(refresh);
                    break;

                case R.id.report_menu_item:
                    Intent orderReport = new Intent(this,
                            LedgerReportScreen.class);
                    startActivity(orderReport);
                    break;

            }
        } else {
            Intent internet = new Intent(this,
                    NoInternetConnection.class);
            internet.putExtra("islogin", true);
            startActivity(internet);
        }
        return (true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Enables or disables the item at position 2 of options_menu by that position, so a change
        // in the menu's item order changes which item the "Edit" setting controls.
        if (SetConfiguration() == 1) {
            menu.getItem(2).setEnabled(true);
        } else {
            menu.getItem(2).setEnabled(false);
        }
        return (true);
    }

    /**
     * Returns the "Edit" integer from the "Configuration" preferences, 0 when absent, and also
     * stores it in the edit field.
     */
    public int SetConfiguration() {
        SharedPreferences sp = getSharedPreferences("Configuration", MODE_PRIVATE);
        edit = sp.getInt("Edit", 0);
        return edit;
    }

    // Escapes a value so it can be placed inside a single-quoted XML attribute.
    private static String escapeXmlAttribute(String value) {
        // "&" must be replaced first, or the "&" inside the entities added after it would be
        // escaped again. For example, "'" would end up as "&amp;apos;". ">" is left as is because
        // it is allowed inside attribute values.
        return value.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Asks for a voucher series and number in a dialog that cannot be dismissed by tapping
     * outside. OK loads that voucher through GetEditMechanism on the UI thread.
     */
    public void EditProcess() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.editwindow, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText vs = (EditText) promptsView.findViewById(R.id.etVS);
        final EditText vn = (EditText) promptsView.findViewById(R.id.etVN);
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String inputxele;
                String vseries = vs.getText().toString();
                String vno = vn.getText().toString();
                // Both values come from toString(), so empty fields are not rejected here and are
                // sent as empty VS and VN attributes.
                if ((vseries != null) && (vno != null)) {
                    inputxele = "<Voucher><VoucherData MenuItemId='2126' VS='" + escapeXmlAttribute(vseries) + "' VN='"
                            + escapeXmlAttribute(vno) + "' /></Voucher>";
                    GetEditMechanism(inputxele);
                }

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Blocks the UI thread on GetEditedDataForUpdate with get(). The result replaces _products
     * before it is checked, so a null or empty reply also leaves _products in that state. Any
     * exception is only printed.
     */
    public void GetEditMechanism(String input) {
        try {
            _products = new GetEditedDataForUpdate().execute(SPName.USP_MA_Helper.toString(), input, Transtype.GetEditedVoucherData.toString(),
                    IpConstants.IpAddress + ":" + IpConstants.PortNo).get();
            if (_products != null) {
                if (_products.size() > 0) {
                    // finallist then holds the loaded lines alone, each with its stored Qty, so
                    // later taps on the grid add to these quantities.
                    finallist.clear();
                    for (ProductsData dt : _products) {
                        SaleOrderData data = new SaleOrderData();
                        // finallist stores MstId as a long while ProductsData keeps it as a
                        // string, so the value is parsed here. A non-numeric MstId throws and is
                        // caught below.
                        data.MstId = Long.parseLong(dt.MstId);
                        data.TypeId = "1119";
                        data.Qty = dt.Qty;
                        finallist.add(data);
                    }
                    // From here on the Save button posts an update for this voucher instead of
                    // creating a new one.
                    editMode = true;
                    oslist.clear();
                    // The TransId of the first loaded line identifies the voucher that
                    // UpdateMechanism rewrites.
                    transid = String.valueOf(_products.get(0).TransId);
                    totalvalue.setVisibility(View.VISIBLE);
                    BodyAddingProcess(_products);

                } else {
                    Toast.makeText(this, "No data found", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "No data found", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Prints a slip of the lines in _products to a fixed paired printer, then finishes and
     * restarts the activity in the finally block, which resets all fields.
     */
    public void printmechanism() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Alertmessage's early returns leave only Alertmessage, so the print steps below run in
        // either case.
        Alertmessage();
        try {
            String address = "00:04:3E:98:68:44";
            double total = 0.0;
            Bluetooth_Printer_2inch_ThermalAPI preparePrintData = new Bluetooth_Printer_2inch_ThermalAPI();
            AnalogicsThermalPrinter printer = new AnalogicsThermalPrinter();
            // The slip is built as one string of the printer API's formatted chunks, each font
            // call wrapping one line, and sent in a single call at the end.
            preparePrintData.Reset();
            /*call font method to print data by the printer */
            String printdata = preparePrintData.font_Courier_19("  Sample Traders     ");
            printdata = printdata + preparePrintData.font_Courier_24("   Main Road           ");
            printdata = printdata + preparePrintData.font_Courier_24("   Sample City-000000  ");
            printdata = printdata + preparePrintData.line_Feed();
            printdata = printdata + preparePrintData.line_Feed();
            // Today's date and the voucher number that GetMaxVoucherNo computed. If that request
            // has not finished, maxvn is still empty.
            printdata = printdata + preparePrintData.font_Courier_24(date + "         " + maxvn);
            printdata = printdata + preparePrintData.line_Feed();
            printdata = printdata + preparePrintData.line_Feed();
            printdata = printdata + preparePrintData.font_Courier_29("Product   Qty   Rate    Gross");
            printdata = printdata + preparePrintData.font_Courier_29("-----------------------------");
            // One line per product with the raw values joined by fixed spaces, so columns line up
            // only for short names. The total sums Gross as an unformatted double, e.g. 10.5 +
            // 20.25 prints 30.75.
            for (ProductsData data : _products) {
                printdata = printdata + preparePrintData.font_Courier_29(data.ProductName + "     " + data.Qty
                        + "  " + data.Rate + "    " + data.Gross);
                total = total + data.Gross;

            }
            printdata = printdata + preparePrintData.font_Courier_29("-----------------------------");
            printdata = printdata + preparePrintData.font_Courier_29("Total                  " + total);
            printdata = printdata + preparePrintData.font_Courier_29("-----------------------------");
            printdata = printdata + preparePrintData.font_Courier_29("       Thank You");
            printdata = printdata + preparePrintData.font_Courier_29("*****************************");
            printdata = printdata + preparePrintData.vertical_Tab(); // paper feeding
            printer.Call_PrintertoPrint(address, printdata);
        } catch (Exception e) {
            Toast.makeText(this, "Printing Sucessfull", Toast.LENGTH_LONG).show();
        } finally {
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * A null adapter means the device has no Bluetooth; the method then only shows a toast. A
     * disabled adapter also finishes the activity.
     */
    public void Alertmessage() {
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this,
                    "Please enable your BT and re-run this program.",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    /**
     * Walks the events up to END_DOCUMENT and builds a row only when a Data element closes. name
     * is null on TEXT events, but it is dereferenced only in the END_TAG case, where a name is
     * always present. Used for the party list and the product grid.
     */
    public List<SaleOrderData> parseXMLAndStoreIt(XmlPullParser myParser) {
        List<SaleOrderData> parselist = new ArrayList<>();
        int event;
        try {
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
                            _data = new SaleOrderData();
                            _data.Name = myParser.getAttributeValue(null, "Name");
                            _data.Code = myParser.getAttributeValue(null, "Code");
                            // A missing BalanceQty becomes 0 instead of failing the parse. A
                            // missing MstId makes parseLong throw, which ends the loop; the rows
                            // gathered before it are still returned.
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

    /**
     * Appends one row per product to oslist and rebinds the list. Callers clear oslist first
     * (GetEditMechanism, a grid tap), otherwise rows would accumulate. List positions match
     * indexes in _products because the rows are built in the same order.
     */
    public void BodyAddingProcess(List<ProductsData> bodyList) {
        // Starts at zero, so the total covers only bodyList, not rows already in oslist.
        double total = 0;
        for (final ProductsData pdata : bodyList) {
            String productname = pdata.getProductName();
            double qty = pdata.getQty();
            double gross = pdata.getGross();
            // The label is rewritten on each pass, so after the loop it shows the full sum;
            // grosses 10.0 and 25.5 end as "Total:35.50".
            total = total + gross;
            DecimalFormat df = new DecimalFormat("0.00");
            df.setMaximumFractionDigits(2);
            bal = df.format(total);
            totalvalue.setText("Total:" + bal);
            double rate = pdata.getRate();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ProductName", productname);
            map.put("Qty", String.valueOf(qty));
            map.put("Rate", String.valueOf(rate));
            map.put("Gross", String.valueOf(gross));
            list = (ListView) findViewById(R.id.listview1);
            oslist.add(map);
            // A new adapter over the growing oslist is set on every pass, and setSelection scrolls
            // to the last row added.
            adapter = new SimpleAdapter(this, oslist,
                    R.layout.saleslistview, new String[]{"ProductName",
                    "Qty", "Rate", "Gross"}, new int[]{
                    R.id.row1, R.id.row2, R.id.row3, R.id.row4});
            list.setAdapter(adapter);
            list.setSelection(adapter.getCount() - 1);
            adapter = null;
            // Registers the list for long-press, which opens the one-item Delete menu built in
            // onCreateContextMenu.
            registerForContextMenu(list);
            // Set again on each pass. Every pass installs the same behaviour, so the listener left
            // after the loop is equivalent to the first.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    final int pos = position;
                    LayoutInflater li = LayoutInflater.from(OrdersScreen.this);
                    View promptsView = li.inflate(R.layout.promptwindow, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrdersScreen.this);
                    alertDialogBuilder.setView(promptsView);
                    final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                    // Uses the row position as an index into _products, which holds only because
                    // rows are built in _products order.
                    int qty = _products.get(pos).Qty;
                    userInput.setSelectAllOnFocus(true);
                    userInput.setText(String.valueOf(qty));
                    alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Only empty input is rejected. Text that is not an integer makes
                            // parseInt throw below.
                            if (userInput.getText().toString().equals("")) {
                                Toast.makeText(OrdersScreen.this, "Please enter valid Qty", Toast.LENGTH_LONG).show();
                            } else {
                                oslist.clear();
                                String Mst = _products.get(pos).MstId;
                                int txt = Integer.parseInt((userInput.getText().toString()));
                                // Copies the new quantity into finallist so the next grid tap
                                // sends it to the rates lookup instead of the old one.
                                for (SaleOrderData data : finallist) {
                                    if (data.MstId == Long.parseLong(Mst)) {
                                        data.Qty = txt;
                                    }
                                }
                                double total = 0;
                                // Recomputes the line without asking the server: Gross becomes
                                // Rate times the new quantity, e.g. rate 12.5 and quantity 4 give
                                // 50.0.
                                for (ProductsData pdata : _products) {
                                    String MstId = pdata.getMstId();
                                    if (MstId == Mst) {
                                        pdata.Qty = Integer.parseInt((userInput.getText().toString()));
                                        double qty = Integer.parseInt((userInput.getText().toString()));
                                        pdata.Gross = pdata.Rate * qty;
                                    }
                                }
                                // Rebuilds every row from _products and recomputes the total the
                                // same way as BodyAddingProcess.
                                for (ProductsData pdata : _products) {
                                    String productname = pdata.getProductName();
                                    double qty = pdata.getQty();
                                    double gross = pdata.getGross();
                                    total = total + gross;
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    df.setMaximumFractionDigits(2);
                                    bal = df.format(total);
                                    totalvalue.setText("Total:" + bal);
                                    double rate = pdata.getRate();
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("ProductName", productname);
                                    map.put("Qty", String.valueOf(qty));
                                    map.put("Rate", String.valueOf(rate));
                                    // Gross is shown with two decimals here (50.0 shows as 50.00),
                                    // while BodyAddingProcess and delete show it with
                                    // String.valueOf (50.0).
                                    map.put("Gross", df.format(gross));
                                    oslist.add(map);
                                    adapter = new SimpleAdapter(OrdersScreen.this, oslist,
                                            R.layout.saleslistview, new String[]{"ProductName",
                                            "Qty", "Rate", "Gross"}, new int[]{
                                            R.id.row1, R.id.row2, R.id.row3, R.id.row4});
                                    list.setAdapter(adapter);
                                    list.setSelection(adapter.getCount() - 1);
                                    adapter = null;
                                }
                            }
                        }
                    })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Are you Sure want to delete");
        // The single menu item takes the long-pressed view's id as its item id.
        // onContextItemSelected picks the row from the menu info instead.
        menu.add(0, v.getId(), 0, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The long-pressed row's position, which matches its index in _products.
        final int position = info.position;
        double total = 0;
        try {
            if (item.getTitle() == "Delete") {
                // Reading the MstId before removal is needed because the iterators below match on
                // it and the row at this position is gone afterwards.
                String Mst = _products.get(position).MstId;
                Iterator<ProductsData> it = _products.iterator();

                while (it.hasNext()) {

                    // Removes only the first product with this MstId, then the first matching line
                    // in finallist.
                    if (it.next().MstId == Mst) {
                        it.remove();
                        break;
                    }
                }
                // The rows are rebuilt from what is left in _products, so the removed line
                // disappears from the list and the total.
                oslist.clear();
                Iterator<SaleOrderData> it1 = finallist.iterator();
                while (it1.hasNext()) {
                    if (it1.next().MstId == Long.parseLong(Mst)) {
                        it1.remove();
                        break;
                    }
                }

                Toast.makeText(this, "Product deleted sucessfully", Toast.LENGTH_LONG).show();
                if (_products.size() > 0) {

                    for (ProductsData pdata : _products) {
                        String productname = pdata.getProductName();
                        double qty = pdata.getQty();
                        double gross = pdata.getGross();
                        total = total + gross;
                        DecimalFormat df = new DecimalFormat("0.00");
                        df.setMaximumFractionDigits(2);
                        // A local bal is used here, so the bal field keeps the value from the last
                        // rebuild elsewhere.
                        String bal = df.format(total);
                        totalvalue.setText("Total:" + bal);
                        double rate = pdata.getRate();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("ProductName", productname);
                        map.put("Qty", String.valueOf(qty));
                        map.put("Rate", String.valueOf(rate));
                        map.put("Gross", String.valueOf(gross));
                        oslist.add(map);
                        adapter = new SimpleAdapter(this, oslist,
                                R.layout.saleslistview, new String[]{"ProductName",
                                "Qty", "Rate", "Gross"}, new int[]{
                                R.id.row1, R.id.row2, R.id.row3, R.id.row4});
                        list.setAdapter(adapter);
                        adapter = null;
                    }
                } else {
                    list.setAdapter(null);
                    totalvalue.setText("");

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return true;
    }

    /**
     * Parses a rates reply into ProductsData lines, one per closing Data element and in reply
     * order. GetProductRates replaces _products with the result.
     */
    public List<ProductsData> ProductsXelementParsing(XmlPullParser myParser) {
        List<ProductsData> parselist = new ArrayList<>();
        int event;
        try {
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
                            _productdata = new ProductsData();
                            _productdata.ProductName = myParser.getAttributeValue(null, "ProductName");
                            // Qty must be an integer string; a value such as "2.0" makes parseInt
                            // throw, as does any missing numeric attribute. The loop then stops
                            // and only the lines parsed before it are returned.
                            _productdata.Qty = Integer.parseInt(myParser.getAttributeValue(null, "Qty"));
                            _productdata.Rate = Double.parseDouble(myParser.getAttributeValue(null, "Rate"));
                            _productdata.MstId = myParser.getAttributeValue(null, "MstId");
                            _productdata.Gross = Double.parseDouble(myParser.getAttributeValue(null, "Gross"));
                            _productdata.Unit = Long.parseLong(myParser.getAttributeValue(null, "Unit"));
                            parselist.add(_productdata);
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
    public void onClick(View v) {
        // Every click plays the button animation. The network check below gates only the Save
        // button.
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.buttonanim));
        access = IsNetworkAvailable();
        switch (v.getId()) {
            case R.id.btnproducts:
                // Goes back to the top-level product groups, with the same request that onCreate
                // sends.
                typeid = "1119";
                spname = "USP_MA_Helper";
                transtype = "GetProductGroups";
                inputxele = "<Mst TypeId='" + typeid + "' />";
                GetProductDetails products1 = new GetProductDetails();
                products1.execute();
                break;
            case R.id.btnsave:
                if (access) {
                    try {
                        // The returned list is not used. PendingIdParsing stores the last parsed
                        // row in the pendingdata field, and SaveMechanism and
                        // UpdateMechanism read that field. get() blocks the UI thread until
                        // the lookup finishes, so the value is there before either runs.
                        new GetMaxPendingId().execute().get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    if (!editMode) {
                        if (_products.size() > 0) {
                            try {
                                List<SaleOrderData> maxData = new GetMaxTransId().execute().get();
                                long tid = 0;
                                if (maxData != null) {
                                    // Keeps the TransId of the last row; a null TransId in that
                                    // row gives 0.
                                    for (SaleOrderData data : maxData) {
                                        if (data.TransId == null) {
                                            tid = 0;
                                        } else {
                                            tid = Long.parseLong(data.TransId);
                                        }
                                    }
                                    // With no earlier transaction the id is seeded from the branch
                                    // and user codes; bid "2" and uid "5" give "100250000001".
                                    if (tid == 0) {
                                        transid = "100" + bid + uid + "0000001";

                                    } else {
                                        // Otherwise the next id is the last one plus one, e.g.
                                        // 100250000007 becomes 100250000008. If the lookup failed
                                        // and returned null, transid keeps its previous value.
                                        transid = String.valueOf(tid + 1);
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }

                            try {
                                // get() waits for the post, so the success check and the screen
                                // restart happen only after the server has answered.
                                String output = new SaveMechanism().execute().get();
                                // This identity comparison is true only because SaveMechanism assigns
                                // the same "success" literal. A string built at run time with
                                // equal text would not match.
                                if (output == "success") {
                                    Toast.makeText(this, "Transaction Saved Successfully", Toast.LENGTH_LONG).show();
                                    Intent refresh = new Intent(this,
                                            OrdersScreen.class);
                                    // Starts a fresh empty screen and finishes this one, so the
                                    // saved order is no longer on display.
                                    startActivity(refresh);
                                    finish();
                                } else {
                                    Toast.makeText(this, "Transaction not Saved", Toast.LENGTH_LONG).show();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }

                        } else {

                            Toast.makeText(this, "Please select Products.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        try {
                            // No TransId lookup is made here: the update reuses the transid loaded
                            // by GetEditMechanism.
                            String output = new UpdateMechanism().execute().get();
                            if (output == "success") {
                                Toast.makeText(this, "Transaction Updated Successfully", Toast.LENGTH_LONG).show();
                                Intent refresh = new Intent(this,
                                        OrdersScreen.class);
                                // Opens a fresh screen, but unlike the save path it does not
                                // finish this one.
                                startActivity(refresh);
                            } else {
                                Toast.makeText(this, "Transaction not Updated", Toast.LENGTH_LONG).show();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    Intent internet = new Intent(this,
                            NoInternetConnection.class);
                    internet.putExtra("islogin", true);
                    startActivity(internet);
                }
                break;
        }
    }

    /**
     * Posts a new order. It must run after GetMaxPendingId and the TransId lookup, because it
     * reads pendingdata, transid and _headerdata from the activity.
     */
    class SaveMechanism extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // VoucherHelper gets transid and pendingid as they stand at this point, before
            // pendingid is recomputed below.
            vh = new VoucherHelper(transid,pendingid,2126);
            // Fills _summaryData. The SummaryData element below is built from its own local
            // totals, not from _summaryData.
            UpdateFooter();
            int totalqty = 0;
            double totalgross = 0;
            String result = "";
            int rno = 1;
            String pendingxele = "";
            String productsxele = "";
            String sxele = "<Trans>";
            String exele = "</Trans>";
            // The VoucherData element appears only in the save request, carrying the new TransId
            // and today's date.
            String voucherxele = "<VoucherData TransId='" + transid + "' CreatedDate='" + date + "' />";
            String headerxele = "<HeaderData Date='" + date + "' TransId='" + transid + "' BranchId='" + branch
                    + "' LocationId='" + location + "' AccountId='" + _headerdata.MstId + "' PriceListId='" + pricelistid + "'"
                    + " BinId='" + bin + "' />";
            // A null or 0 PendingId (no pending row yet) seeds "100" + bid + uid + "0000001", as
            // GetMaxPendingId does.
            long pid = pendingdata.PendingId == null ? 0 : Long.parseLong(pendingdata.PendingId);
            pendingid = pid == 0 ? "100" + bid + uid + "0000001" : String.valueOf(pid + 1);
            // Each line yields a PendingData and a ProductsData element with the same RNo, and
            // each line takes the next PendingId. Starting from a stored 100250000004, two lines
            // get 100250000005 and 100250000006.
            for (ProductsData data : _products) {
                String product = data.MstId;
                int qty = data.Qty;
                double rt = data.Rate;
                double gross = data.Gross;
                long unit = data.Unit;
                totalqty = totalqty + data.Qty;
                totalgross = totalgross + data.Gross;
                pendingxele = pendingxele + "<PendingData TransId='" + transid + "' RNo='" + rno + "' PendingBranchId='"
                        + branch + "' PendingId='" + pendingid + "' PendingBaseId='" + _headerdata.MstId + "' PendingItemId='"
                        + product + "' PendingValue='" + qty + "' />";

                productsxele = productsxele + "<ProductsData TransId='" + transid + "' RNo='" + rno + "' ProductId='" + product
                        + "' Qty='" + qty + "' Rate='" + rt + "' Gross='" + gross + "'" +
                        " Net='" + gross + "' BinId='" + bin + "' LocationId='" + location + "' UnitId='" + unit + "' />";
                pendingid = String.valueOf(Long.parseLong(pendingid) + 1);
                rno++;
            }
            // Qty and QtyInBase both carry the summed quantity, and every money attribute carries
            // the same unrounded gross total, since no discount or tax is applied here.
            String summaryxele = "<SummaryData TransId='" + transid + "' Qty='" + totalqty + "' QtyInBase='" + totalqty + "' Gross='" + totalgross
                    + "' GrossMinusDisc='" + totalgross + "' AssVal='" + totalgross + "' Net='" + totalgross + "' BillValue='" + totalgross + "'"
                    + " Balance='" + totalgross + "' />";

            // Sections go in a fixed order inside one Trans root: voucher, header, all pending
            // lines, all product lines, then the summary.
            String inputxele = sxele + voucherxele + headerxele +pendingxele + productsxele + summaryxele + exele;
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/DataInsertionMethod?";
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = null;
                try {
                    httppost = new HttpPost(url);
                    // Builds {"savedata":{"spName":..,"inputxele":..,"transType":..}}.
                    // JSONStringer escapes the XML as a JSON string value, so its quotes and
                    // slashes do not break the body.
                    JSONStringer json = new JSONStringer()
                            .object()
                            .key("savedata")
                            .object()
                            .key("spName")
                            .value(SPName.USP_MA_Helper.toString())
                            .key("inputxele")
                            .value(inputxele)
                            .key("transType")
                            .value(Transtype.SalesOrdersSave.toString()).endObject().endObject();
                    StringEntity se = new StringEntity(json.toString());
                    httppost.setEntity(se);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpResponse response = null;
                // If building the request failed above, httppost is still null here and the
                // NullPointerException is caught by the outer handler, leaving the result empty.
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                try {
                    response = httpclient.execute(httppost);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only an HTTP 200 counts as success. If execute threw, response is null, and the
                // exception from this check is caught below, so the method returns an empty
                // string.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    result = "success";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

    }


    /**
     * Rewrites the voucher loaded by GetEditMechanism, using its transid and the lines now in
     * _products. The pending ids come from the value that GetMaxPendingId stored.
     */
    class UpdateMechanism extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            int totalqty = 0;
            double totalgross = 0;
            String result = "";
            int rno = 1;
            String pendingxele = "";
            String productsxele = "";
            String sxele = "<Trans>";
            String exele = "</Trans>";
            String headerxele = "<HeaderData Date='" + date + "' TransId='" + transid + "' BranchId='" + branch
                    + "' LocationId='" + location + "' AccountId='" + _headerdata.MstId + "' PriceListId='" + pricelistid + "'"
                    + " BinId='" + bin + "' />";
            // Numbers the lines from the last stored PendingId plus one, e.g. 100250000009 gives
            // 100250000010 for the first line.
            long pid = Long.parseLong(pendingdata.PendingId);
            pendingid = String.valueOf(pid + 1);
            for (ProductsData data : _products) {
                String product = data.MstId;
                int qty = data.Qty;
                double rt = data.Rate;
                double gross = data.Gross;
                long unit = data.Unit;
                totalqty = totalqty + data.Qty;
                totalgross = totalgross + data.Gross;
                // Same per-line elements as in SaveMechanism, each line with its own RNo and
                // PendingId.
                pendingxele = pendingxele + "<PendingData TransId='" + transid + "' RNo='" + rno + "' PendingBranchId='"
                        + branch + "' PendingId=" + "'" + pendingid + "' PendingBaseId='" + _headerdata.MstId + "' PendingItemId='"
                        + product + "' PendingValue='" + qty + "' />";

                productsxele = productsxele + "<ProductsData TransId='" + transid + "' RNo='" + rno + "' ProductId='" + product
                        + "' Qty='" + qty + "' Rate='" + rt + "' Gross='" + gross + "'" +
                        " Net='" + gross + "' BinId='" + bin + "' LocationId='" + location + "' UnitId='" + unit + "' />";
                pendingid = String.valueOf(Long.parseLong(pendingid) + 1);
                rno++;
            }
            // Rounds the total to two places before writing it. 10.1 + 20.2 = 30.299999999999997
            // becomes "30.30" and then 30.3. dForm formats with a dot separator, as parseDouble
            // expects, whatever the device's locale.
            String gr = dForm.format(totalgross);
            double gross = Double.parseDouble(gr);
            String summaryxele = "<SummaryData TransId='" + transid + "' Qty='" + totalqty + "' QtyInBase='" + totalqty + "' Gross='" + gross
                    + "' GrossMinusDisc='" + gross + "' AssVal='" + gross + "' Net='" + gross + "' BillValue='" + gross + "'"
                    + " Balance='" + gross + "' />";

            // Unlike SaveMechanism, no VoucherData element is sent. The existing TransId picked up
            // by GetEditMechanism identifies the transaction.
            String inputxele = sxele + headerxele + pendingxele + productsxele + summaryxele + exele;
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/DataInsertionMethod?";
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = null;
                try {
                    httppost = new HttpPost(url);
                    JSONStringer json = new JSONStringer()
                            .object()
                            .key("savedata")
                            .object()
                            .key("spName")
                            .value(SPName.USP_MA_Helper.toString())
                            .key("inputxele")
                            .value(inputxele)
                            .key("transType")
                            .value(Transtype.SalesOrdersUpdate.toString()).endObject().endObject();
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
                // As in SaveMechanism, only HTTP 200 gives "success"; every failure, including a
                // request that threw, returns an empty string.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    result = "success";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

    }

    /**
     * Totals every field of the lines into a new _summaryData, so repeated calls do not add up.
     * GMD is the sum of Gross minus Disc per line.
     */
    public void UpdateFooter() {
        _summaryData = new ProductsData();
        for (ProductsData data : _products) {
            _summaryData.Qty += data.Qty;
            _summaryData.Gross += data.Gross;
            _summaryData.Disc += data.Disc;
            _summaryData.DiscRate += data.DiscRate;
            _summaryData.GMD = _summaryData.GMD + data.Gross - data.Disc;
            _summaryData.AssVal += data.AssVal;
            _summaryData.VAT += data.VAT;
            _summaryData.ST += data.ST;
            _summaryData.EdCess += data.EdCess;
            _summaryData.Net += data.Net;

        }
        // The bill value is Net rounded to a whole number, with halves going up, and RoundOff is
        // the signed change: Net 149.5 gives 150 and RoundOff 0.5, Net 149.25 gives 149 and -0.25.
        double beforeRoundoff = _summaryData.Net;
        BigDecimal billValue = new BigDecimal(beforeRoundoff).
                setScale(0, BigDecimal.ROUND_HALF_UP);
        double roundoff = (billValue.doubleValue() - beforeRoundoff);
        _summaryData.BillValue = billValue.doubleValue();
        _summaryData.RoundOff = roundoff;

    }

    /**
     * Returns the Balance attribute of the last closing Data element and sets pricelistid from its
     * PriceList attribute. Value is read first, so a missing or non-numeric PriceList still
     * returns the balance but leaves pricelistid unchanged.
     */
    public String PartyBalanceParsing(XmlPullParser myParser) {
        String Value = null;
        int event;
        try {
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
                            Value = myParser.getAttributeValue(null, "Balance");
                            pricelistid = Long.parseLong(myParser.getAttributeValue(null, "PriceList"));
                        }
                        break;

                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Value;


    }

    /**
     * Sends the SMS in the background; the outcome appears only as a toast.
     */
    public void SMSMechanism() {
        SendSMS sms = new SendSMS();
        sms.execute();
    }

    /**
     * Calls the SMS gateway over HTTP with a GET whose query parameters are all URL-encoded,
     * including the message built from the current total label.
     */
    class SendSMS extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                String message = "Dear Customer,thanks for visting us.Your Bill Value is Rs." +
                        totalvalue.getText().toString() + ".Have a Nice day.";

                String username = "YOUR_SMS_USERNAME";
                String password = "YOUR_SMS_PASSWORD";
                String senderid = "YOUR_SENDER_ID";

                String requestUrl = "http://" + Constant.SMS_HOST + "/spanelv2/api.php?username="
                        + URLEncoder.encode(username, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8")
                        + "&to=" + URLEncoder.encode("", "UTF-8")
                        + "&from=" + URLEncoder.encode(senderid, "UTF-8")
                        + "&message=" + URLEncoder.encode(message, "UTF-8");

        /* Create URL instance. */
                URL url = new URL(requestUrl);

        /* Open connection with url.. */
                HttpURLConnection uc = (HttpURLConnection) url.openConnection();

        /* Get server response against request made */
                uc.getResponseMessage();

                uc.disconnect();

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                // Once a send fails, smsstatus stays "fail" for the rest of this activity, because
                // no path sets it back.
                smsstatus = "fail";
            }
            return smsstatus;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any value other than "fail", the initial empty string included, is reported as sent.
            if (!result.equals("fail")) {
                Toast.makeText(OrdersScreen.this, "Sms sent successfully", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(OrdersScreen.this, "Sms not sent", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Fetches the last voucher number for menu item 2126 and stores series plus next number in
     * maxvn for the printed slip.
     */
    class GetMaxVoucherNo extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String result1 = "";
            String inputxele = "<MaxData MenuItemId='2126' />";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(SPName.USP_MA_Helper.toString())
                    + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(Transtype.GetMaxVN.toString());
            String ur = url + parameters;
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
                    result1 = parseXMLAndStoreIt(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result1 = null;
            }
            // An exception gives null, which leaves maxvn untouched. A non-200 reply gives an
            // empty string, which clears maxvn.
            return result1;
        }

        /**
         * Joins the series text with the number plus one from the last Data element: VS "A" and VN
         * "41" give "A42". A non-numeric VN throws and leaves only the series text that was
         * already read.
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
                        case XmlPullParser.TEXT:
                            myParser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (name.equals("Data")) {
                                result1 = myParser.getAttributeValue(null, "VS");
                                vn = Integer.parseInt(myParser.getAttributeValue(null, "VN"));
                                vn++;
                                result1 = result1 + vn;
                            }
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
            if (result1 != null) {
                maxvn = result1;
            }

        }
    }

    /**
     * Loads the party list for both type ids in one MstData request, fills the spinner, and serves
     * as the spinner's selection listener.
     */
    class GetPartyList extends AsyncTask<String, String, List<SaleOrderData>> implements AdapterView.OnItemSelectedListener {
        @Override
        protected List<SaleOrderData> doInBackground(String... params) {
            // These shared fields are written from the background thread; a grid tap writes the
            // same startxele, endxele and inputxele1 fields for its rates request.
            startxele = "<MstData>";
            endxele = "</MstData>";
            String xele1 = "<Mst TypeId='1003' />";
            String xele2 = "<Mst TypeId='1004' />";
            inputxele1 = startxele + xele1 + xele2 + endxele;
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(SPName.USP_MA_Helper.toString())
                    + "&inputxele=" + URLEncoder.encode(inputxele1) + "&transType=" + URLEncoder.encode(Transtype.GetPartyList.toString());
            String ur = url + parameters;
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
                    // Uses the activity-level parser, so each party gets Name, MstId and MobileNo
                    // from its Data element.
                    resultdata = parseXMLAndStoreIt(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
            return resultdata;
        }

        @Override
        protected void onPostExecute(List<SaleOrderData> result) {
            // A local list of names that hides the activity's finallist inside this method.
            List<String> finallist = new ArrayList<String>();
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
                if (result != null) {
                    partylist = result;
                    for (SaleOrderData colldata : result) {
                        String name = colldata.Name;
                        // Each name also goes into oslist as a map; the value list of that
                        // one-entry map is copied into the local list, keeping the reply order for
                        // the spinner.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("Name", name);
                        oslist.add(map);
                        List<String> list = new ArrayList<String>(map.values());
                        finallist.addAll(list);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(OrdersScreen.this, R.layout.support_simple_spinner_dropdown_item, finallist);
                    party.setAdapter(adapter);
                    // The spinner reports its initial selection once laid out, so the first
                    // party's header data and balance load without a tap.
                    party.setOnItemSelectedListener(this);
                }
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Here finallist is the activity's order list, so choosing a party drops the tapped
            // quantities. _products and the list keep their rows until the next grid tap starts a
            // new rates request.
            finallist.clear();
            for (SaleOrderData data : partylist) {
                if (data.Name == party.getSelectedItem().toString()) {
                    _headerdata.MstId = data.MstId;
                    _headerdata.Name = data.Name;
                    Balance.setText("");
                    _headerdata.MobileNo = data.MobileNo;
                }
            }
            // Fetches the balance with the newly chosen party's MstId, which also refreshes
            // pricelistid.
            GetPartyBalance balance = new GetPartyBalance();
            balance.execute();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    class GetMaxTransId extends AsyncTask<String, String, List<SaleOrderData>> {
        @Override
        protected List<SaleOrderData> doInBackground(String... params) {
            // Same "100" + bid + uid prefix used to seed new ids in onClick and GetMaxPendingId,
            // with "%" appended to match the ids that share it.
            String branchcode = "100" + bid + uid + "%";
            // The branch code goes inside a single-quoted attribute, then the whole element is
            // URL-encoded into the query string.
            String inputxele = "<Trans BranchCode='" + branchcode + "' />";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(SPName.USP_MA_Helper.toString())
                    + "&inputxele=" + URLEncoder.encode(inputxele) + "&transType=" + URLEncoder.encode(Transtype.GetMaxTransId.toString());
            String ur = url + parameters;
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
                    resultdata = TransIdParsing(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
            return resultdata;
        }

        /**
         * Each closing Data element gives a row with TransId and PendingId; missing attributes
         * stay null, which the save path treats as 0.
         */
        public List<SaleOrderData> TransIdParsing(XmlPullParser myParser) {
            List<SaleOrderData> parselist = new ArrayList<>();
            int event;
            try {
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
                                maxdata = new SaleOrderData();
                                maxdata.TransId = myParser.getAttributeValue(null, "TransId");
                                maxdata.PendingId = myParser.getAttributeValue(null, "PendingId");
                                parselist.add(maxdata);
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


    }

    class GetMaxPendingId extends AsyncTask<String, String, List<SaleOrderData>> {
        @Override
        protected List<SaleOrderData> doInBackground(String... params) {
            // Same branch-code query as GetMaxTransId, with a different transaction type.
            String branchcode = "100" + bid + uid + "%";
            String inputxele = "<Trans BranchCode='" + branchcode + "' />";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(SPName.USP_MA_Helper.toString()) + "&inputxele=" + URLEncoder.encode(inputxele) +
                    "&transType=" + URLEncoder.encode(Transtype.GetMaxPendingId.toString());
            String ur = url + parameters;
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
                    resultdata = PendingIdParsing(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
            return resultdata;
        }

        public List<SaleOrderData> PendingIdParsing(XmlPullParser myParser) {
            List<SaleOrderData> parselist = new ArrayList<>();
            int event;
            try {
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
                                pendingdata = new SaleOrderData();
                                // A missing PendingId attribute stores null, which SaveMechanism
                                // treats as 0 and replaces with the seeded id.
                                pendingdata.PendingId = myParser.getAttributeValue(null, "PendingId");
                                parselist.add(pendingdata);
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

        /**
         * SaveMechanism and UpdateMechanism recompute pendingid from pendingdata, so
         * the value set here lasts only until one of them runs.
         */
        @Override
        protected void onPostExecute(List<SaleOrderData> result) {
            super.onPostExecute(result);
            // pid is reset for each row, so only the last row's value counts.
            long pid = 0;
            // Takes the PendingId of the last row. A null PendingId or an empty list leaves pid at
            // 0, which seeds "100" + bid + uid + "0000001". A failed request (null result) leaves
            // pendingid as it was.
            if (result == null) {
                return;
            }
            for (SaleOrderData data : result) {
                if (data.PendingId == null) {
                    pid = 0;
                } else {
                    pid = Long.parseLong(data.PendingId);
                }
            }
            if (pid == 0) {
                pendingid = "100" + bid + uid + "0000001";
            } else {
                pendingid = String.valueOf(pid + 1);
            }
        }
    }

    class GetPartyBalance extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Reads _headerdata.MstId when the background work runs, not when execute() was
            // called.
            String inputxele1 = "<Mst MstId='" + _headerdata.MstId + "' />";
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            String parameters = "spName=" + URLEncoder.encode(SPName.USP_MA_Helper.toString()) + "&inputxele="
                    + URLEncoder.encode(inputxele1) + "&transType=" + URLEncoder.encode(Transtype.GetAccountBalanceData.toString());
            String ur = url + parameters;
            String result = null;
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
                    result = PartyBalanceParsing(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
                if (result != null) {
                    // Shows the balance with two decimals, e.g. "1234.5" becomes "Party
                    // Bal:1234.50". A failed or empty lookup shows 0.00.
                    Double result1 = Double.parseDouble(result);
                    DecimalFormat df = new DecimalFormat("0.00");
                    df.setMaximumFractionDigits(2);
                    String bal = df.format(result1);
                    Balance.setText("Party Bal:" + bal);
                } else {
                    Balance.setText("Party Bal:0.00");
                }
            }
        }
    }


    /**
     * Loads one level of the product tree into the grid and handles taps on its buttons: group
     * buttons load the next level, product buttons add a unit and request rates.
     */
    class GetProductDetails extends AsyncTask<String, String, List<SaleOrderData>> implements View.OnClickListener {
        @Override
        public void onPreExecute() {
            pd = new ProgressDialog(OrdersScreen.this);
            pd.setMessage("Loading....");
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected List<SaleOrderData> doInBackground(String... params) {
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            // Reads the shared spname, inputxele and transtype fields, so the request is whatever
            // they held when the background work started.
            String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele) +
                    "&transType=" + URLEncoder.encode(transtype);
            String ur = url + parameters;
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
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
            return resultdata;
        }

        @Override
        protected void onPostExecute(List<SaleOrderData> result) {
            // Clears the previous level's buttons before the reply is checked, so a failed request
            // leaves an empty button list for the next adapter.
            mButtons.clear();
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
                if (result != null) {
                    for (SaleOrderData colldata : result) {
                        cb = new CustomButton(OrdersScreen.this);
                        cb.data.MstId = colldata.MstId;
                        cb.data.TypeId = colldata.TypeId;
                        cb.data.GroupId = colldata.GroupId;
                        cb.setTextColor(Color.parseColor("#FF0000"));
                        // Groups show only their name. Other rows also show the available quantity
                        // with no decimals: 12.6 shows as AvlQty:13.
                        if (colldata.GroupId.equals("1")) {
                            cb.setText(colldata.Name);
                        } else {
                            DecimalFormat df = new DecimalFormat();
                            df.setMaximumFractionDigits(0);
                            cb.setText(Html.fromHtml(colldata.Name + "<br/>AvlQty:" + (df.format(colldata.BalanceQty))));
                        }

                        cb.setOnClickListener(this);
                        mButtons.add(cb);
                    }
                    grid = (GridView) findViewById(R.id.gridview);
                    grid.setAdapter(new CustomAdapter(mButtons));
                }
            }
        }

        @Override
        public void onClick(View v) {
            v.startAnimation(AnimationUtils.loadAnimation(OrdersScreen.this, R.anim.buttonanim));
            CustomButton b = (CustomButton) v;
            // TypeId and GroupId decide the branch below: type 1119 with group 1 opens the group's
            // children, and every other button counts as a product.
            int id = Integer.parseInt(b.data.TypeId);
            String name = b.getText().toString();
            int group = 0;
            if (b.data.GroupId != "0")
                group = Integer.parseInt(b.data.GroupId);
            long mst = b.data.MstId;
            if (id == 1119 && group == 1) {

                // Empties the grid at once so the old level is gone while the child request loads.
                grid.removeAllViewsInLayout();
                spname = "USP_MA_Helper";
                transtype = "GetProductChilds";
                inputxele = "<Mst MstId='" + mst + "' />";
                GetProductDetails products = new GetProductDetails();
                products.execute();
            } else {
                totalvalue.setVisibility(View.VISIBLE);
                // The rows are rebuilt from the rates reply, so the current ones are cleared
                // before the request is made.
                oslist.clear();
                SaleOrderData data = new SaleOrderData();
                long m = 0;
                data.MstId = b.data.MstId;
                data.TypeId = b.data.TypeId;
                List<SaleOrderData> list = finallist;
                boolean update = false;
                if (list.size() > 0) {
                    // A product already in finallist gets one more unit and stops the search; a
                    // new one is appended with quantity 1. Tapping a product twice sends Qty 2.
                    for (SaleOrderData pdata : list) {
                        m = pdata.MstId;
                        if (m == data.MstId) {
                            pdata.Qty = pdata.Qty + 1;
                            update = true;
                            break;
                        }
                    }
                }
                if (!update) {
                    data.Qty = 1;
                    list.add(data);
                }
                finallist = list;

                spname1 = "USP_MA_Helper";
                transtype1 = "GetProductRates";
                finalxele = "";
                bodyxele = "";
                startxele = "<Mst>";
                endxele = "</Mst>";
                // A party balance reply sets pricelistid; until one has arrived, 0 is sent.
                if (pricelistid == null) {
                    pricelistid = Long.valueOf(0);
                }
                // Sends every chosen product, not only the tapped one, so the reply holds all
                // lines and replaces _products as a whole.
                for (SaleOrderData saledata : finallist) {
                    bodyxele = "<MstData MstId='" + saledata.MstId + "' Qty='" + saledata.Qty + "' RNo='" + rno + "'" +
                            " PriceListId='" + pricelistid + "' />";
                    finalxele = finalxele + bodyxele;
                    rno++;
                }
                // Wraps all the MstData elements in one Mst root as the rates request body.
                inputxele1 = startxele + finalxele + endxele;
                GetProductRates rates = new GetProductRates();
                rates.execute();
            }

        }
    }

    /**
     * Prices the quantities collected in finallist and replaces the displayed order with the
     * reply.
     */
    class GetProductRates extends AsyncTask<String, String, List<ProductsData>> {
        double total = 0;

        @Override
        public void onPreExecute() {
            pd = new ProgressDialog(OrdersScreen.this);
            pd.setMessage("Loading....");
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected List<ProductsData> doInBackground(String... params) {
            String url = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
            // spname1 is appended without encoding. It is set only to "USP_MA_Helper" in a grid tap,
            // which has no reserved characters.
            String parameters = "spName=" + spname1 + "&inputxele=" + URLEncoder.encode(inputxele1) +
                    "&transType=" + URLEncoder.encode(transtype1);
            String ur = url + parameters;
            List<ProductsData> resultdata = null;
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
                    resultdata = ProductsXelementParsing(myparser);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultdata = null;
            }
            return resultdata;
        }

        @Override
        protected void onPostExecute(List<ProductsData> result) {

            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
                if (result != null) {
                    // The reply replaces the whole order, so lines and totals follow the server's
                    // rates and order. oslist was cleared by the grid tap before the request.
                    _products = result;
                    BodyAddingProcess(_products);
                } else {
                    Toast.makeText(OrdersScreen.this, "No data found", Toast.LENGTH_LONG).show();
                }
            }
        }


    }


    /**
     * Assigned in onCreate from the layout; the activity is their click listener.
     */
    public Button btnsave,btnproducts;
    public Button dynamicbutton;
    public LinearLayout header;


    /**
     * True only when there is an active network that reports itself connected; having a network is
     * not checked beyond that.
     */
    private boolean IsNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        else
            return true;
    }

}
