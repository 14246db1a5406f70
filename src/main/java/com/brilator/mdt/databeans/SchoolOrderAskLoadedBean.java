/*
 * Holds an order number, a leg id and a list of student strings. The setter keeps the caller's
 * list reference and the getter returns it, so changes made through either are shared.
 */
package com.brilator.mdt.databeans;

import java.util.List;

public class SchoolOrderAskLoadedBean {
	
	private String sfdcOrderNumber;
	
	private String sfdcLegId;
	
	private List<String> students; 
	
	
	public String getSfdcOrderNumber() {
		return sfdcOrderNumber;
	}

	public void setSfdcOrderNumber(final String orderNumber) {
		this.sfdcOrderNumber = orderNumber;
	}

	public String getSfdcLegId() {
		return sfdcLegId;
	}

	public void setSfdcLegId(final String sfdcLegId) {
		this.sfdcLegId = sfdcLegId;
	}

	public List<String> getStudents() {
		return students;
	}

	public void setStudents(final List<String> students) {
		this.students = students;
	}

}
