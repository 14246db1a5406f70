/*
 * Emails a payment receipt to the address held in BackSeatData after a card swipe, but only while
 * that address was saved in the last five minutes. sendReceiptEmail builds the message text, reads
 * SMTP settings from the application.properties resource with built-in defaults, and hands the
 * send to a new thread. Failures are only logged, and the caller learns nothing about the result.
 */
package com.brilator.mdt;

import android.util.Log;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.BackSeatData;
import com.brilator.mdt.app.SwipeData;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.mail.SimpleEmail;

public class EmailService {
    private static final String TAG = EmailService.class.getSimpleName();

    /**
     * One formatter shared by all calls; SimpleDateFormat keeps mutable state, so concurrent calls
     * must not overlap.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US);

    /**
     * The window is 1000 × 60 × 5 = 300,000 ms: data saved 200,000 ms ago passes, 400,000 ms ago
     * does not, and then no email is sent.
     */
    public static void sendReceiptEmail(final SwipeData swipeData) {
        // data has not expired (5 minutes)
        if (BackSeatData.getTimestamp() >= System.currentTimeMillis() - (1000 * 60 * 5) && BackSeatData.getEmail() != null
                && !"".equals(BackSeatData.getEmail().trim())
                && swipeData != null) {

            final String subject = "MetroRide Services: Receipt";
            final String from = "orders@metroride.example";
            final String fromName = "Metro Ride Services";

            StringBuffer message = new StringBuffer();

            message.append("Dear Customer,\n");
            message.append("Thank you for using Metro Ride Services Inc! Following is the receipt of your payment:\n\n");
            message.append("Date & Time: ");
            message.append(sdf.format(new Date()));
            message.append("\n");
            message.append("Cab Number: ");
            message.append(AppManager.getCabData().getCabNumber());
            message.append("\n");

            // if no auth code, just use receipt
            if (swipeData.getApprovalCode() != null && !"".equals(swipeData.getApprovalCode().trim())) {
                // Added only when the approval code is not blank, followed by a blank line before
                // the receipt text.
                message.append("Approval Code: " + swipeData.getApprovalCode());

                message.append("\n\n");
            }

            message.append(swipeData.makeReceipt());

            message.append("\n\nThanks,\nMetro Ride Services Inc.");

            try {
                final SimpleEmail email = new SimpleEmail();
                // Host, port, STARTTLS and the account come from application.properties when it sets them.
                Properties mailProps = new Properties();
                // A missing resource gives a null stream, load throws, and every setting falls
                // back to its default.
                try (InputStream in = EmailService.class.getResourceAsStream("/application.properties")) {
                    mailProps.load(in);
                } catch (Exception ex) {
                    Log.w(TAG, "no mail settings found, using the defaults");
                }
                email.setHostName(mailProps.getProperty("mail.smtp.host", "smtp.metroride.example"));
                // A port that is not a number throws here, the outer catch logs it and nothing is
                // sent.
                email.setSmtpPort(Integer.parseInt(mailProps.getProperty("mail.smtp.port", "25")));
                // STARTTLS is required by default, so the send fails rather than falling back to
                // an unencrypted connection.
                boolean startTLS = Boolean.parseBoolean(mailProps.getProperty("mail.smtp.starttls", "true"));
                email.setStartTLSEnabled(startTLS);
                email.setStartTLSRequired(startTLS);
                // The server certificate's host name must match, or the send fails.
                email.setSSLCheckServerIdentity(true);

                email.addTo(BackSeatData.getEmail().trim());
                email.setFrom(from, fromName);
                email.setSubject(subject);
                email.setAuthentication(mailProps.getProperty("mail.smtp.user", "SMTP_USER"), mailProps.getProperty("mail.smtp.password", "SMTP_PASSWORD"));
                email.setMsg(message.toString());

                // Sending on its own thread keeps the slow SMTP exchange off the caller's thread;
                // errors there are only logged.
                new Thread(new Runnable(){
                    public void run() {
                        try {
                            email.send();
                        } catch (Exception e) {
                            Log.w(TAG, "failed to send email, reason [" + e.getMessage() + "]");
                        }
                    }
                }).start();

            } catch (Exception ex) {
                Log.w(TAG, "failed to send email, reason [" + ex.getMessage() + "]");
            }
        }

    }


}
