/*
 * Fetches ledger report rows from the report service and turns them into ReportData objects.
 * Unlike the sibling tasks, host and port come from IpConstants rather than an argument, so only
 * three arguments are used: stored-procedure name, input XML and transaction type. On HTTP 200 the
 * response goes to parseLedgerData, which builds one ReportData for each closing Data element and
 * copies only the attributes that are present. The returned list is never null. It is empty on a
 * failed request, a non-200 status or an early exception, and partial if parsing stops midway.
 */
package m_com.com.fusilorders.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import m_com.com.fusilorders.Model.ReportData;

import myapplication.com.m_fusilsolutions.com.ipportlib.IpConstants;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetLedgerReportDataList extends AsyncTask<String, Integer, List<ReportData>> {
    /**
     * Public, and replaced by a new factory on every run.
     */
    public XmlPullParserFactory xmlFactoryObject;

    public GetLedgerReportDataList(){ }

    @Override
    protected List<ReportData> doInBackground(String... p) {

        // IpConstants is read when the task runs, so changing it before execute affects the next
        // request.
        String URL1 = "http://" + IpConstants.IpAddress + ":" + IpConstants.PortNo + "/MobileServices.svc/GetAllReportsMethod?";
        // p must hold at least three strings. Each is URL-encoded so XML characters survive in the
        // query string.
        String parameters = "spName=" + URLEncoder.encode(p[0]) + "&inputxele=" + URLEncoder.encode(p[1])+ "&transType=" + URLEncoder.encode(p[2]);
        String ur = URL1 + parameters;
        // Starts as an empty list rather than null, so callers can iterate the result without a
        // null check.
        List<ReportData> resultdata = new ArrayList<>();
        try {
            URL uri = new URL(ur);
            HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("GET");

            int statuscode = urlConnection.getResponseCode();
            // Only status 200 is parsed; any other status falls through and returns the empty
            // list.
            if (statuscode == HttpURLConnection.HTTP_OK) {

                InputStream instream = urlConnection.getInputStream();

                xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                myparser.setInput(instream, null);
                // Replaces the empty list with the parsed one, which is also non-null even if
                // parsing throws.
                resultdata = parseLedgerData(myparser);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultdata;
    }

    /**
     * Walks events until END_DOCUMENT and acts only on closing tags; START_TAG and TEXT events are
     * passed over.
     */
    public List<ReportData> parseLedgerData(XmlPullParser myParser) {
        int event;
        List<ReportData> parseList = new ArrayList<ReportData>();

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
                        // Each closing Data element gives one row. Fields whose attributes are
                        // absent keep whatever default ReportData gives them.
                        if (name.equals("Data")) {
                            ReportData parsedata = new ReportData();

                            // Every attribute is checked for null before it is stored, so a row
                            // may carry only some fields. For example, a row with only Date and
                            // Debit gets just those two set.
                            if (myParser.getAttributeValue("", "Date") != null) {
                                parsedata.Date = myParser.getAttributeValue("","Date");
                            }
                            if (myParser.getAttributeValue("", "VoucherNo") != null) {
                                parsedata.VSNo = myParser.getAttributeValue("","VoucherNo");
                            }
                            if (myParser.getAttributeValue("", "Branch") != null) {
                                parsedata.Branch = myParser.getAttributeValue("","Branch");
                            }
                            if (myParser.getAttributeValue("", "ContraAccount") != null) {
                                parsedata.ContraAccount = myParser.getAttributeValue(null, "ContraAccount");
                            }
                            if (myParser.getAttributeValue("", "RefBillNo") != null) {
                                parsedata.RefBillNo = myParser.getAttributeValue(null, "RefBillNo");
                            }
                            if (myParser.getAttributeValue("", "MenuItemName") != null) {
                                parsedata.MenuItemName = myParser.getAttributeValue(null, "MenuItemName");
                            }
                            if (myParser.getAttributeValue("", "Currency") != null) {
                                parsedata.Currency = myParser.getAttributeValue(null, "Currency");
                            }
                            // A Credit value that is present but not a number throws
                            // NumberFormatException. This ends parsing and returns only the rows
                            // added before this one.
                            if (myParser.getAttributeValue("", "Credit") != null) {
                                parsedata.Credit = Double.parseDouble(myParser.getAttributeValue(null, "Credit"));
                            }
                            if (myParser.getAttributeValue("", "Debit") != null) {
                                parsedata.Debit = Double.parseDouble(myParser.getAttributeValue(null, "Debit"));
                            }
                            if (myParser.getAttributeValue("", "CreditInCC") != null) {
                                parsedata.CreditInCC = Double.parseDouble(myParser.getAttributeValue(null, "CreditInCC"));
                            }
                            if (myParser.getAttributeValue("", "DebitInCC") != null) {
                                parsedata.DebitInCC = Double.parseDouble(myParser.getAttributeValue(null, "DebitInCC"));
                            }
                            // The row is added even when none of the listed attributes were
                            // present.
                            parseList.add(parsedata);
                        }
                        break;
                }
                // Exceptions from next() also end the loop with the rows collected so far.
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parseList;
    }

}
