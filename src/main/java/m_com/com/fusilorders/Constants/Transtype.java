/*
 * Request kinds whose names are sent as the transType request parameter.
 */
package m_com.com.fusilorders.Constants;

public enum Transtype {

	GetMobileLoginData,
	GetPartyList, 
	GetAccountBalanceData, 
	SalesOrdersSave,
	SalesOrdersUpdate, 
	GetMaxTransId,
	GetMaxPendingId,
	GetMaxVN, 
	SaveCollectionData,
	/**
	 * Sent with USP_MA_SalesOrderListingReports by the sales order report screen.
	 */
	SalesOrderReport,
	CollectionOrderSummaryReport,
	CollectionOrderDetailsReport,
	GetEditedVoucherData,
	GetLedgerData,
	GetUserRightsData,
	GetSendingMailData,
	GetRegInfoData
}
