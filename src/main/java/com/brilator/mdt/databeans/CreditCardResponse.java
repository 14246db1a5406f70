package com.brilator.mdt.databeans;

/**
 * Result of a card payment made on the backseat screen, sent as JSON after "BSM-CC-RESULT:".
 * Missing amounts read as 0.
 */
public class CreditCardResponse {

	private String	approvalCode;

	private double	fare;

	private double	tip;

	private double	discount;

	private double	tax;

	private String	firstFour;

	private String	lastFour;

	private String	message;

	private boolean	approved;

	private boolean	partial;

	public String getApprovalCode() {
		return approvalCode;
	}

	public double getFare() {
		return fare;
	}

	public double getTip() {
		return tip;
	}

	public double getDiscount() {
		return discount;
	}

	public double getTax() {
		return tax;
	}

	public String getFirstFour() {
		return firstFour;
	}

	public String getLastFour() {
		return lastFour;
	}

	public String getMessage() {
		return message;
	}

	public boolean isApproved() {
		return approved;
	}

	/**
	 * True when only part of the amount was paid by this card.
	 */
	public boolean isPartial() {
		return partial;
	}

	/**
	 * Fare less discount, plus tax; e.g. 20.00 - 2.00 + 1.50 gives 19.50.
	 */
	public double calculateSubTotal() {
		return fare - discount + tax;
	}

	/**
	 * The sub total plus the tip.
	 */
	public double calculateTotal() {
		return calculateSubTotal() + tip;
	}

}
