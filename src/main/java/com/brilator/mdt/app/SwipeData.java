package com.brilator.mdt.app;

import java.text.DecimalFormat;

/**
 * Amounts are kept as strings and are only formatted when a receipt is built.
 */
public class SwipeData {
	
	private static final DecimalFormat PRINT_FORMAT = new DecimalFormat("0.00");
	private static final DecimalFormat RECEIPT_FORMAT = new DecimalFormat("0.00");
	
	// set defaults to a known pattern
	private String fare = "000.00", extras = "000.00", tolls = "000.00", surcharge = "000.00", tax = "000.00",
					subTotal = "000.00", tip = "000.00", total = "000.00", discount = "000.00";
	private String firstFour = "", lastFour = "", approvalCode = null;
	
	private long time = 0L;
	
	private boolean printed = false;
	
	
	/**
	 * Constructor
	 */
	public SwipeData() {
		super();
	}

	/**
	 * Constructor with data
	 */
	public SwipeData(String fare, String extras, String tolls, String surcharge, String tax, String subTotal, String tip, String total) {
		// discount is not a parameter, so it keeps its "000.00" default.
		super();
		this.setFare(fare);
		this.extras = extras;
		this.tolls = tolls;
		this.surcharge = surcharge;
		this.setTax(tax);
		this.setSubTotal(subTotal);
		this.setTip(tip);
		this.setTotal(total);
	}

	/**
	 * @return the extras
	 */
	public String getExtras() {
		return extras;
	}
	
	public String getExtras(boolean zeroForNull) {
		// Only null becomes "0"; an empty string is returned unchanged.
		if (zeroForNull) {
			if (extras == null) {
				return "0";
			}
		}
		return extras;
	}

	/**
	 * @return the fare
	 */
	public String getFare() {
		return fare;
	}
	
	public String getFare(boolean zeroForNull) {
		if (zeroForNull) {
			if (fare == null) {
				return "0";
			}
		}
		return fare;
	}

	/**
	 * @param fare the fare to set
	 */
	public void setFare(String fare) {
		this.fare = fare;
	}

	/**
	 * @return the surcharge
	 */
	public String getSurcharge() {		
		return surcharge;
	}
	
	public String getSurcharge(boolean zeroForNull) {
		if (zeroForNull) {
			if (surcharge == null) {
				return "0";
			}
		}
		return surcharge;
	}

	/**
	 * @param tax the tax to set
	 */
	public void setTax(String tax) {
		this.tax = tax;
	}
	
	/**
	 * @return the tax
	 */
	public String getTax() {		
		return tax;
	}
	
	public String getTax(boolean zeroForNull) {
		if (zeroForNull) {
			if (tax == null) {
				return "0";
			}
		}
		return tax;
	}

	/**
	 * @return the subTotal
	 */
	public String getSubTotal() {
		return subTotal;
	}

	/**
	 * @param subTotal the subTotal to set
	 */
	public void setSubTotal(String subTotal) {
		this.subTotal = subTotal;
	}

	/**
	 * @return the tip
	 */
	public String getTip() {
		return tip;
	}
	
	public String getTip(boolean zeroForNull) {
		if (zeroForNull) {
			if (tip == null) {
				return "0";
			}
		}
		return tip;
	}

	/**
	 * @return the discount
	 */
	public String getDiscount() {
		return discount;
	}
	
	public String getDiscount(boolean zeroForNull) {
		if (zeroForNull) {
			if (discount == null) {
				return "0";
			}
		}
		return discount;
	}

	/**
	 * @param discount the discount to set
	 */
	public void setDiscount(String discount) {
		this.discount = discount;
	}

	/**
	 * @param tip the tip to set
	 */
	public void setTip(String tip) {
		this.tip = tip;
	}

	/**
	 * @return the tolls
	 */
	public String getTolls() {
		return tolls;
	}
	
	public String getTolls(boolean zeroForNull) {
		if (zeroForNull) {
			if (tolls == null) {
				return "0";
			}
		}
		return tolls;
	}

