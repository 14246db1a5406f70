/*
 * Builds and prints payment receipts on a ZJMiniPrinter, as a driver copy, a customer copy or both
 * on one strip. Each public print method runs on an AsyncTask. It waits while the shared static
 * status flag shows another job printing, then claims the flag and gets a fresh printer from
 * getPrinter. It fills the printer through the prepare methods and calls print after a fixed
 * pause. Each copy is laid out in the same order: header, common amounts, copy-specific block,
 * closing notice and footer, with fleet-specific text chosen from the cab data's fleet id. On any
 * failure the flag is reset and the error is both spoken and shown.
 */
package com.brilator.mdt.util;

import android.content.Context;
import android.os.AsyncTask;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.PaymentBean;
import com.brilator.mdt.ui.UIManager;
import com.brilator.printer.Printer;
import com.brilator.printer.bt.ZJMiniPrinter;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PrintUtils {

	/**
	 * Values held by status; STATUS_PRINTING marks a job from its claim until its print call ends
	 * or fails.
	 */
	private static final int STATUS_READY = 1;
	private static final int STATUS_PRINTING = 2;
	
	/**
	 * Shared formatter; addHeaderZJPrinter calls applyPattern on it before each use, so the
	 * pattern given here only holds until the first header is built.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	/**
	 * Pause in milliseconds before each print call, taken after the receipt content has been
	 * built.
	 */
	private static final long PRINT_SLEEP_INTERVAL = 3000;
	
	/**
	 * Shared by all print tasks; read by their wait loops and set back to STATUS_READY on each
	 * exit path of a task.
	 */
	private static int status = STATUS_READY;
	
	/**
	 * A new printer is created for every job. Without cab data the paper size passed is -1 and
	 * line-feed skipping stays off; with cab data both values come from it.
	 */
	private static Printer getPrinter(Context context) {
		int printerPaperSize = -1;
		if(AppManager.getCabData() != null) {
			printerPaperSize = AppManager.getCabData().getPrinterPaperSize();
		}
		boolean skipLineFeed = false;
		if(AppManager.getCabData() != null && AppManager.getCabData().shouldSkipLineFeed()) {
			skipLineFeed = true;
		}
		return new ZJMiniPrinter(context, 
				UIManager.getInstance().getHandler(), 
				printerPaperSize,
				skipLineFeed);
	}
	
	/**
	 * Prints only the driver copy in the background; a null paymentData starts no task. Unlike
	 * printBothCopies, it leaves paymentData and the swipe data untouched after printing.
	 */
	public static void printDriverCopy(final PaymentBean paymentData, final Context context) {
		
		if(paymentData != null) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Check print status
						int waitCount = 0;
						// Polls in 1-second steps while another job holds the flag, at most 5
						// times, so after about 5 seconds this job claims the printer whether or
						// not the other has finished.
						while(waitCount < 5 && status == STATUS_PRINTING) {
							Thread.sleep(1000);
							waitCount++;
						}
						
						// Start printing
						status = STATUS_PRINTING;
						
						Printer printer = getPrinter(context);
						prepareDriverCopy(printer, paymentData);
						// The finally block resets status whether print succeeds or throws; the
						// outer catch covers failures before this point, such as an interrupted
						// wait or an error while building the receipt.
						try {
							Thread.sleep(PRINT_SLEEP_INTERVAL);
							printer.print();
						} catch(Exception e) {
							AppManager.speakAsync("Print failed.");
							AppManager.showErrorMessage(e.getMessage());
						} finally {
							// Make sure to reset printer status
							status = STATUS_READY;
						}
					} catch(Exception e) {
						status = STATUS_READY;	// Make sure to reset printer status
						AppManager.speakAsync("Print failed.");
						AppManager.showErrorMessage(e.getMessage());
					}
					return null;
				}
			};
			task.execute();
		}
		
	}
	
	/**
	 * Same flow as printDriverCopy with the customer layout; here status is reset on both the
	 * success path and in the catch instead of in a finally block.
	 */
	public static void printCustomerCopy(final PaymentBean paymentData, final Context context) {
		
		if(paymentData != null) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Check print status
						int waitCount = 0;
						while(waitCount < 5 && status == STATUS_PRINTING) {
							Thread.sleep(1000);
							waitCount++;
						}
						
						// Start printing
						status = STATUS_PRINTING;

						Printer printer = getPrinter(context);	
						prepareCustomerCopy(printer, paymentData);
						try {
							Thread.sleep(PRINT_SLEEP_INTERVAL);
							printer.print();
							status = STATUS_READY;
						} catch(Exception e) {
							status = STATUS_READY;	// Make sure to reset printer status
							AppManager.speakAsync("Print failed.");
							AppManager.showErrorMessage(e.getMessage());
						}
					} catch(Exception e) {
						status = STATUS_READY;	// Make sure to reset printer status
						AppManager.speakAsync("Print failed.");
						AppManager.showErrorMessage(e.getMessage());
					}
					return null;
				}
			};
			task.execute();
		}
		
	}
	
	/**
	 * Builds the driver copy, two blank lines, then the customer copy into one printer, so both
	 * come out of a single print call after one pause.
	 */
	public static void printBothCopies(final PaymentBean paymentData, final Context context) {
		
	if(paymentData != null) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Wait for printers
					int waitCount = 0;
					while(waitCount < 5 && status == STATUS_PRINTING) {
						Thread.sleep(1000);
						waitCount++;
					}
					
					// Start printing
					status = STATUS_PRINTING;

					Printer printer = getPrinter(context);
					prepareDriverCopy(printer, paymentData);
					printer.addLineFeed();
					printer.addLineFeed();
					prepareCustomerCopy(printer, paymentData);
					
					try {
						Thread.sleep(PRINT_SLEEP_INTERVAL);
						printer.print();
						// Only this method clears the payment bean and the shared swipe data, and
						// only after print returns without an exception; a failed print leaves
						// both beans with their data.
						status = STATUS_READY;
						
						// Print successful, reset bean
						paymentData.reset();
						if(AppManager.swipeData != null) {
							AppManager.swipeData.reset();
						}
					} catch(Exception e) {
						status = STATUS_READY;	// Make sure to reset printer status
						AppManager.speakAsync("Print failed.");
						AppManager.showErrorMessage(e.getMessage());
					}
				} catch(Exception e) {
					status = STATUS_READY;	// Make sure to reset printer status
					AppManager.speakAsync("Print failed.");
					AppManager.showErrorMessage(e.getMessage());
				}
				return null;
			}
		};
		task.execute();
	}
}
	
	/**
	 * Only a ZJMiniPrinter has a layout here; any other Printer gets no content added.
	 */
	private static void prepareDriverCopy(Printer printer, PaymentBean paymentData) {
		if(printer instanceof ZJMiniPrinter) {
			prepareDriverCopyZJPrinter((ZJMiniPrinter)printer, paymentData);
		}
	}
	
	private static void prepareCustomerCopy(Printer printer, PaymentBean paymentData) {
		if(printer instanceof ZJMiniPrinter) {
			prepareCustomerCopyZJPrinter((ZJMiniPrinter)printer, paymentData);
		}
	}
	
	/**
	 * Driver layout: header, common amounts, a tip and total block, a signature rule, the closing
	 * notice and the footer.
	 */
	private static void prepareDriverCopyZJPrinter(ZJMiniPrinter printer, PaymentBean paymentData) {
		
		if(printer == null || paymentData == null) {
			return;
		}
		addHeaderZJPrinter(printer, paymentData, false);
		printCommonPreDataZJPrinter(printer, paymentData);
		
		// Driver-specific
		printer.addLineFeed();
		printer.alignLeft();
		
		// Real amounts are printed when a tip was entered or an approval code exists; otherwise
		// blank tip and total fields are printed to be filled in by hand. Example: tip 0 and no
		// approval code takes the else branch and prints "Tip:" with "________".
		if(paymentData.getTip() > 0 || AppUtils.isNotEmptyAndNull(paymentData.getApprovalCode())) {
			
			String label = "Tip:";
			String value = paymentData.format(paymentData.getTip());
			printer.addLine(label, value);
			
			printer.setFontSize(2);
			printer.boldOn();
			label = "Total:";
			value = paymentData.format(paymentData.getTotal());
			printer.addLine(label, value);
			printer.setFontSize(0);
			
			// Card and EMV lines need an approval code that is non-blank after trimming; each line
			// within is printed only when its own value is present.
			if(paymentData.getApprovalCode() != null && !"".equals(paymentData.getApprovalCode().trim())) {
				printer.addLineFeed();
				label = "Approval Code:";
				value = paymentData.getApprovalCode();
				printer.addLine(label, value);
					
				// Add card's last four, with brand (if available)
				if(AppUtils.isNotEmptyAndNull(paymentData.getLastFour())) {
					// A null brand means neither the bean nor the first four digits identified the
					// card, and then the last-four line is left out.
					String cardBrand = getCreditCardType(paymentData);
					if(cardBrand != null) {
						printer.alignLeft();
						printer.addLine(cardBrand, paymentData.getLastFour());
					}
				}
				
				// Show EMV data, if available
				if(AppUtils.isNotEmptyAndNull(paymentData.getApplicationId())) {
					printer.addLine("AID:", paymentData.getApplicationId());
				}
				
				
				if(AppUtils.isNotEmptyAndNull(paymentData.getApplicationName())) {
					printer.addLine("App:", paymentData.getApplicationName());
				}
				
				if(AppUtils.isNotEmptyAndNull(paymentData.getEntryMethod())) {
					printer.addLine("Method:", paymentData.getEntryMethod());
				}
			}
		} else {
			
			printer.setFontSize(1);
			printer.boldOn();
			String label = "Tip:";
			String value = "________";
			printer.addLine(label, value);
			
			label = "Total:";
			value = "________";
			printer.addLine(label, value);
			
			printer.setFontSize(0);
		}
		
		// Restores the base font and turns bold off, since both branches above leave bold on.
		printer.normalBaseFont();
		printer.boldOff();
		
		printer.addLineFeed();
		printer.addLineFeed();
		printer.alignLeft();
		
		// The signature rule is max_chars underscores, one full printed line, with "Signature"
		// right-aligned under it.
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < ZJMiniPrinter.max_chars; i++) {
			sb.append("_");
		}
		printer.addTextLine(sb.toString());
		printer.alignRight();
		printer.addTextLine("Signature");
		// End driver-specific
		
		printCommonPostDataZJPrinter(printer, paymentData);
				
		addFooterZJPrinter(printer);
	}
	
	/**
	 * The customer copy always prints the real tip and total, with no blank fields and no
	 * signature rule; its approval and card block matches the driver copy.
	 */
	private static void prepareCustomerCopyZJPrinter(ZJMiniPrinter printer, PaymentBean paymentData) {
		
		if(printer == null || paymentData == null) {
			return;
		}
		addHeaderZJPrinter(printer, paymentData, true);
		printCommonPreDataZJPrinter(printer, paymentData);
		
		// Customer-specific
		printer.addLineFeed();
		printer.alignLeft();
		
		String label = "Tip:";
		String value = paymentData.format(paymentData.getTip());
		printer.addLine(label, value);
		
		printer.boldOn();
		printer.setFontSize(2);
		label = "Total:";
		value = paymentData.format(paymentData.getTotal());
		printer.addLine(label, value);
		printer.setFontSize(0);
		
		printer.addLineFeed();
		// Without a non-blank approval code, none of the card or EMV lines are printed on this
		// copy.
		if(paymentData.getApprovalCode() != null && !"".equals(paymentData.getApprovalCode().trim())) {
			label = "Approval Code:";
			value = paymentData.getApprovalCode();
			printer.addLine(label, value);
			
			// Add card's last four, with brand (if available)
			if(AppUtils.isNotEmptyAndNull(paymentData.getLastFour())) {
				String cardBrand = getCreditCardType(paymentData);
				if(cardBrand != null) {
					printer.alignLeft();
					printer.addLine(cardBrand, paymentData.getLastFour());
				}
			}
			
			// Show EMV data, if available
			if(AppUtils.isNotEmptyAndNull(paymentData.getApplicationId())) {
				printer.addLine("AID:", paymentData.getApplicationId());
			}
			
			
			if(AppUtils.isNotEmptyAndNull(paymentData.getApplicationName())) {
				printer.addLine("App:", paymentData.getApplicationName());
			}
			
			if(AppUtils.isNotEmptyAndNull(paymentData.getEntryMethod())) {
				printer.addLine("Method:", paymentData.getEntryMethod());
			}
		}
		printer.normalBaseFont();
		printer.boldOff();
		
		printer.addLineFeed();
		// End customer-specific
		
		printCommonPostDataZJPrinter(printer, paymentData);
		
		addFooterZJPrinter(printer);	
	}
	
	/**
	 * Amounts shared by both copies. Extras, and tax when above zero, appear only for fleet id
	 * "24". Bold is left on after Sub Total, so the caller's first lines also print bold until a
	 * later boldOff.
	 */
	private static void printCommonPreDataZJPrinter(ZJMiniPrinter printer, PaymentBean paymentData) {
		
		// Common data
		printer.alignLeft();
		String label = "Fare:";
		String value = paymentData.format(paymentData.getFare());
		printer.addLine(label, value);
		
		label = "Discount:";
		value = paymentData.format(paymentData.getDiscount());
		printer.addLine(label, value);
		
		if(AppManager.getCabData() != null && "24".equals(AppManager.getCabData().getFleetId())) {
			label = "Extras:";
			value = paymentData.format(paymentData.getExtras());
			printer.addLine(label, value);
			
			if(paymentData.getTax() > 0) {
				label = "Tax:";
				value = paymentData.format(paymentData.getTax());
				printer.addLine(label, value);
			}
		}
		
		printer.boldOn();
		label = "Sub Total:";
		value = paymentData.format(paymentData.getSubTotal());
		printer.addLine(label, value);
	}
	
	/**
	 * Closes each copy with a rule and a centred reminder whose second line is bold; bold is
	 * turned off before the footer.
	 */
	private static void printCommonPostDataZJPrinter(ZJMiniPrinter printer, PaymentBean paymentData) {
		
		// Common data
		printer.addHorizontalLine();
		printer.alignCenter();
		printer.addTextLine("Check before you exit for");
		printer.boldOn();
		printer.addTextLine("PERSONAL BELONGINGS");
		printer.boldOff();
	}
	
	/**
	 * Header: centred bold company name, phone number and copy label, an optional paid-status
	 * line, cab and driver numbers on one line, then date, time and a rule. Expects
	 * AppManager.getCabData() to be non-null, as it is read without a check.
	 */
	private static void addHeaderZJPrinter(ZJMiniPrinter printer, PaymentBean paymentData, boolean isCustomerCopy) {
		if(printer == null) {
			return;
		}
		printer.addLineFeed();
		printer.alignCenter();
		printer.boldOn();
		
		// Company name
		printer.addTextLine(getCompanyName());
		
		// Phone Number
		printer.addTextLine(getCompanyPhoneNumber());
		
		printer.addLineFeed();
		if(isCustomerCopy) {
			printer.addTextLine("(Customer's Copy)");
		} else {
			printer.addTextLine("(Driver's Copy)");
		}
		printer.boldOff();
		
		// Status
		if(paymentData.isPaid()) {
			if(AppUtils.isNotEmptyAndNull(paymentData.getStatus())) {
				printer.underlineOn();
				printer.addTextLine("Status: Paid (" + paymentData.getStatus() + ")");
				printer.underlineOff();
			}
		}
		// Columnar data: cab # and driver #
		String label = null;
		String value = null;
		
		// Fleet "17" labels the number "Car#: ", every other fleet "Cab#: "; with cab number "42"
		// the left column reads "Cab#: 42". A null cab or driver number leaves that column as null
		// when passed to addLine.
		String cabNumber = AppManager.getCabData().getCabNumber();
		if(cabNumber != null) {
			String fleetId = AppManager.getCabData().getFleetId();
			if("1".equals(fleetId)) {
				label = "Cab#: ";
			} else if("17".equals(fleetId)) {
				label = "Car#: ";
			} else {
				label = "Cab#: ";
			}
			label += cabNumber;
		}
		
		String driverNumber = AppManager.getCabData().getDriverNumber();
		if(driverNumber != null) {
			value = "Driver#: " + driverNumber;
		}
		printer.addLine(label, value);
		
		// Date & Time
		sdf.applyPattern("MM-dd-yyyy");
		long millis = 0;
		if(paymentData.getTime() > 0) {
			millis = paymentData.getTime();
		} else {
			millis = AppManager.getCurrentOffsetTime();
		}
		label = "Date: " + sdf.format(millis);
		sdf.applyPattern("hh:mm a");
		value = sdf.format(millis);
		printer.addLine(label, value);
		printer.addHorizontalLine();
	}
	
	/**
	 * The footer is added only when the fleet has a non-empty URL; for fleets mapped to an empty
	 * string nothing is added, including the three trailing line feeds.
	 */
	private static void addFooterZJPrinter(ZJMiniPrinter printer) {
		
		String companyURL = getCompanyURL();
		if(printer == null || !AppUtils.isNotEmptyAndNull(companyURL)) {
			return;
		}
		printer.addHorizontalLine();
		printer.alignCenter();
		printer.smallestBaseFont();
		printer.addTextLine("Order Online");
		printer.addTextLine(companyURL);
		printer.normalBaseFont();
		printer.addLineFeed();
		printer.addLineFeed();
		printer.addLineFeed();
	}
	
	/**
	 * Prefers the bean's card brand; otherwise matches the first four digits by prefix. Order
	 * matters: the specific Visa Electron prefixes are tested before the general "4", so "4917"
	 * gives "Visa Electron" while "4111" gives "Visa". An unmatched prefix or missing digits
	 * return null.
	 */
	private static String getCreditCardType(PaymentBean paymentData) {
		
		String ccType = null;
		if(paymentData != null) {
			if(AppUtils.isNotEmptyAndNull(paymentData.getCardBrand())) {
				ccType = paymentData.getCardBrand();
			} else {
				String first4 = paymentData.getFirstFour();
				if(first4 != null) {
					if(first4.startsWith("4026") || first4.startsWith("4175")
								 || first4.startsWith("4508") || first4.startsWith("4844")
								 || first4.startsWith("4913") || first4.startsWith("4917")) {
							// Visa Electron
							ccType = "Visa Electron";
						} else if(first4.startsWith("4")) {
							// Visa
							ccType = "Visa";
						} else if(first4.startsWith("51") || first4.startsWith("52")
								|| first4.startsWith("53") || first4.startsWith("54")
								|| first4.startsWith("55")) {
							// MasterCard
							ccType = "MasterCard";
						} else if(first4.startsWith("56")) {
							// Maestro
							ccType = "Maestro";
						} else if(first4.startsWith("34") || first4.startsWith("37")) {
							// AMEX
							ccType = "AmEx";
						} else if(first4.startsWith("35")) {
							// JCB
							ccType = "JCB";
						}
				}
			}
		}
		return ccType;
	}
	
	/**
	 * Fleet ids "4" and "9" share one name, and any unlisted or null id falls through to the
	 * default name.
	 */
	private static String getCompanyName() {
		
		String fleetId = AppManager.getCabData().getFleetId();
		String companyName;
		if("1".equals(fleetId)) {
			companyName = "Sample Transit One";
		} else if("2".equals(fleetId)) {
			companyName = "Sample Transit Two";
		} else if("3".equals(fleetId)) {
			companyName = "Sample Transit Three";
		} else if("4".equals(fleetId) || "9".equals(fleetId)) {
			companyName = "Sample Transit Four";
		} else if("5".equals(fleetId)) {
			companyName = "Sample Transit Five";
		} else if("6".equals(fleetId)) {
			companyName = "Sample Transit Six";
		} else if("8".equals(fleetId)) {
			companyName = "Sample Transit Eight";
		} else if("12".equals(fleetId)) {
			companyName = "Sample Transit Twelve";
		} else if("13".equals(fleetId)) {
			companyName = "Sample Transit Thirteen";
		} else if("14".equals(fleetId)) {
			companyName = "Sample Transit Fourteen";
		} else if("15".equals(fleetId)) {
			companyName = "Sample Transit Fifteen";
		} else if("16".equals(fleetId)) {
			companyName = "Sample Transit Sixteen";
		} else if("17".equals(fleetId)) {
			companyName = "Sample Transit Seventeen";
		} else if("24".equals(fleetId)) {
			companyName = "Sample Transit Twenty-Four";
		} else {
			companyName = "Sample Transit Default";
		}
		return companyName;
	}
	
	/**
	 * Some fleets map to an empty string, which is still passed to addTextLine in the header;
	 * unlisted ids get the default number.
	 */
	private static String getCompanyPhoneNumber() {
		
		String fleetId = AppManager.getCabData().getFleetId();
		String phoneNumber;
		if("1".equals(fleetId)) {
			phoneNumber = "555-010-0001";
		} else if("2".equals(fleetId)) {
			phoneNumber = "555-010-0002";
		} else if("3".equals(fleetId)) {
			phoneNumber = "555-010-0003";
		} else if("4".equals(fleetId) || "9".equals(fleetId)) {
			phoneNumber = "555-010-0004";
		} else if("5".equals(fleetId)) {
			phoneNumber = "";
		} else if("6".equals(fleetId)) {
			phoneNumber = "";
		} else if("8".equals(fleetId)) {
			phoneNumber = "555-010-0008";
		} else if("12".equals(fleetId)) {
			phoneNumber = "555-010-0012";
		} else if("13".equals(fleetId)) {
			phoneNumber = "555-010-0013";
		} else if("14".equals(fleetId)) {
			phoneNumber = "";
		} else if("15".equals(fleetId)) {
			phoneNumber = "555-010-0015";
		} else if("16".equals(fleetId)) {
			phoneNumber = "";
		} else if("17".equals(fleetId)) {
			phoneNumber = "555-010-0017";
		} else if("24".equals(fleetId)) {
			phoneNumber = "555-010-0024";
		} else {
			phoneNumber = "555-010-0000";
		}
		return phoneNumber;
	}
	
	/**
	 * The result decides whether a footer is printed: an empty string suppresses it, while an
	 * unlisted id gets the default URL and so still prints one.
	 */
	private static String getCompanyURL() {
		
		String fleetId = AppManager.getCabData().getFleetId();
		String url;
		if("1".equals(fleetId)) {
			url = "http://order.transit-one.example";
		} else if("2".equals(fleetId)) {
			url = "http://www.transit-two.example";
		} else if("3".equals(fleetId)) {
			url = "http://www.transit-three.example";
		} else if("4".equals(fleetId) || "9".equals(fleetId)) {
			url = "http://www.transit-four.example";
		} else if("5".equals(fleetId)) {
			url = "";
		} else if("6".equals(fleetId)) {
			url = "";
		} else if("8".equals(fleetId)) {
			url = "http://www.transit-eight.example";
		} else if("12".equals(fleetId)) {
			url = "http://www.transit-twelve.example";
		} else if("13".equals(fleetId)) {
			url = "http://www.transit-thirteen.example";
		} else if("14".equals(fleetId)) {
			url = "";
		} else if("15".equals(fleetId)) {
			url = "http://www.transit-fifteen.example";
		} else if("17".equals(fleetId)) {
			url = "http://www.transit-seventeen.example";
		} else if("16".equals(fleetId)) {
			url = "";
		} else if("24".equals(fleetId)) {
			url = "http://www.transit-twenty-four.example";
		} else {
			url = "http://www.transit-default.example";
		}
		return url;
	}
}
