/*
 * String constants for school orders: response results, two separate sets of status labels and the
 * pickup and dropoff leg types.
 */
package com.brilator.mdt.util;

/**
 * School order constants.
 */
public interface SchoolOrderConstants {

	public String RESPONSE_SUCCESS = "Success";
	public String RESPONSE_ERROR = "Error";
	
	public String STATUS_ASSIGNED = "Assigned";
	public String STATUS_ACCEPTED = "Accepted";
	public String STATUS_LOADED = "Loaded";
	public String STATUS_COMPLETED = "Completed";
	public String STATUS_CANCELED = "Canceled";
	public String STATUS_NOLOAD = "No Load";
	public String STATUS_UNKNOWN = "Unknown";
	
	/**
	 * A second status set whose strings differ from the first, such as "Complete" against
	 * "Completed", so values from the two sets do not compare equal.
	 */
	public String STATUS_OPEN = "Open";
	public String STATUS_CANCEL = "Cancel";
	public String STATUS_ONSITE = "On Site";
	public String STATUS_IN_PROGRESS = "In Progress";
	public String STATUS_COMPLETE = "Complete";
	
	public String LEG_TYPE_PICKUP = "PICKUP";
	public String LEG_TYPE_DROPOFF = "DROPOFF";
}
