/*
 * Builds a voucher's ledger postings as an XML string of paired LedgerData entries. A
 * VoucherHelper is created for each voucher with its transaction id, pending id and menu item id.
 * GetLedgerXelementData then walks the product rows and emits entries for each gross amount and
 * any positive VAT, ST and EdCess amounts, plus an optional round-off entry at the end. Every
 * entry comes from GetLedgerCommonXElementData, which writes the posting twice with the accounts
 * swapped and debit and credit swapped, so each amount appears on both sides.
 */
package m_com.com.fusilorders.Helpers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import m_com.com.fusilorders.Model.ProductsData;

public class VoucherHelper {
    String _transId = "";
    String _pendingId = "";
    int _menuItemId = 0;
    SimpleDateFormat dtFyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    SimpleDateFormat dtFHHmmss = new SimpleDateFormat("HH:mm:ss", Locale.US);
    String defaultDate="1800-01-01";
    // Locale-independent so the formatted value can be parsed back as a double
    private DecimalFormat dForm = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    Date currenDate;

    /**
     * The transaction and menu item ids given here are stamped into every entry this instance
     * produces.
     */
    public VoucherHelper(String transId, String pendingId, int menuItemId) {
        this._transId = transId;
        this._pendingId = pendingId;
        this._menuItemId = menuItemId;
        currenDate = new Date();
    }

    public String GetLedgerXelementData(List<ProductsData> bodyList, String hDate, String branchid, String accountid, String contraAccId, ProductsData summaryData) {
        String xele = "<Ledger>";
        int i = 0;
        for (ProductsData data : bodyList) {
            // RNo numbers rows from 1 in list order. Tax entries share their row's number, and
            // round-off uses 0.
            i++;
            // Gross is passed as debit with zero credit, so the primary account is debited and the
            // contra account credited.
            String assValXeleData = GetLedgerCommonXElementData(hDate, branchid, accountid, contraAccId, data.Gross, 0.0, i);
            xele += assValXeleData;
            // Zero or negative tax amounts add no entry.
            if(data.VAT > 0) {
                String vatXeleData = GetLedgerCommonXElementData(hDate, branchid, accountid, contraAccId, data.VAT, 0.0, i);
                xele += vatXeleData;
            }
            if(data.ST > 0){
                String stXeleData = GetLedgerCommonXElementData(hDate, branchid, accountid, contraAccId, data.ST, 0.0, i);
                xele += stXeleData;
            }
            if(data.EdCess > 0) {
                String cessXeleData = GetLedgerCommonXElementData(hDate, branchid, accountid, contraAccId, data.EdCess, 0.0, i);
                xele += cessXeleData;
            }
        }
        // A round-off of exactly zero adds nothing.
        if (summaryData.RoundOff != 0) {
            if (summaryData.RoundOff > 0) {
                // Rounded to two decimals by formatting and parsing back, so 0.456 becomes 0.46
                // and is debited.
                double roundoff =Double.parseDouble(dForm.format(summaryData.RoundOff));
                String roundOffXeleData = GetLedgerCommonXElementData(hDate, branchid, accountid, contraAccId, roundoff, 0.0, 0);
                xele += roundOffXeleData;
            }
            else {
                // A negative round-off is rounded and then negated into a credit, so -0.234
                // becomes 0.23 credited to the primary account.
                double roundoff = -Double.parseDouble(dForm.format(summaryData.RoundOff));
                String roundOffXeleData = GetLedgerCommonXElementData(hDate, branchid, accountid, contraAccId, 0.0, roundoff, 0);
                xele += roundOffXeleData;
            }
        }
        xele += "</Ledger>";
        return xele;
    }

    private String GetLedgerCommonXElementData(String date,String branchId, String accId, String contraAccId, double debit,double credit, int rno) {

        // Doubles are inserted with Double.toString, so 100 appears as '100.0'. The
        // currency-converted columns repeat the same debit and credit.
        String xele = "<LedgerData TransId='" + _transId + "' MenuItemId='" + _menuItemId + "' RNo='"+rno+"' Date='" + date + "' BranchId='" + branchId + "' AccountId='" + accId + "' ContraAccountId='" + contraAccId + "' Debit='" + debit + "' Credit='" + credit + "' Narration='' TabId='0' DebitInCC='" + debit + "' CreditInCC='" + credit + "' />";
        // Mirror of the entry above: AccountId and ContraAccountId are swapped and Debit and
        // Credit are swapped, so 100 debited to the account is also credited from the contra
        // account.
        String xele1 = "<LedgerData TransId='" + _transId + "' MenuItemId='" + _menuItemId + "' RNo='"+rno+"' Date='" + date + "' BranchId='" + branchId + "' AccountId='" + contraAccId + "' ContraAccountId='" + accId + "' Debit='" + credit + "' Credit='" + debit + "' Narration='' TabId='0' DebitInCC='" + credit + "' CreditInCC='" + debit + "' />";
        xele +=xele1;

        return xele;
    }
}
