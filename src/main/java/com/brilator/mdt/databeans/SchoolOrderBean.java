package com.brilator.mdt.databeans;

import com.brilator.mdt.app.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Orders sort by pickup date and time. Orders whose date or time cannot be parsed sort after all
 * others and compare as equal to each other.
 */
public class SchoolOrderBean implements Comparable<SchoolOrderBean>

{
	/**
	 * Parses pickupDate and pickupTime joined by one space, matching the formats noted on those
	 * fields. One instance is shared by every order.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	//Salesforce unique order number
	private String sfdcOrderNumber;
	
	//CDS unique order number
	private String cdsOrderNumber;
	
	//Date of the school order - yyyy-mm-dd
	private String pickupDate;
	
	//Pickup time of the school order - HH:mm:ss
	private String pickupTime;
	
	//Vendor confirmation number
	private String confNumber;
	
	//Cab number that is dispatching the school order
	private String cabNumber;
	
	//Logged in driver on the cab that is dispatching the school order
	private String driverNumber;
	
	//Current status of the school order
	private String status;
	
	//Number of passengers in the school order
	private int numberPass;
	
	//Student name of the school order
	private String pickupName;
	
	//Rate for this order
	private String rate;
	
	//Legs for this school order
	private List<SchoolOrderLegBean> orderLegs;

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
		sfdcOrderNumber = orderNumber;
	}

	/**
	 * @return the cdsOrderNumber
	 */
	public String getCdsOrderNumber()
	{
		return cdsOrderNumber;
	}

	/**
	 * @param cdsOrderNumber the cdsOrderNumber to set
	 */
	public void setCdsOrderNumber(String cdsOrderNumber)
	{
		this.cdsOrderNumber = cdsOrderNumber;
	}

	/**
	 * @return the pickupDate
	 */
	public String getPickupDate()
	{
		return pickupDate;
	}

	/**
	 * @param pickupDate the pickupDate to set
	 */
	public void setPickupDate(String pickupDate)
	{
		this.pickupDate = pickupDate;
	}

	/**
	 * @return the pickupTime
	 */
	public String getPickupTime()
	{
		// Drops everything from the first dot on, so "08:15:30.000" becomes "08:15:30", which the
		// compareTo pattern can parse. A null time stays null.
		String time = pickupTime;
		
		if(time != null && time.contains(".")){
			time = time.substring(0, time.indexOf("."));
		}
		
		return time;
	}

	/**
	 * @param pickupTime the pickupTime to set
	 */
	public void setPickupTime(String pickupTime)
	{
		this.pickupTime = pickupTime;
	}

	/**
	 * @return the confNumber
	 */
	public String getConfNumber()
	{
		return confNumber;
	}

