package m_com.com.fusilorders.Constants;

/**
 * Mutable static settings shared across the app; the mail fields start empty.
 */
public class Constant {
	public static String SMTP_MAIL="";
	public static String SMTP_PORTNO="";
	public static String EMAIL_USERNAME="";
	public static String EMAIL_PASSWORD="";
	public static String URL="192.168.1.211:50012";
	// Host of the SMS gateway that both SendSMS call.
	public static String SMS_HOST="203.0.113.10";
}
