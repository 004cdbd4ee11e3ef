/*
 * A mutable record mixing item, order and customer values, with no methods.
 */
package m_com.com.fusilorders.Model;

public class SaleOrderData {
    /**
     * Name, TypeId, Code, Description, GroupId, TransId and PendingId start equal to their field
     * names, not empty.
     */
    public String Name = "Name";
    /**
     * MstId is a long here but a String in ProductsData, so copying between them needs conversion.
     */
    public long MstId = 0;
    public String TypeId = "TypeId";
    public String Code = "Code";
    public String Description = "Description";
    public String GroupId = "GroupId";
    public String TransId = "TransId";
    public String PendingId = "PendingId";
    public int Id = 0;
    public int Qty = 0;

    public String Amount = "";
    public String VSNo = "";
    public String Email = "";
    /**
     * BalanceQty is a double while Qty is an int.
     */
    public double BalanceQty = 0;

    public String MobileNo = "";
    public String Date = "";
    public String Remarks = "";
    /**
     * PriceListId and Inactive have no initializer, so they default to 0.
     */
    public long PriceListId;

    public String Address1 = "";
    public String Address2 = "";
    public String CompanyName = "";
    public int Inactive;
}
