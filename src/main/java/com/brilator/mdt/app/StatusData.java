package com.brilator.mdt.app;

import java.util.Date;

/**
 * UI Data
 */
public class StatusData {
	
	
	// flags
	private boolean orderMatched = false;
	private boolean acceptOrder = false;
	private boolean onSite = false;
	private boolean orderLoaded = false;
	private boolean cabPosted = false;
	private boolean cabPostedFromExpandedZone = false;
	private boolean cabTenSix = false;
	private boolean tenEight = false;
	/**
	 * Starts logged out. Setters that raise an order, post or status flag switch this off.
	 */
	private boolean logOut = true;
	
	private Date loadTime = null;
	
	private String post = "---";
	private String postPos = "---";
	private String zone = "---";
	private String destZone = null;
	
	private int gpsStatus = 3;
	private boolean isGPSEnabled = false;

	public StatusData() {
	}

	/**
	 * @param orderMatched the orderMatched to set
	 */
	public void setOrderMatched(boolean orderMatched) {
		this.orderMatched = orderMatched;
		if (orderMatched) {
			setLogOut(false);
		}
	}

	/**
	 * @return the acceptOrder
	 */
	public boolean isAcceptOrder() {
		return acceptOrder;
	}

	/**
	 * @param acceptOrder the acceptOrder to set
	 */
	public void setAcceptOrder(boolean acceptOrder) {
		this.acceptOrder = acceptOrder;
		// Accepting an order ends the matched state.
		if (acceptOrder) {
			this.setLogOut(false);
			this.setOrderMatched(false);
		}
	}

	/**
	 * @return the cabPosted
	 */
	public boolean isCabPosted() {
		return cabPosted;
	}

	/**
	 * @param cabPosted the cabPosted to set
	 */
	public void setCabPosted(boolean cabPosted) {
		this.cabPosted = cabPosted;		
		if (cabPosted) {
			this.setLogOut(false);
		} else {
			setCabPostedFromExpandedZone(false);
		}
		
	}

	/**
	 * @return the cabPostedFromExpandedZone
	 */
	public boolean isCabPostedFromExpandedZone() {
		return cabPostedFromExpandedZone;
	}

	/**
	 * @param cabPostedFromExpandedZone the cabPostedFromExpandedZone to set
	 */
	public void setCabPostedFromExpandedZone(boolean cabPostedFromExpandedZone) {
		this.cabPostedFromExpandedZone = cabPostedFromExpandedZone;
	}

	/**
	 * @return the orderLoaded
	 */
	public boolean isOrderLoaded() {
		return orderLoaded;
	}

	/**
	 * @param loadOrder the orderLoaded to set
	 */
	public void setOrderLoaded(boolean loadOrder) {
		this.orderLoaded = loadOrder;
		// Loading clears onSite but leaves acceptOrder and orderMatched untouched.
		if (loadOrder) {
			this.setLogOut(false);
			this.setOnSite(false);
		}
	}

	/**
	 * @return the logOut
	 */
	public boolean isLogOut() {
		return logOut;
	}

	/**
	 * @param logOut the logOut to set
	 */
	public void setLogOut(boolean logOut) {
		// Logging out clears every order flag and the load time through setNoOrder. It leaves
		// cabPosted, cabTenSix, tenEight and the zones as they are. Other setters only ever call
		// setLogOut(false), which keeps this from recursing.
		this.logOut = logOut;
		if (logOut) {
			this.setNoOrder();
		}
	}

	/**
	 * @return the onSite
	 */
	public boolean isOnSite() {
		return onSite;
	}

	/**
	 * @param onSite the onSite to set
	 */
	public void setOnSite(boolean onSite) {
		this.onSite = onSite;
		// Arriving on site ends the accepted and matched states.
		if (onSite) {
			setLogOut(false);
			setAcceptOrder(false);
			setOrderMatched(false);
		}
	}

	/**
	 * @return the cabTenSix
	 */
	public boolean isCabTenSix() {
		return cabTenSix;
	}

	/**
	 * @param cabTenSix the cabTenSix to set
	 */
	public void setCabTenSix(boolean cabTenSix) {
		this.cabTenSix = cabTenSix;
		if (cabTenSix) {
			setLogOut(false);
		}
	}

	/**
	 * @return the loadTime
	 */
	public Date getLoadTime() {
		return loadTime;
	}

	/**
	 * @param loadTime the loadTime to set
	 */
	public void setLoadTime(Date loadTime) {
		this.loadTime = loadTime;
	}

	/**
	 * @return the post
	 */
	public String getPost() {
		return post;
	}

	/**
	 * @param post the post to set
	 */
	public void setPost(String post) {
		this.post = post;
	}

	public void setPostPos(String postPos) {
		this.postPos = postPos;
	}

	/**
	 * @return the zone
	 */
	public String getZone() {
		return zone;
	}

	/**
	 * @param zone the zone to set
	 */
	public void setZone(String zone) {
		this.zone = zone;
	}
	
	/**
	 * A match alone does not count as an order here; cabHasOrderOrMatched includes it.
	 */
	public boolean cabHasOrder() {
		return (this.acceptOrder || this.onSite || this.orderLoaded);
	}
	
	public boolean cabHasOrderOrMatched() {
		return (this.orderMatched || this.acceptOrder || this.onSite || this.orderLoaded);
	}
	
	/**
	 * Every call here passes false, which sets off no further changes. logOut itself is not
	 * touched.
	 */
	public void setNoOrder() {
		this.setOrderMatched(false);
		this.setAcceptOrder(false);
		this.setOnSite(false);
		this.setOrderLoaded(false);
		this.setLoadTime(null);
	}

	/**
	 * @return the tenEight
	 */
	public boolean isTenEight() {
		return tenEight;
	}

	/**
	 * @param tenEight the tenEight to set
	 */
	public void setTenEight(boolean tenEight) {
		this.tenEight = tenEight;
		if (tenEight) {
			setLogOut(false);
			// The message comes again on every call with true, not only when the flag changes.
			if (AppManager.shouldSpeakZoneInToBidMessage()) {
				AppManager.showAndSpeakMessage("To hear or bid on open orders you must be zoned in.");
			}
		}
	}

	/**
	 * @return the destZone
	 */
	public String getDestZone() {
		return destZone;
	}

	/**
	 * @param destZone the destZone to set
	 */
	public void setDestZone(String destZone) {
		this.destZone = destZone;
	}

	/**
	 * @param gpsStatus the gpsStatus to set
	 */
	public void setGpsStatus(int gpsStatus) {
		this.gpsStatus = gpsStatus;
	}

	/**
	 * @param isGPSEnabled the isGPSEnabled to set
	 */
	public void setGPSEnabled(boolean isGPSEnabled) {
		this.isGPSEnabled = isGPSEnabled;
	}
	
	public String toString() {
		return "Accept: " + acceptOrder + " OnSite: " + onSite + " Loaded:" + orderLoaded + " Posted: " + cabPosted + " CabTenSix:" + cabTenSix + " LogOut: " + logOut + " LoadTime:" + loadTime;
	}

}
