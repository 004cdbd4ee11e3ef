/*
 * Fetches mail-sending settings from the report service and stores them in static fields of
 * Constant instead of returning them. doInBackground takes the same four positional arguments as
 * the other report tasks: stored-procedure name, input XML, transaction type and host. On HTTP 200
 * it hands the response to parseSendMailDetails. That method copies the Email, Password, SMTPMAIL
 * and SMTPPortNo attributes of each closing Data element into Constant, so with several Data
 * elements the last one wins. The returned string is always empty, so callers learn the outcome
 * only by reading Constant after the task completes.
 */
package m_com.com.fusilorders.Helpers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import m_com.com.fusilorders.Constants.Constant;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetSendingMailDetails extends AsyncTask<String, String, String> {
    public XmlPullParserFactory xmlFactoryObject;

    public GetSendingMailDetails(){ }
    @Override
    protected String doInBackground(String... p) {

        String spname = p[0];
        String inputxele = p[1];
        String transtype = p[2];
        String URL1 = p[3];

        // The fourth argument is placed right after the scheme, so it is expected as "host:port".
        String url = "http://" + URL1 + "/MobileServices.svc/GetAllReportsMethod?";
        String parameters = "spName=" + URLEncoder.encode(spname) + "&inputxele=" + URLEncoder.encode(inputxele)+ "&transType=" + URLEncoder.encode(transtype);
        String ur = url + parameters;
        // The result is empty on every path: non-200 status, exception, or success.
        String result = "";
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
                // The side effect happens here, as Constant fields are written on the background
                // thread while the response is parsed.
                result = parseSendMailDetails(myparser);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

   public String parseSendMailDetails(XmlPullParser myParser) {
        int event;
        String count = "";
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
                            // A missing attribute yields null, which overwrites any value Constant
                            // already held.
                            Constant.EMAIL_USERNAME = myParser.getAttributeValue(null, "Email");
                            Constant.EMAIL_PASSWORD = myParser.getAttributeValue(null, "Password");
                            Constant.SMTP_MAIL = myParser.getAttributeValue(null, "SMTPMAIL");
                            Constant.SMTP_PORTNO = myParser.getAttributeValue(null, "SMTPPortNo");
                        }
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // count is never changed, so this always returns an empty string.
        return count;
    }

}
