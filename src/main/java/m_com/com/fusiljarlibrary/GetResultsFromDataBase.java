/*
 * Runs one GET against the back-office report endpoint on a background thread and returns an XML
 * pull parser over the full reply. The four string parameters are, in order, the stored-procedure
 * name, the XML input, the transaction type and the host with its port. The first three are
 * URL-encoded into the query, and the fourth goes into the URL as it is. Callers such as
 * CollectionReportMenu call execute(...).get(), so they wait for the parser and then walk it
 * themselves.
 */
package m_com.com.fusiljarlibrary;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Asks the service's GetAllReportsMethod with spName, inputxele, transType and "ip:port". The whole
 * answer is read here, off the UI thread, and comes back as a parser at its start; null when the
 * service does not answer 200.
 */
public class GetResultsFromDataBase extends AsyncTask<String, Integer, XmlPullParser> {

    @Override
    protected XmlPullParser doInBackground(String... p) {
        String url = "http://" + p[3] + "/MobileServices.svc/GetAllReportsMethod?";
        String parameters = "spName=" + URLEncoder.encode(p[0]) + "&inputxele=" + URLEncoder.encode(p[1])
                + "&transType=" + URLEncoder.encode(p[2]);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url + parameters).openConnection();
            urlConnection.setRequestMethod("GET");
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The body is read in full into a string before finally closes the connection, so
                // the returned parser never depends on the network stream.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                XmlPullParser myparser = XmlPullParserFactory.newInstance().newPullParser();
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                myparser.setInput(new StringReader(text.toString()));
                return myparser;
            }
        } catch (Exception e) {
            // Any failure here, such as a bad host, a timeout or a parser setup error, falls
            // through to the null return, the same result as a non-200 status.
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
