/*
 * Screen that takes a from and to date and lists sales order lines fetched from the report web
 * service. onCreate fills both date fields with today in dd-MM-yyyy and wires the date pickers;
 * tapping View clears the shown rows and starts a SalesOrderReports task. The task rewrites the
 * dates as yyyy-MM-dd, wraps them in an XML filter, calls GetAllReportsMethod over HTTP GET and
 * hands the response to parseXMLAndStoreIt. Back on the UI thread, onPostExecute turns each record
 * into a map of labelled strings and binds them to the ListView, or shows "No data found" when the
 * result is null.
 */
package m_com.com.fusilorders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import m_com.com.fusilorders.Constants.SPName;
import m_com.com.fusilorders.Constants.Transtype;
import m_com.com.fusilorders.Model.OrderAndCollData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SalesOrderReport extends Activity implements View.OnClickListener {
	public ListView list = null;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog pd = null;
	ListAdapter adapter = null;
	/**
	 * Replaced by a new object for each parsed Data element, so after parsing it holds the last
	 * record.
	 */
	public OrderAndCollData _data = new OrderAndCollData();
	/**
	 * Backing list for the SimpleAdapter; cleared on each View tap and refilled in onPostExecute.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
	EditText fromDate, toDate;
	public DatePickerDialog fromDatePickerDialog, toDatePickerDialog;
	public SimpleDateFormat dateFormatter;
	public XmlPullParserFactory xmlFactoryObject;
	Button view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.salesorder_report);
		// Locale.US keeps the formatted digits ASCII whatever the device locale.
		dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		fromDate = (EditText) findViewById(R.id.etxt_fromdate);
		toDate = (EditText) findViewById(R.id.etxt_todate);
		view = (Button) findViewById(R.id.btnview);
		view.setOnClickListener(this);
		 list = (ListView) findViewById(R.id.listview1);

		// Both fields start at today, so View works without opening a picker.
		fromDate.setText(dateFormatter.format(new Date()));
		toDate.setText(dateFormatter.format(new Date()));
		setDateTimeField();
	}

	/**
	 * Makes both fields open a picker when tapped and builds the two dialogs once, each starting
	 * at today's date; the chosen date is written back in dd-MM-yyyy.
	 */
	private void setDateTimeField() {
		fromDate.setOnClickListener(this);
		toDate.setOnClickListener(this);
		Calendar newCalendar = Calendar.getInstance();
		fromDatePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar newDate = Calendar.getInstance();
						// monthOfYear is zero-based like Calendar.MONTH, so it is passed straight
						// through.
						newDate.set(year, monthOfYear, dayOfMonth);
						fromDate.setText(dateFormatter
								.format(newDate.getTime()));
					}
				}, newCalendar.get(Calendar.YEAR),
				newCalendar.get(Calendar.MONTH),
				newCalendar.get(Calendar.DAY_OF_MONTH));

		toDatePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar newDate = Calendar.getInstance();
						newDate.set(year, monthOfYear, dayOfMonth);
						toDate.setText(dateFormatter.format(newDate.getTime()));
					}
				}, newCalendar.get(Calendar.YEAR),
				newCalendar.get(Calendar.MONTH),
				newCalendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onClick(View v) {
		// One listener serves the View button and both date fields, told apart by view id.
		switch (v.getId()) {
		case R.id.btnview:
			// Only emptiness is checked here; text in the wrong format shows up later, when
			// doInBackground fails to parse it.
			if(fromDate.getText().length()!=0 && toDate.getText().length()!=0){
			// Clearing first makes the new results replace the old rows instead of being appended
			// to them.
			oslist.clear();
			SalesOrderReports rp = new SalesOrderReports();
			rp.execute();
			}else{
				Toast.makeText(SalesOrderReport.this, "Please Select Valid Date", Toast.LENGTH_LONG).show();	
			}
			break;
		case R.id.etxt_fromdate:

			fromDatePickerDialog.show();
			break;

		case R.id.etxt_todate:
			toDatePickerDialog.show();
			break;

		default:
			break;
		}

	}

	/**
	 * Walks the parser up to END_DOCUMENT and builds one OrderAndCollData for each Data end tag
	 * from that element's attributes. Any exception, such as a missing or non-numeric Qty, Rate or
	 * Gross, stops the walk and returns the records gathered so far.
	 */
	public List<OrderAndCollData> parseXMLAndStoreIt(XmlPullParser myParser) {
		int event;
		List<OrderAndCollData> parselist = new ArrayList<OrderAndCollData>();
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
						_data = new OrderAndCollData();
						_data.Product = myParser.getAttributeValue(null,
								"Product");
						_data.Date = myParser.getAttributeValue(null, "Date");
						_data.VoucherNo = myParser.getAttributeValue(null,
								"VoucherNo");
						_data.Qty = Double.parseDouble(myParser
								.getAttributeValue(null, "Qty"));
						_data.Rate = Double.parseDouble(myParser
								.getAttributeValue(null, "Rate"));
						_data.Gross = Double.parseDouble(myParser
								.getAttributeValue(null, "Gross"));
						_data.MobileNo = myParser.getAttributeValue(null,
								"MobileNo");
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
	 * The result is null when a date fails to parse, the HTTP status is not 200 or the request
	 * throws; otherwise it is a list, which may be empty.
	 */
	class SalesOrderReports extends
			AsyncTask<String, String, List<OrderAndCollData>> {
		@Override
		public void onPreExecute() {
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
			pd = new ProgressDialog(SalesOrderReport.this);
			pd.setMessage("Loading....");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected List<OrderAndCollData> doInBackground(
				String... params) {
			String oldformat = "dd-MM-yyyy";
			String newformat = "yyyy-MM-dd";
			String from = fromDate.getText().toString();
			String to = toDate.getText().toString();
			Date d = null;
			Date d1 = null;
			// Parses the day-first field text and then reformats it year-first for the service.
			SimpleDateFormat sdf = new SimpleDateFormat(oldformat);
			try {
				d = sdf.parse(from);
				d1 = sdf.parse(to);
			} catch (ParseException e) {
				e.printStackTrace();
				// onPostExecute tells a null result as "No data found".
				return null;
			}
			// Reusing the same formatter with the new pattern writes the parsed dates out
			// year-first.
			sdf.applyPattern(newformat);
			String fromdate = sdf.format(d);
			String todate = sdf.format(d1);

			// The filter goes to the service as a single XML element whose values are in single
			// quotes.
			String inputxele = "<ReportData MenuItemId='2126' FromDate='"
					+ fromdate + "' ToDate='" + todate + "' />";

			String spname = SPName.USP_MA_SalesOrderListingReports.toString();
			String transtype = Transtype.SalesOrderReport.toString();
			StringBuilder url = new StringBuilder();

			// The host and port come from IpConstants.
			url.append("http://");
			url.append(IpConstants.IpAddress);
			url.append(":");
			url.append(IpConstants.PortNo);
			url.append("/MobileServices.svc/GetAllReportsMethod?");

			// Each value is URL-encoded because inputxele contains spaces, quotes, angle brackets
			// and equals signs.
			String parameters = "spName=" + URLEncoder.encode(spname)
					+ "&inputxele=" + URLEncoder.encode(inputxele) + "&transType="
					+ URLEncoder.encode(transtype);

			String ur = url.append(parameters).toString();

			HttpURLConnection urlConnection = null;
			List<OrderAndCollData> resultdata = null;
			try {
				URL url1 = new URL(ur);
				urlConnection = (HttpURLConnection) url1.openConnection();

				urlConnection.setRequestMethod("GET");

				// Only a 200 response is parsed; any other status leaves resultdata null.
				int code = urlConnection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					InputStream instream = urlConnection.getInputStream();
					xmlFactoryObject = XmlPullParserFactory.newInstance();
					XmlPullParser myparser = xmlFactoryObject.newPullParser();
					myparser.setFeature(
							XmlPullParser.FEATURE_PROCESS_NAMESPACES,
							false);
					// A null encoding lets the parser work out the encoding from the stream.
					myparser.setInput(instream, null);
					resultdata = parseXMLAndStoreIt(myparser);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				// Runs on both success and failure, so the connection is always released.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return resultdata;
		}

		@Override
		protected void onPostExecute(List<OrderAndCollData> result) {
			super.onPostExecute(result);
			// pd was set in onPreExecute, so the results are shown after the dialog is dismissed.
			if (pd != null) {
				pd.dismiss();

				if (result != null) {
					// Each value gets its label as a prefix, so a Qty of 2.0 shows as "Qty:2.0",
					// because doubles print with at least one decimal.
					for (OrderAndCollData colldata : result) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Product", "Product:" + colldata.Product);
						map.put("Date", "Date:" + colldata.Date);
						map.put("VoucherNo", "VoucherNo:" + colldata.VoucherNo);
						map.put("Qty", "Qty:" + colldata.Qty);
						map.put("Rate", "Rate:" + colldata.Rate);
						map.put("Gross", "Gross:" + colldata.Gross);
						map.put("MobileNo", "MobileNo:" + colldata.MobileNo);
						oslist.add(map);

						// The adapter is rebuilt and set on every pass, so after the last record
						// the list is bound to all of oslist; an empty list binds nothing and
						// shows no toast.
						list = (ListView) findViewById(R.id.listview1);

						// Getting adapter by passing xml data ArrayList
						adapter = new SimpleAdapter(SalesOrderReport.this, oslist,
								R.layout.salesorder_listview, new String[] {
										"Product", "Date", "VoucherNo", "Qty",
										"Rate", "Gross", "MobileNo" }, new int[] {
										R.id.row1, R.id.row2, R.id.row3, R.id.row4,
										R.id.row5, R.id.row6, R.id.row7 });

						list.setAdapter(adapter);
					}
				} else {
				// A null result unbinds the adapter, so rows from an earlier search disappear.
				if (list != null) {
				      list.setAdapter(null);
				    }
					Toast.makeText(SalesOrderReport.this,
							"No data found", Toast.LENGTH_LONG).show();	

				}
			}
		}
	}
}