	/**
	 * @return the total
	 */
	public String getTotal() {
		return total;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(String total) {
		this.total = total;
	}

	/**
	 * @return the firstFour
	 */
	public String getFirstFour() {
		return firstFour;
	}

	/**
	 * @param fistFour the firstFour to set
	 */
	public void setFirstFour(String fistFour) {
		this.firstFour = fistFour;
	}

	/**
	 * @return the lastFour
	 */
	public String getLastFour() {
		return lastFour;
	}
	
	/**
	 * @param lastFour the lastFour to set
	 */
	public void setLastFour(String lastFour) {
		this.lastFour = lastFour;
	}

	/**
	 * @return the approvalCode
	 */
	public String getApprovalCode() {
		return approvalCode;
	}

	/**
	 * @param approvalCode the approvalCode to set
	 */
	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setPrinted(boolean printed) {
		this.printed = printed;
	}
	
	public String makeReceipt() {
		return makeReceipt(this);
	}
	
	/**
	 * Amounts become "0.00" here, not the "000.00" field defaults. approvalCode goes back to null.
	 */
	public void reset() {
		this.fare = "0.00";
		this.extras = "0.00";
		this.tolls = "0.00";
		this.surcharge = "0.00";
		this.tax = "0.00";
		this.subTotal = "0.00";
		this.tip = "0.00";
		this.discount = "0.00";
		this.total = "0.00";
		this.firstFour = "";
		this.lastFour = "";
		this.approvalCode = null;
		this.time = 0L;
		this.printed = false;
	}

	
	/**
	 * Formats the amounts of the given object, not this one. isToPrint is false, so every amount
	 * takes the padding path of receiptFormat.
	 */
	public String makeReceipt(SwipeData swipeData) {
		String receipt = "Fare: $" + receiptFormat(swipeData.getFare()) + "\n";
		receipt += "Tolls: $" + receiptFormat(swipeData.getTolls()) + "\n";
		receipt += "Surcharge: $" + receiptFormat(swipeData.getSurcharge()) + "\n";
		receipt += "Extras: $" + receiptFormat(swipeData.getExtras()) + "\n";
		receipt += "Tax: $" + receiptFormat(swipeData.getTax()) + "\n";
		receipt += "\nTip: $" + receiptFormat(swipeData.getTip()) + "\n";
		receipt += "Discount: $" + receiptFormat(swipeData.getDiscount()) + "\n";
		receipt += "\nTotal: $" + receiptFormat(swipeData.getTotal()) + "\n";
		
		return receipt;
	}
	
	public String receiptFormat(String amount) {
		return receiptFormat(amount, false);
	}

	
	public String receiptFormat(String amount, boolean isToPrint) {
		// null or empty amount shows as zero
		if (amount == null || "".equals(amount)) {
			return("    0.00");
		} 
		
		// control processing
		if (isToPrint) {
			// If parsing fails for any reason, the amount falls through to the padding path below.
			try {
				// parse and return formatted as 0.00
				final Float amt = Float.parseFloat(amount.trim());
				// DecimalFormat is not synchronized, so this shared static instance must not be
				// used from several threads at once.
				return PRINT_FORMAT.format(amt);
			} catch (Exception e) {
				// continue below
			}
		}
		
		// split by .
		String[] amountParts = amount.split("\\.");
		final String s = normalizeDollars(amountParts[0], false);
		return (amountParts.length > 1) ? s + '.' + normalizeCents(amountParts[1]) : s + ".00";
	}
	
	/**
	 * @param dollar the dollar portion of the amount entered
	 * @param zeroFill whether to fill in with 0 or spaces
	 * @return the normalized string of dollars
	 */
	public static String normalizeDollars(String dollar, boolean zeroFill) {
		// Without zeroFill, padding depends on the length: "7" becomes "    7" and "12" becomes "
		// 12". With zeroFill they become "007" and "012". Three or more digits are returned
		// unchanged.
		switch (dollar.length()) {
		case 0:
			dollar = (zeroFill) ? "000" : "    0";
			break;
			
		case 1:
			dollar = (zeroFill) ? ("00" + dollar) : ("    " + dollar);
			break;
			
		case 2:
			dollar = (zeroFill) ? ('0' + dollar) : ("  " + dollar);
			break;
			
		case 3:
			break;
			
		default:
			break;
		}
		
		return dollar;
	}
	
	/**
	 * @param cents the cents portion of the amount entered
	 * @return the normalized string of cents
	 */
	public static String normalizeCents(String cents) {
		// A single digit counts as tenths, so "5" becomes "50". More than two digits are kept as
		// they are, with no rounding.
		switch (cents.length()) {
		case 0:
			cents = "00";
			break;
			
		case 1:
			cents = (cents + '0');
			break;
			
		case 2:
			break;
			
		default:
			break;
		}
		
		return cents;
		
	}

}
