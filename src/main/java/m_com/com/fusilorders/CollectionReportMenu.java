/*
 * Asks the back-office service for collection receipts between two chosen dates and lists them.
 * Both date fields start at today and are filled through date pickers in dd-MM-yyyy. Pressing
 * summary or details turns the dates into yyyy-MM-dd inside a ReportData element and sends it,
 * with the chosen transaction type, through GetResultsFromDataBase. Each Data element of the reply
 * is parsed into an OrderAndCollData, and the rows are bound to the list through a SimpleAdapter.
 * Details shows four fields per row; summary shows only date and cash.
 */
package m_com.com.fusilorders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import m_com.com.fusiljarlibrary.GetResultsFromDataBase;
import m_com.com.fusilorders.Constants.SPName;
import m_com.com.fusilorders.Constants.Transtype;
import m_com.com.fusilorders.Model.OrderAndCollData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.xmlpull.v1.XmlPullParser;

/**
 * Collection report between two dates, as a summary (the cash of each day) or in details (one row
 * per receipt).
 */
public class CollectionReportMenu extends Activity implements View.OnClickListener {
	ListView list;
	EditText fromDate, toDate;
	Button summary, details;
	DatePickerDialog fromDatePickerDialog, toDatePickerDialog;
	/**
	 * Display and parse pattern of both date fields; ReportProcess parses the fields with it, so
	 * they must hold this pattern.
	 */
	SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
	/**
	 * Backing rows of the list's adapter; each report clears it first, so a new press replaces the
	 * rows instead of appending to them.
	 */
	ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collectionreport_menu);
		fromDate = (EditText) findViewById(R.id.etxt_fromdate);
		toDate = (EditText) findViewById(R.id.etxt_todate);
		summary = (Button) findViewById(R.id.btnsummary);
		details = (Button) findViewById(R.id.btndetails);
		list = (ListView) findViewById(R.id.listview1);
		Calendar today = Calendar.getInstance();
		fromDate.setText(dateFormatter.format(today.getTime()));
		toDate.setText(dateFormatter.format(today.getTime()));
		fromDatePickerDialog = DatePickerCalling(fromDate, today);
		toDatePickerDialog = DatePickerCalling(toDate, today);
		fromDate.setOnClickListener(this);
		toDate.setOnClickListener(this);
		summary.setOnClickListener(this);
		details.setOnClickListener(this);
	}

	/**
	 * Builds a picker that opens at today's date and writes the chosen date back into the given
	 * field in dateFormatter's pattern; onCreate makes one picker per field.
	 */
	private DatePickerDialog DatePickerCalling(final EditText field, Calendar today) {
		return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				field.setText(dateFormatter.format(newDate.getTime()));
			}
		}, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onClick(View v) {
		if (v == fromDate) {
			fromDatePickerDialog.show();
		} else if (v == toDate) {
			toDatePickerDialog.show();
		} else if (fromDate.getText().length() != 0 && toDate.getText().length() != 0) {
			ReportProcess(v == details ? Transtype.CollectionOrderDetailsReport : Transtype.CollectionOrderSummaryReport);
		} else {
			Toast.makeText(this, "Please Select Valid Date", Toast.LENGTH_LONG).show();
		}
	}

	public void ReportProcess(Transtype transtype) {
		oslist.clear();
		List<OrderAndCollData> result = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			// Each field is reparsed from dd-MM-yyyy and reformatted as yyyy-MM-dd; a field that
			// does not parse throws ParseException, which is caught below and leaves result null.
			String inputxele = "<ReportData MenuItemId='2004' FromDate='" + sdf.format(dateFormatter.parse(fromDate.getText().toString()))
					+ "' ToDate='" + sdf.format(dateFormatter.parse(toDate.getText().toString())) + "' />";
			// get() blocks until the background task finishes, so the parser is ready when it
			// returns; a null parser, from a non-200 reply or a failed request, leaves result
			// null.
			XmlPullParser myparser = new GetResultsFromDataBase().execute(SPName.USP_MA_SalesOrderListingReports.toString(), inputxele,
					transtype.toString(), IpConstants.IpAddress + ":" + IpConstants.PortNo).get();
			if (myparser != null) {
				result = parseXMLAndStoreIt(myparser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a missing reply or an exception leaves result null here; a reply with no Data
		// elements gives an empty list, which still sets an adapter with no rows and shows no
		// toast.
		if (result == null) {
			list.setAdapter(null);
			Toast.makeText(this, "No data found", Toast.LENGTH_LONG).show();
			return;
		}
		boolean detail = transtype == Transtype.CollectionOrderDetailsReport;
		for (OrderAndCollData colldata : result) {
			HashMap<String, String> map = new HashMap<String, String>();
			// Each value is stored with its label prefix, so the list shows text such as
			// Cash:100.0, the double's toString.
			map.put("Date", "Date:" + colldata.Date);
			map.put("VoucherNo", "VoucherNo:" + colldata.VoucherNo);
			map.put("Cash", "Cash:" + colldata.Cash);
			map.put("MobileNo", "MobileNo:" + colldata.MobileNo);
			oslist.add(map);
		}
		// Every map holds all four keys, but summary binds only Date and Cash, to the first two
		// row views.
		String[] keys = detail ? new String[]{"Date", "VoucherNo", "Cash", "MobileNo"} : new String[]{"Date", "Cash"};
		list.setAdapter(new SimpleAdapter(this, oslist, R.layout.collectionreport_listview, keys,
				detail ? new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4} : new int[]{R.id.row1, R.id.row2}));
	}

	public List<OrderAndCollData> parseXMLAndStoreIt(XmlPullParser myParser) {
		List<OrderAndCollData> parselist = new ArrayList<OrderAndCollData>();
		try {
			// A record is built at each closing Data tag. A missing string attribute gives null,
			// and a missing Cash makes parseDouble throw.
			for (int event = myParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = myParser.next()) {
				if (event == XmlPullParser.END_TAG && myParser.getName().equals("Data")) {
					OrderAndCollData data = new OrderAndCollData();
					data.Date = myParser.getAttributeValue(null, "Date");
					data.VoucherNo = myParser.getAttributeValue(null, "VoucherNo");
					data.Cash = Double.parseDouble(myParser.getAttributeValue(null, "Cash"));
					data.MobileNo = myParser.getAttributeValue(null, "MobileNo");
					parselist.add(data);
				}
			}
		} catch (Exception e) {
			// An exception stops the walk, but the records already added are still returned.
			e.printStackTrace();
		}
		return parselist;
	}
}
