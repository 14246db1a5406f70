/*
 * Holds the outcome of a corporate-code payment in wrapper-typed fields, each with a plain getter
 * and setter. Any field may therefore be null when it was never set. Unboxing getSuccess() or
 * getPartialPayment() into a primitive boolean throws NullPointerException on null.
 */
package com.brilator.mdt.databeans;

public class CorporateCodePaymentResponse {

	private String	approvalCode;

	private Double	codeAmount;

	private String	message;

	/**
	 * paidAmount is a String while codeAmount and balance are Double, so code comparing these
	 * amounts must convert between the types itself.
	 */
	private String	paidAmount;

	private Boolean	partialPayment;

	private Double	balance;

	private Boolean	success;

	public String getApprovalCode() {
		return approvalCode;
	}

	public void setApprovalCode(final String approvalCode) {
		this.approvalCode = approvalCode;
	}

	public Double getBalance() {
		return balance;
	}

	public void setBalance(final Double balance) {
		this.balance = balance;
	}

	public Double getCodeAmount() {
		return codeAmount;
	}

	public void setCodeAmount(final Double codeAmount) {
		this.codeAmount = codeAmount;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public String getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(final String paidAmount) {
		this.paidAmount = paidAmount;
	}

	public Boolean getPartialPayment() {
		return partialPayment;
	}

	public void setPartialPayment(final Boolean partialPayment) {
		this.partialPayment = partialPayment;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(final Boolean success) {
		this.success = success;
	}

}
