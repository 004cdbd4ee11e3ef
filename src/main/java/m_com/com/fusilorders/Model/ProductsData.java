/*
 * A serializable record of one product line: name, quantity, rate, gross, unit and many tax and
 * total amounts. All fields are public and mutable. The getters return stored values as they are,
 * so nothing here derives Gross from Qty and Rate.
 */
package m_com.com.fusilorders.Model;

import java.io.Serializable;

/**
 * Every field is a String or a primitive, so Java serialization handles instances without extra
 * work.
 */
public class ProductsData implements Serializable {
    public String ProductName = "ProductName";
    public String MstId;
    public long TransId = 0;
    /**
     * Qty is an int, so it holds no fractions, unlike the Double quantity in OrderAndCollData.
     */
    public int Qty = 0;
    public double Rate = 0;
    public double Gross = 0;
    public long Unit = 0;
    public String TypeId="";
    public String VS="";
    public String VN="";
    public double BillValue;
    public double AssVal;
    public double Disc;
    public double DiscRate;
    public double VAT;
    public double VATRate;
    public double ST;
    public double STRate;
    public double EdCess;
    public double GMD;
    public double RoundOff;
    public double Net;
    public String getProductName() {
        return ProductName;
    }
    public String getMstId() {
        return MstId;
    }
    public int getQty() {
        return Qty;
    }
    public double getRate() {
        return Rate;
    }
    public double getGross() {
        return Gross;
    }
    public long getUnit() {
        return Unit;
    }
}
