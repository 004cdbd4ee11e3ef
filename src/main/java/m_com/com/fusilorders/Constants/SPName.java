/*
 * Procedure names; SalesOrderReport sends one's name as the spName request parameter.
 */
package m_com.com.fusilorders.Constants;

public enum SPName {

	USP_MA_Helper,
	USP_MA_SalesOrderListingReports,
	USP_MA_LedgerReports
}
