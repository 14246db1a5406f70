/*
 * Holds a list of school orders and caches how many are open and how many are canceled, counted
 * from each order's status every time the list is replaced through either setOrders. The counts
 * are not updated by remove, so after removing an order they stay as they were until setOrders is
 * called again.
 */
package com.brilator.mdt.databeans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SchoolOrderBeanList
{

	private List<SchoolOrderBean> orders;
	private int numOpenOrders;
	private int numCanceledOrders;
	
	public SchoolOrderBean[] getOrders()
	{
		// Returns a new array copy of the list, or null when no list has been set.
		return (orders != null) ? orders.toArray(new SchoolOrderBean[0]) : null;
	}
	
	/**
	 * The array is wrapped in a new ArrayList so that remove can later take orders out of it.
	 */
	public void setOrders(SchoolOrderBean[] orders){
		setOrders(new ArrayList<SchoolOrderBean>(Arrays.asList(orders)));
	}
	
	public void setOrders(List<SchoolOrderBean> orders){
		this.orders = orders;
		setNumOpenOrders();
		setNumCanceledOrders();
	}
	
	public boolean remove(SchoolOrderBean bean){
		boolean removed = false;
		
		if(orders != null && bean != null){
			removed = orders.remove(bean);
		}
			
		return removed;
	}
	
	public SchoolOrderBean getOrder(int index){
		SchoolOrderBean bean = null;
		
		if(orders != null && index >= 0 && orders.size() > index){
			bean = orders.get(index);
		}
		
		return bean;
	}
	
	public int size(){
		return (orders != null) ? orders.size() : 0;
	}
	
	private void setNumOpenOrders(){
		numOpenOrders = 0;
		
		if(orders != null && !orders.isEmpty()){
			for(SchoolOrderBean order : orders){
				if("Open".equals(order.getStatus())){
					numOpenOrders++;
				}
			}
		}
	}
	
	private void setNumCanceledOrders(){
		numCanceledOrders = 0;
		
		if(orders != null && !orders.isEmpty()){
			for(SchoolOrderBean order : orders){
				// Both spellings count as canceled, and the match is case-sensitive, so "canceled"
				// is not counted.
				if("Cancel".equals(order.getStatus()) 
						|| "Canceled".equals(order.getStatus())){
					numCanceledOrders++;
				}
			}
		}
	}
	
	public int getNumOpenOrders(){
		return numOpenOrders;
	}
	
	public int getNumCanceledOrders(){
		return numCanceledOrders;
	}
}