	/**
	 * @param confNumber the confNumber to set
	 */
	public void setConfNumber(String confNumber)
	{
		this.confNumber = confNumber;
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
	 * @return the driverNumber
	 */
	public String getDriverNumber()
	{
		return driverNumber;
	}

	/**
	 * @param driverNumber the driverNumber to set
	 */
	public void setDriverNumber(String driverNumber)
	{
		this.driverNumber = driverNumber;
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
	
	/**
	 * @return the numberPass
	 */
	public int getNumberPass()
	{
		return numberPass;
	}

	/**
	 * @param numberPass the numberPass to set
	 */
	public void setNumberPass(int numberPass)
	{
		this.numberPass = numberPass;
	}
	
	/**
	 * @return the pickupName
	 */
	public String getPickupName()
	{
		return pickupName;
	}

	/**
	 * @param pickupName the pickupName to set
	 */
	public void setPickupName(String pickupName)
	{
		this.pickupName = pickupName;
	}

	/**
	 * @return the rate
	 */
	public String getRate()
	{
		return rate;
	}

	/**
	 * @param rate the rate to set
	 */
	public void setRate(String rate)
	{
		this.rate = rate;
	}
	
	public List<SchoolOrderLegBean> getOrderLegs()
	{
		return orderLegs;
	}
	
	public int getOrderLegsSize(){
		// A null list counts as zero legs.
		return (orderLegs != null) ? orderLegs.size() : 0;
	}
	
	public int getOrderMaxLegsSize(){
		// -1 means there are no legs at all. 0 means legs exist but none is typed PICKUP or
		// DROPOFF.
		int numLegs = -1;
		
		if(orderLegs != null && orderLegs.size() > 0){
			int pLegs = 0;
			int dLegs = 0;
			
			for(int x = 0; x < orderLegs.size(); x++){
				if("PICKUP".equalsIgnoreCase(orderLegs.get(x).getType())){
					pLegs++;
				}else if("DROPOFF".equalsIgnoreCase(orderLegs.get(x).getType())){
					dLegs++;
				}
			}
			
			// The larger of the two counts: 3 pickups and 1 dropoff gives 3. Legs of any other
			// type are ignored, and the type match ignores case.
			numLegs = (pLegs > dLegs) ? pLegs : dLegs;
		}
		
		return numLegs;
	}
	
	/**
	 * Counts legs typed PICKUP, ignoring case. Returns 0 when there are no legs.
	 */
	public int getOrderPickupLegsSize(){
		int numLegs = 0;
		
		if(orderLegs != null && orderLegs.size() > 0){
			for(int x = 0; x < orderLegs.size(); x++){
				if("PICKUP".equalsIgnoreCase(orderLegs.get(x).getType())){
					numLegs++;
				}
			}
		}
		
		return numLegs;
	}
	
	/**
	 * Counts legs typed DROPOFF, ignoring case. Returns 0 when there are no legs.
	 */
	public int getOrderDropoffLegsSize(){
		int numLegs = 0;
		
		if(orderLegs != null && orderLegs.size() > 0){
			for(int x = 0; x < orderLegs.size(); x++){
				if("DROPOFF".equalsIgnoreCase(orderLegs.get(x).getType())){
					numLegs++;
				}
			}
		}
		
		return numLegs;
	}

	/**
	 * Keeps the caller's list itself, so changes made through either reference are seen by both.
	 */
	public void setOrderLegs(List<SchoolOrderLegBean> orderLegs)
	{
		this.orderLegs = orderLegs;
	}
	
	/**
	 * A null array leaves the current legs untouched. Otherwise the legs become a new list holding
	 * the array's legs, so legs can be added or removed afterwards.
	 */
	public void setOrderLegs(SchoolOrderLegBean[] orderLegs)
	{
		if(orderLegs != null){
			if(this.orderLegs == null){
				this.orderLegs = new ArrayList<SchoolOrderLegBean>();
			}
			
			this.orderLegs = new ArrayList<SchoolOrderLegBean>(Arrays.asList(orderLegs));
		}
	}
	
	/**
	 * Returns null when there are no legs or the index is past the end.
	 */
	public SchoolOrderLegBean getOrderLeg(int index){
		SchoolOrderLegBean bean = null;
		
		if(orderLegs != null && orderLegs.size() > index){
			bean = orderLegs.get(index);
		}
		
		return bean;
	}
	
	public void addOrderLeg(SchoolOrderLegBean bean){
		if(orderLegs == null){
			orderLegs = new ArrayList<SchoolOrderLegBean>();
		}
		
		orderLegs.add(bean);
	}
	
	/**
	 * Inserts at index when it falls inside the list, otherwise appends and returns the real
	 * position. With 2 legs, index 5 appends and returns 2.
	 */
	public int addOrderLeg(int index, SchoolOrderLegBean bean){
		int addedAtIndex = index;
		
		if(orderLegs == null){
			orderLegs = new ArrayList<SchoolOrderLegBean>();
		}
		
		if(orderLegs.size() > index){
			orderLegs.add(index, bean);
		}else{
			orderLegs.add(bean);
			addedAtIndex = (orderLegs.size() - 1);
		}
		
		return addedAtIndex;
	}
	
	/**
	 * Removes the first leg equal to bean. Returns false when bean or the list is null.
	 */
	public boolean removeOrderLeg(SchoolOrderLegBean bean){
		boolean removed = false;
		
		if(bean != null && orderLegs != null){
			removed = orderLegs.remove(bean);
		}
		
		return removed;
	}
	
	/**
	 * Returns the removed leg, or null when there are no legs or the index is past the end.
	 */
	public SchoolOrderLegBean removeOrderLeg(int index){
		SchoolOrderLegBean bean = null;
		
		if(orderLegs != null && orderLegs.size() > index){
			bean = orderLegs.remove(index);
		}
		
		return bean;
	}
	
	
	/**
	 * Builds an HTML summary with one labelled line per non-blank field of each non-null leg. The
	 * passenger line always appears, as "Unknown Passenger" when blank. Returns null with no legs,
	 * and "" when every leg is null.
	 */
	public String getLegsSummary(){
		StringBuilder sb = null;
		SchoolOrderLegBean leg = null;
		
		if(orderLegs != null && orderLegs.size() > 0){
			sb = new StringBuilder();
			
			for(int x = 0; x < orderLegs.size(); x++){
				leg = orderLegs.get(x);
				
				if(leg != null){
					//place type in bold
					sb.append("<b>");
					sb.append(leg.getType());
					sb.append(":</b> ");
					
					//passenger name
					if(leg.getPassengerName() != null && !"".equals(leg.getPassengerName().trim())){
						sb.append(leg.getPassengerName().trim());
					}else{
						sb.append("Unknown Passenger");
					}
					sb.append("<br/>");
					
					//place name
					if(leg.getPlaceName() != null && !"".equals(leg.getPlaceName().trim())){
						sb.append("<b>Place Name:</b> ");
						sb.append(leg.getPlaceName().trim());
						sb.append("<br/>");
					}
					
					if(leg.getAddress() != null && !"".equals(leg.getAddress().trim())){
						sb.append("<b>Address:</b> ");
						sb.append(leg.getAddress().trim());
						sb.append("<br/>");
					}
					
					// Callback numbers are left out whenever AppManager.isNorthCab() is true.
					if(!AppManager.isNorthCab()){
						if(leg.getCallbackNumber() != null && !"".equals(leg.getCallbackNumber().trim())){
							sb.append("<b>Phone#:</b> ");
							sb.append(leg.getCallbackNumber().trim());
							sb.append("<br/>");
						}
					}
					
					if(leg.getSpecialInstructions() != null && !"".equals(leg.getSpecialInstructions().trim())){
						sb.append("<b>Inst:</b> ");
						sb.append(leg.getSpecialInstructions().trim());
						sb.append("<br/>");
					}
				}
			}
			
		}
		
		return sb != null ? sb.toString() : null;
	}
	
	/**
	 * These per-index getters return null, or the stated default, for a null list, a negative or
	 * out-of-range index, or a null leg.
	 */
	public String getSfdcLegId(int index){
		String legId = null;
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index
				&& orderLegs.get(index) != null){
			legId = orderLegs.get(index).getSfdcLegId();
		}
		
		return legId;
	}
	
	public String getLegStatus(int index){
		String status = null;
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index
				&& orderLegs.get(index) != null){
			status = orderLegs.get(index).getLegStatus();
		}
		
		return status;
	}
	
