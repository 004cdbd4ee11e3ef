/*
 * Sends one mail with a plain-text body and a PDF attachment on a background thread. The SMTP
 * host, port and login are read from Constant's static fields when the task runs, so they must
 * already be set before execute. LoginTest shows that they are filled during login.
 */
package m_com.com.fusilorders.Helpers;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import m_com.com.fusilorders.Constants.Constant;

/**
 * Mails the receipt PDF that PDFGenerationMechanism wrote for a voucher, through the SMTP settings
 * in Constant. Parameters: to, from, subject, voucher number (the PDF's name), body. Returns
 * "success" once the SMTP server took the mail.
 */
public class RetreiveFeedTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... p) {
        Properties props = new Properties();
        props.put("mail.smtp.host", Constant.SMTP_MAIL);
        props.put("mail.smtp.port", Constant.SMTP_PORTNO);
        props.put("mail.smtp.auth", "true");
        // The authenticator supplies Constant's user name and password whenever the server asks,
        // because mail.smtp.auth is on.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(Constant.EMAIL_USERNAME, Constant.EMAIL_PASSWORD);
            }
        });
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(p[1]));
            // The to parameter may hold several comma-separated addresses, because
            // InternetAddress.parse splits them.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(p[0]));
            message.setSubject(p[2]);
            MimeBodyPart body = new MimeBodyPart();
            body.setText(p[4]);
            MimeBodyPart pdf = new MimeBodyPart();
            // The attachment path comes from the voucher number: voucher RC1 reads
            // FUSILAPPS/SO/RC1.pdf under external storage. A missing file makes attachFile throw,
            // so nothing is sent and the empty string is returned.
            pdf.attachFile(new File(Environment.getExternalStorageDirectory() + "/FUSILAPPS/SO/" + p[3] + ".pdf"));
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(body);
            multipart.addBodyPart(pdf);
            message.setContent(multipart);
            Transport.send(message);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            // Callers can tell a failure only by this empty string in place of success.
            return "";
        }
    }
}
