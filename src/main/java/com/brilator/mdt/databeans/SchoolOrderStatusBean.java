/*
 * Filled through setters and never read back by a getter, so its private values can only leave the
 * object through its fields; a serializer that keys on field names would use these names as its
 * keys.
 */
package com.brilator.mdt.databeans;

import java.util.List;

/**
 * Status update of a school order leg, sent as JSON. Unset values stay null and are left out.
 */
public class SchoolOrderStatusBean {

	private String	sfdcOrderNumber;

	private String	sfdcOrderLegId;

	private String	driverNumber;

	private String	cabNumber;

	private String	status;

	private List<String>	studentNames;

	private String	lat;

	private String	lon;

	public void setSfdcOrderNumber(final String sfdcOrderNumber) {
		this.sfdcOrderNumber = sfdcOrderNumber;
	}

	public void setSfdcOrderLegId(final String sfdcOrderLegId) {
		this.sfdcOrderLegId = sfdcOrderLegId;
	}

	public void setDriverNumber(final String driverNumber) {
		this.driverNumber = driverNumber;
	}

	public void setCabNumber(final String cabNumber) {
		this.cabNumber = cabNumber;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show in this bean.
	 */
	public void setStudentNames(final List<String> studentNames) {
		this.studentNames = studentNames;
	}

	public void setLat(final String lat) {
		this.lat = lat;
	}

	public void setLon(final String lon) {
		this.lon = lon;
	}

}
