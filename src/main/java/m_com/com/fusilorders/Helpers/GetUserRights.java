/*
 * Runs a report query and returns the integer COUNT attribute of the last Data element in the
 * response. The four positional arguments are stored-procedure name, input XML, transaction type
 * and host:port, URL-encoded into a GET request. parseUserRights walks the response and keeps
 * overwriting one count value, so the result is 0 when the request fails, the status is not 200 or
 * no Data element appears.
 */
package m_com.com.fusilorders.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetUserRights extends AsyncTask<String, Integer, Integer> {

    public GetUserRights(){ }
    public XmlPullParserFactory xmlFactoryObject;

    @Override
    protected Integer doInBackground(String... p) {

        String spname = p[0];
        String inputxele = p[1];
        String transtype = p[2];
        String URL1 = p[3];

        String url = "http://" + URL1 + "/MobileServices.svc/GetAllReportsMethod?";
        String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele)+ "&transType=" + URLEncoder.encode(transtype);
        String ur = url + parameters;
        // 0 stands for both "no result" and a genuine zero count; callers cannot tell them apart.
        int result = 0;
        try {
            URL uri = new URL(ur);
            HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("GET");

            int statuscode = urlConnection.getResponseCode();
            if (statuscode == HttpURLConnection.HTTP_OK) {
                InputStream instream = urlConnection.getInputStream();
                xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                myparser.setInput(instream, null);
                result = parseUserRights(myparser);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in connecting or parsing setup resets the result to 0.
            result = 0;
        }
        return result;
    }

    /**
     * Acts only on closing tags; START_TAG and TEXT events pass through without effect.
     */
    public Integer parseUserRights(XmlPullParser myParser) {
        int event;
        int count = 0;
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
                            // A missing or non-numeric COUNT throws, which ends the loop. count
                            // then keeps the value from an earlier Data element, or 0.
                            count =  Integer.parseInt(myParser.getAttributeValue(null, "COUNT"));
                        }
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Later Data elements overwrite earlier ones, so counts of 3 and then 5 return 5.
        return count;
    }
}
