/*
 * Fetches the line items of a saved transaction from a report web service and turns them into
 * ProductsData objects, off the main thread. doInBackground builds a GET URL from four positional
 * string arguments: stored-procedure name, input XML, transaction type and host. On HTTP 200 it
 * hands the response stream to a pull parser, which parseBillData walks. Each closing EditData
 * element yields one object built from its attributes, and other elements are skipped. The result
 * is null when the request fails or the status is not 200, but an empty or partial list when
 * parsing itself fails.
 */
package m_com.com.fusilorders.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import m_com.com.fusilorders.Model.ProductsData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetEditedDataForUpdate extends AsyncTask<String, Integer, List<ProductsData>> {

    /**
     * Reassigned for each parsed row, so after parsing it still points at the last row built.
     */
    ProductsData _data;
    XmlPullParser myparser;
    XmlPullParserFactory xmlFactoryObject;
    public GetEditedDataForUpdate(){ }

    @Override
    protected List<ProductsData> doInBackground(String... p) {

        // Precondition: p holds at least four strings. These reads sit outside the try, so a
        // shorter array throws out of doInBackground.
        String spname = p[0];
        String inputxele = p[1];
        String transtype = p[2];
        String URL1 = p[3];

        // The fourth argument supplies host and port as "host:port", which is placed directly
        // after the scheme.
        String url = "http://" + URL1 + "/MobileServices.svc/GetAllReportsMethod?";
        // Each value is URL-encoded with the platform default charset, so '<', '&' and '=' in the
        // input XML cannot break the query string.
        String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele)+ "&transType=" + URLEncoder.encode(transtype);
        String ur = url + parameters;
        // Stays null unless the status is 200 and parsing runs, so callers must handle a null
        // result.
        List<ProductsData> resultdata = null ;
        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(ur);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("GET");

            // getResponseCode sends the request, and any status other than 200 skips parsing.
            int statuscode = urlConnection.getResponseCode();
            if (statuscode == HttpURLConnection.HTTP_OK) {
                InputStream instream = urlConnection.getInputStream();
                xmlFactoryObject = XmlPullParserFactory.newInstance();
                myparser = xmlFactoryObject.newPullParser();
                // With namespaces off, attributes are looked up by their plain name with a null
                // namespace.
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the charset from the XML declaration or the
                // stream.
                myparser.setInput(instream, null);
                resultdata = parseBillData(myparser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, after parsing has already consumed the stream.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return resultdata;
    }

    /**
     * Rows are collected in document order; getName is read before the switch because it only has
     * a value on tag events.
     */
    public List<ProductsData> parseBillData(XmlPullParser myParser) {
        int event;
        List<ProductsData> parselist = new ArrayList<>();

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
                        // A row is built when an EditData element closes. A missing or malformed
                        // numeric attribute throws, which ends the whole loop but keeps the rows
                        // already added.
                        if (name.equals("EditData")) {
                            _data = new ProductsData();
                            _data.MstId = myParser.getAttributeValue(null, "ProductId");
                            _data.TransId = Long.parseLong(myParser.getAttributeValue(null, "TransId"));
                            _data.ProductName = myParser.getAttributeValue(null,"ProductName");
                            _data.Qty = Integer.parseInt(myParser.getAttributeValue(null,"Qty"));
                            _data.Rate = Double.parseDouble(myParser.getAttributeValue(null, "Rate"));
                            _data.Gross = Double.parseDouble(myParser.getAttributeValue(null,"Gross"));
                            _data.Unit = Long.parseLong(myParser.getAttributeValue(null, "UnitId"));
                            _data.VS = myParser.getAttributeValue(null, "VS");
                            _data.VN = myParser.getAttributeValue(null, "VN");
                            _data.TypeId = myParser.getAttributeValue(null, "TypeId");

                            // Each add stores a freshly created object, so list entries stay
                            // distinct even though one field is reused.
                            parselist.add(_data);
                        }
                        break;
                }
                // Advances to the next event; any exception drops out of the loop and returns what
                // was gathered so far.
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parselist;
    }
}
