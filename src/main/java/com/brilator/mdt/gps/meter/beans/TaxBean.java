/*
 * Holds one tax as either a percentage of an amount or a flat charge, and calculateTax applies it
 * to an amount.
 */
package com.brilator.mdt.gps.meter.beans;

public class TaxBean {
	
	private Double taxRate;
	private boolean percentage;
	
	public TaxBean (Double taxRate, boolean percentage) {
		this.percentage = percentage;
		this.taxRate = taxRate;
	}
	public boolean isPercentage() {
		return percentage;
	}
	public void setPercentage(boolean percentage) {
		this.percentage = percentage;
	}
	public Double getTaxRate() {
		return taxRate;
	}
	public void setTaxRate(Double taxRate) {
		this.taxRate = taxRate;
	}
	
	public double calculateTax(double amount) {
		// Zero or negative amounts and rates yield no tax.
		if (amount <= 0 || taxRate <= 0) {
			return 0.0;
		}
		if (percentage) {
			// A percentage rate of 8 on 50.0 gives 4.0; a flat tax returns the rate whatever the
			// positive amount.
			return ((taxRate * amount) / 100);
		} else {
			return taxRate;
		}		
	}

}
