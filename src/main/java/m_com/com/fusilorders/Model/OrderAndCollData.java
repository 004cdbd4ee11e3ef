/*
 * A mutable record of a date, product, mobile number, amounts and voucher number.
 */
package m_com.com.fusilorders.Model;

public class OrderAndCollData {
    public String Date = "Date";
    public String Product = "Product";
    public String MobileNo;
    /**
     * Boxed Double fields start null.
     */
    public Double Qty;
    public Double Rate;
    public Double Cash;
    public Double Gross;
    public String VoucherNo;
}
