package com.brilator.mdt.databeans;

import com.brilator.mdt.app.SwipeData;

import java.text.DecimalFormat;

/**
 * One card transaction, as listed by the server or built from the swipe data for a receipt.
 * Amounts are in dollars; time is epoch ms, 0 when unknown.
 */
public class PaymentBean {

	private static final DecimalFormat AMOUNT_FORMAT = new DecimalFormat("0.00");

	private double	fare;

	private double	extras;

	private double	tax;

	private double	discount;

	private double	subTotal;

	private double	tip;

	private double	total;

	private String	approvalCode;

	private String	firstFour;

	private String	lastFour;

	private String	cardBrand;

	private String	applicationId;

	private String	applicationName;

	private String	entryMethod;

	private String	status;

	private boolean	paid;

	private long	time;

	private boolean	addSeparator;

	public PaymentBean() {
	}

	/**
	 * Copies the swipe amounts, which are text such as "000.00", "    7.50" or "(2.50)"; an empty
	 * or null amount reads as 0.
	 */
	public PaymentBean(SwipeData swipeData) {
		fare = toAmount(swipeData.getFare());
		extras = toAmount(swipeData.getExtras());
		tax = toAmount(swipeData.getTax());
		discount = toAmount(swipeData.getDiscount());
		subTotal = toAmount(swipeData.getSubTotal());
		tip = toAmount(swipeData.getTip());
		total = toAmount(swipeData.getTotal());
		approvalCode = swipeData.getApprovalCode();
		firstFour = swipeData.getFirstFour();
		lastFour = swipeData.getLastFour();
		time = swipeData.getTime();
	}

	/**
	 * Reads a swipe amount the way the fare entry screen does: parentheses, as in the discount
	 * label "(2.50)", are dropped, and text that is not a number counts as 0.
	 */
	private static double toAmount(String amount) {
		try {
			return Double.parseDouble(amount.replace("(", "").replace(")", "").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The amount as printed on a receipt, e.g. 7.5 gives "$7.50".
	 */
	public String format(double amount) {
		synchronized (AMOUNT_FORMAT) {
			return "$" + AMOUNT_FORMAT.format(amount);
		}
	}

	/**
	 * Clears the transaction once its receipt has printed: amounts 0, texts null, time 0.
	 */
	public void reset() {
		fare = 0;
		extras = 0;
		tax = 0;
		discount = 0;
		subTotal = 0;
		tip = 0;
		total = 0;
		approvalCode = null;
		firstFour = null;
		lastFour = null;
		cardBrand = null;
		applicationId = null;
		applicationName = null;
		entryMethod = null;
		status = null;
		paid = false;
		time = 0;
	}

	public double getFare() {
		return fare;
	}

	public double getExtras() {
		return extras;
	}

	public double getTax() {
		return tax;
	}

	public double getDiscount() {
		return discount;
	}

	public double getSubTotal() {
		return subTotal;
	}

	public double getTip() {
		return tip;
	}

	public double getTotal() {
		return total;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getFirstFour() {
		return firstFour;
	}

	public String getLastFour() {
		return lastFour;
	}

	public String getCardBrand() {
		return cardBrand;
	}

	/**
	 * EMV application id of the chip card, if any.
	 */
	public String getApplicationId() {
		return applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * How the card was read, e.g. "Swipe" or "Chip".
	 */
	public String getEntryMethod() {
		return entryMethod;
	}

	public String getStatus() {
		return status;
	}

	public boolean isPaid() {
		return paid;
	}

	public long getTime() {
		return time;
	}

	/**
	 * True when the list should draw a separator under this transaction.
	 */
	public boolean isAddSeparator() {
		return addSeparator;
	}

}
