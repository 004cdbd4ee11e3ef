package myapplication.com.m_fusilsolutions.com.ipportlib;

/**
 * Address of the back-office service that every request goes to; IpPortGSProcess's dialog sets it.
 * Mode 1 keeps the address fixed; any other mode above 0 lets the login screen's config control
 * open that dialog.
 */
public class IpConstants {
    public static String IpAddress = "127.0.0.1";
    public static String PortNo = "50012";
    public static int Mode = 2;
}
