/*
 * Holds one report row: Debit and Credit amounts as doubles, with Balance, dates and descriptive
 * values as strings.
 */
package m_com.com.fusilorders.Model;

public class ReportData {
    public String Date = "";
    public String VSNo = "";
    public double Debit = 0;
    public double Credit = 0;
    /**
     * Balance and BalanceInCC are text, so they must be parsed before any arithmetic.
     */
    public String Balance = "";
    public String Branch = "";
    public String ContraAccount = "";
    public double ExchangeRate = 0;
    public String RefBillNo = "";
    public String RefBillDate = "";
    public String Remarks = "";
    public String Narration = "";
    public String User = "";
    public String MenuItemName = "";
    public String Time = "";
    public String Currency = "";
    public double DebitInCC = 0;
    public double CreditInCC = 0;
    public String BalanceInCC = "";
    /**
     * RNo has no initializer, so it defaults to 0.
     */
    public int RNo;
}
