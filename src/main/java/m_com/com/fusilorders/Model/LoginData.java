/*
 * Holds one user's login values and their branch and company details as public mutable string
 * fields, with no methods or checks.
 */
package m_com.com.fusilorders.Model;

public class LoginData {
    public String UserId="";
    /**
     * UserCodeId through CashAccountId start as text equal to their own field names, so an unset
     * one is not empty.
     */
    public String UserCodeId = "UserCodeId";
    public String BranchCodeId = "BranchCodeId";
    public String BranchId = "BranchId";
    public String Location = "Location";
    public String BinId = "BinId";
    public String BranchName = "BranchName";
    public String CashAccountId = "CashAccountId";
    public String UserRoleId="";
    public String Email="";
    public String CompanyName="";
    public String Address1="";
    public String Address2="";
}
