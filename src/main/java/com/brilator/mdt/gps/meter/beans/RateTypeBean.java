package com.brilator.mdt.gps.meter.beans;

/**
 * A meter rate type and its rate per mile; sorted by id.
 */
public class RateTypeBean implements Comparable<RateTypeBean> {
	
	private int id;
	private Double rate;
	
	public RateTypeBean(int id, double rate) {
		this.id = id;
		this.rate = rate;
	}
	public int getId() {
		return id;
	}
	public Double getRate() {
		return rate;
	}
	
	public int compareTo(RateTypeBean other) {
		return Integer.compare(id, other.id);
	}

}
