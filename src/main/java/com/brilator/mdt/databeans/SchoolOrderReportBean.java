/*
 * Carries one school order's report fields as plain values. getDriverPriceDisplay turns the stored
 * price text into a two-decimal string, and toString lists every field on its own line.
 */
package com.brilator.mdt.databeans;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class SchoolOrderReportBean {
	private String studentName;
	private String sfdcOrderNumber;
	private String pickupTime;
	private String pickupDate;
	private String pickupAddress;
	private String orderStatus;
	private String driverPrice;
	private String cabNumber;
	private String driverNumber;
	private String billingStatus;
	/**
	 * The setter keeps the given list itself, so later changes to that list show up here and in
	 * toString.
	 */
	private List<String> additionalStudentNames;
	/**
	 * The three dates are kept as the given Date objects, and the getters return the same
	 * instances, so changing one changes this bean.
	 */
	private Date datePaid;
	private Date dateEntered;
	private Date lastUpdated;
	
	/**
	 * "#.00" always gives two decimals and drops the leading zero below one: 0.5 becomes ".50",
	 * 12.3 becomes "12.30".
	 */
	private static final DecimalFormat priceFormat = new DecimalFormat("#.00");


	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getSfdcOrderNumber() {
		return sfdcOrderNumber;
	}

	public void setSfdcOrderNumber(String sfdcOrderNumber) {
		this.sfdcOrderNumber = sfdcOrderNumber;
	}

	public String getPickupTime() {
		return pickupTime;
	}

	public void setPickupTime(String pickupTime) {
		this.pickupTime = pickupTime;
	}

	public String getPickupDate() {
		return pickupDate;
	}

	public void setPickupDate(String pickupDate) {
		this.pickupDate = pickupDate;
	}

	public String getPickupAddress() {
		return pickupAddress;
	}

	public void setPickupAddress(String pickupAddress) {
		this.pickupAddress = pickupAddress;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getDriverPrice() {
		return driverPrice;
	}
	
	/**
	 * Returns an empty string when the price is null, blank or not a number. For example "12.5"
	 * yields "12.50", while "abc" makes parseFloat throw, leaving "".
	 */
	public String getDriverPriceDisplay(){
		String price = "";
		
		// The trim is only for the blank check; parseFloat also ignores surrounding spaces, so " 7
		// " becomes "7.00".
		if(driverPrice != null && !"".equals(driverPrice.trim())){
			try{
				price = priceFormat.format(Float.parseFloat(driverPrice));
			}catch(Exception e){
				//unparseable price is shown as empty
			}
		}
		
		return price;
	}

	public void setDriverPrice(String driverPrice) {
		this.driverPrice = driverPrice;
	}

	public String getCabNumber() {
		return cabNumber;
	}

	public void setCabNumber(String cabNumber) {
		this.cabNumber = cabNumber;
	}

	public String getDriverNumber() {
		return driverNumber;
	}

	public void setDriverNumber(String driverNumber) {
		this.driverNumber = driverNumber;
	}

	public String getBillingStatus() {
		return billingStatus;
	}

	public void setBillingStatus(String billingStatus) {
		this.billingStatus = billingStatus;
	}

	public List<String> getAdditionalStudentNames() {
		return additionalStudentNames;
	}

	public void setAdditionalStudentNames(List<String> additionalStudentNames) {
		this.additionalStudentNames = additionalStudentNames;
	}

	public Date getDatePaid() {
		return datePaid;
	}

	public void setDatePaid(Date datePaid) {
		this.datePaid = datePaid;
	}

	public Date getDateEntered() {
		return dateEntered;
	}

	public void setDateEntered(Date dateEntered) {
		this.dateEntered = dateEntered;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@Override
	public String toString() {
		// Null fields print as "null", and the dates print in Date's default toString form.
		return "studentName :" + studentName + "\n" +
			   "sfdcOrderNumber :" + sfdcOrderNumber + "\n" + 
			   "pickupTime :" + pickupTime + "\n" + 
			   "pickupDate :" + pickupDate + "\n" + 
			   "pickupAddress :" + pickupAddress + "\n" + 
			   "orderStatus :" + orderStatus + "\n" + 
			   "driverPrice :" + driverPrice + "\n" + 
			   "cabNumber:" + cabNumber + "\n" + 
			   "driverNumber :" + driverNumber + "\n" + 
			   "billingStatus :" + billingStatus + "\n" + 
			   "additionalStudentNames :" + additionalStudentNames + "\n" + 
			   "datePaid :" + datePaid + "\n" + 
			   "dateEntered :" + dateEntered + "\n" + 
			   "lastUpdated :" + lastUpdated;
	}
}
