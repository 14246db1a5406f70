/*
 * Wraps a list of report beans, creating the list on the first addOrder when none has been set.
 */
package com.brilator.mdt.databeans;

import java.util.ArrayList;
import java.util.List;

public class SchoolOrdersList {

	public List<SchoolOrderReportBean> orders;
	
	public SchoolOrdersList(){
		
	}
	
	public SchoolOrdersList(List<SchoolOrderReportBean> orders){
		this.orders = orders;
	}

	public List<SchoolOrderReportBean> getOrders() {
		return orders;
	}

	public void setOrders(List<SchoolOrderReportBean> orders) {
		this.orders = orders;
	}
	
	/**
	 * A null order is ignored and returns false; otherwise the result is what the list's add
	 * returns.
	 */
	public boolean addOrder(SchoolOrderReportBean order){
		boolean added = false;
		
		if(order != null){
			if(orders == null){
				orders = new ArrayList<SchoolOrderReportBean>();
			}
			
			added = orders.add(order);
		}
		
		return added;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		
		// With no list set, toString returns an empty string.
		if(orders != null ){
			sb.append("size: ");
			sb.append(orders.size());
			sb.append("\n");
			sb.append("orders : ");
			sb.append(orders);
		}
		
		return sb.toString();
	}
}