	public String getPassengerName(int index){
		String passName = null;
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index
				&& orderLegs.get(index) != null){
			passName = orderLegs.get(index).getPassengerName();
		}
		
		return passName;
	}
	
	public String getCallbackNumber(int index){
		// "" is only the default for a bad index. A leg's own null value is still returned as
		// null.
		String callbackNum = "";
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index
				&& orderLegs.get(index) != null){
			callbackNum = orderLegs.get(index).getCallbackNumber();
		}
		
		return callbackNum;
	}
	
	/**
	 * Returns the trimmed place name, or null when it is blank.
	 */
	public String getPlaceName(int index){
		String placeName = null;
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index){
			SchoolOrderLegBean leg = orderLegs.get(index);
			if(leg != null
					&&leg.getPlaceName() != null && !"".equals(leg.getPlaceName().trim())){
				placeName = leg.getPlaceName().trim();
			}
		}
		
		return placeName;
	}
	
	public String getSpecialInstructions(int index){
		String specInst = "";
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index
				&& orderLegs.get(index) != null){
			specInst = orderLegs.get(index).getSpecialInstructions();
		}
		
		return specInst;
	}
	
	/**
	 * Falls back to "Unknown" when the address is blank. With singleLine, each newline becomes ",
	 * ", so "A\nB" reads "A, B".
	 */
	public String getAddress(int index, boolean singleLine){
		String address = "Unknown";
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index){
			SchoolOrderLegBean leg = orderLegs.get(index);
			if(leg != null
					&& leg.getAddress() != null && !"".equals(leg.getAddress().trim())){
				address = leg.getAddress().trim();
				
				if(singleLine){
					address = address.replaceAll("\n", ", ");
				}
			}
		}
		
		return address;
	}
	
	/**
	 * Returns the trimmed leg type, or "Unknown" when it is blank.
	 */
	public String getLegType(int index){
		String address = "Unknown";
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index
				&& orderLegs.get(index) != null){
			SchoolOrderLegBean leg = orderLegs.get(index);
			if(leg != null
					&& leg.getType() != null && !"".equals(leg.getType().trim())){
				address = leg.getType().trim();
			}
		}
		
		return address;
	}
	
	/**
	 * Returns "lat, lon" only when the address is non-blank, rationalCode trims to AT_DEFINED and
	 * both coordinates are present. Otherwise returns null.
	 */
	public String getATDefinedCoordinates(int index){
		String coordinates = null;
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index){
			SchoolOrderLegBean leg = orderLegs.get(index);
			if(leg != null
					&& leg.getAddress() != null
					&& !"".equals(leg.getAddress().trim())
					&& leg.getRationalCode() != null
					&& "AT_DEFINED".equals(leg.getRationalCode().trim())
					&& leg.getLat() != null
					&& !"".equals(leg.getLat())
					&& leg.getLon() != null
					&& !"".equals(leg.getLon().trim())){
				coordinates = leg.getLat().trim() + ", " + leg.getLon().trim();
			}
		}
		
		return coordinates;
	}
	
	public String getEntranceLink(int index){
		String link = null;
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index
				&& orderLegs.get(index) != null){
			link = orderLegs.get(index).getEntLink();
		}
		
		return link;
	}
	
	public String getEntranceName(int index){
		String link = null;
		
		if(orderLegs != null 
				&& index >= 0
				&& orderLegs.size() > index
				&& orderLegs.get(index) != null){
			link = orderLegs.get(index).getEntName();
		}
		
		return link;
	}

	@Override
	public int compareTo(SchoolOrderBean o)
	{
		int retVal = 0;
		Date d1 = null;
		Date d2 = null;
		
		try{
			// A null argument or null date parts throw here and are caught, leaving the date null.
			d1 = sdf.parse(getPickupDate() + " " + getPickupTime());
		}catch(Exception e){
			//unparseable dates sort last
		}
		
		try{
			d2 = sdf.parse(o.getPickupDate() + " " + o.getPickupTime());
		}catch(Exception e){
			//unparseable dates sort last
		}
		
		if(d1 != null && d2 != null){
			retVal = Long.compare(d1.getTime(), d2.getTime());
		}else if(d1 != null){
			retVal = -1;
		}else if(d2 != null){
			retVal = 1;
		}
		
		return retVal;
	}
}
