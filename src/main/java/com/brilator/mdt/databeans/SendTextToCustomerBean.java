package com.brilator.mdt.databeans;

/**
 * One text message request tied to an order, a cab and a leg. No field is checked.
 */
public class SendTextToCustomerBean
{
	private String sfdcOrderNumber;
	private String cabNumber;
	private String	sfdcOrderLegId;
	private String contents;
	private int minToWait;
	private String status;
	/**
	 * @return the sfdcOrderNumber
	 */
	public String getSfdcOrderNumber()
	{
		return sfdcOrderNumber;
	}
	/**
	 * @param orderNumber the sfdcOrderNumber to set
	 */
	public void setSfdcOrderNumber(String orderNumber)
	{
		// The parameter name differs from the field, but this still sets sfdcOrderNumber.
		sfdcOrderNumber = orderNumber;
	}
	/**
	 * @return the cabNumber
	 */
	public String getCabNumber()
	{
		return cabNumber;
	}
	/**
	 * @param cabNumber the cabNumber to set
	 */
	public void setCabNumber(String cabNumber)
	{
		this.cabNumber = cabNumber;
	}
	/**
	 * @return the sfdcOrderLegId
	 */
	public String getSfdcOrderLegId()
	{
		return sfdcOrderLegId;
	}
	/**
	 * @param sfdcOrderLegId the sfdcOrderLegId to set
	 */
	public void setSfdcOrderLegId(String sfdcOrderLegId)
	{
		this.sfdcOrderLegId = sfdcOrderLegId;
	}
	/**
	 * @return the contents
	 */
	public String getContents()
	{
		return contents;
	}
	/**
	 * @param contents the contents to set
	 */
	public void setContents(String contents)
	{
		this.contents = contents;
	}
	/**
	 * @return the minToWait
	 */
	public int getMinToWait()
	{
		return minToWait;
	}
	/**
	 * @param minToWait the minToWait to set
	 */
	public void setMinToWait(int minToWait)
	{
		this.minToWait = minToWait;
	}
	/**
	 * @return the status
	 */
	public String getStatus()
	{
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(String status)
	{
		this.status = status;
	}
}
