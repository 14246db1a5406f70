/*
 * Drives a logged-in cab through three ways of texting dispatch: the school message dialog, a list
 * entry under Messages, and the manual message dialog. Each send is checked by counting exact
 * payloads that dispatch records for cab 101, so a send that went out twice shows as a count above
 * one. The @After hook stops the shared Terminal field whatever the outcome.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.services.OrdersMonitorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Canned, manual and school text messages to dispatch. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Counts exact matches rather than testing containment, so repeating the same text raises the
     * count and the equality checks below catch it.
     */
    private long count(String payload) {
        return t.dispatch.received("101").stream().filter(payload::equals).count();
    }

    @Test
    public void driverSendsCannedManualAndSchoolMessages() throws Exception {
        t = Terminal.logIn("501");
        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_school_messages);
        // The dialog is taken as the latest one shown, so it must be read straight after the click
        // that opens it.
        Dialog school = ShadowDialog.getLatestDialog();
        ((Spinner) school.findViewById(R.id.msg_spinner)).setSelection(1);
        ((EditText) school.findViewById(R.id.txtMessage)).setText("ON ELM ST");
        school.findViewById(R.id.btnSend).performClick();
        // The expected payload joins the DMSCH prefix, the text of spinner entry 1 ("Running
        // late") and the typed "ON ELM ST", separated by spaces.
        t.waitFor("school DM", () -> count("DMSCH Running late ON ELM ST") == 1, 10);

        t.click(R.id.btn_messages);
        // The first visit to Messages only waits for OrdersMonitorService to hold driver messages;
        // the list is read on the second visit.
        t.waitFor("messages kept from dispatch", () -> OrdersMonitorService.getDriverMessages() != null
                && !OrdersMonitorService.getDriverMessages().isEmpty(), 10);
        // back to Options (the fragment back stack, as Android's back key), then Messages again
        t.activity.getFragmentManager().popBackStackImmediate();
        t.click(R.id.btn_messages);
        t.waitFor("messages from dispatch", () -> t.shows("STUCK IN TRAFFIC"), 10);
        t.click(R.id.btn_send_message);
        // With no row picked, Send is refused with a toast and nothing goes to dispatch.
        assertTrue(t.toasts().contains("No message selected."));
        ListView list = t.activity.findViewById(R.id.msg_list_options);
        // Picks position 1, the row expected to send "DM STUCK IN TRAFFIC".
        list.performItemClick(null, 1, 1);
        t.click(R.id.btn_send_message);
        t.waitFor("DM sent", () -> count("DM STUCK IN TRAFFIC") == 1, 10);
        assertTrue(t.toasts().contains("Message sent."));
        // A second Send without a new pick must toast "Message failed."; the run of 500 that
        // follows gives a late send time to arrive, and the count must still be 1.
        t.click(R.id.btn_send_message);
        assertTrue(t.toasts().contains("Message failed."));
        t.run(500);
        assertEquals(1, count("DM STUCK IN TRAFFIC"));

        t.click(R.id.btn_manual_msg);
        Dialog manual = ShadowDialog.getLatestDialog();
        manual.findViewById(R.id.btnSend).performClick();
        // Send with an empty text must leave the manual dialog open.
        assertTrue(manual.isShowing());
        ((EditText) manual.findViewById(R.id.txtMessage)).setText("FLAT TIRE");
        manual.findViewById(R.id.btnSend).performClick();
        t.waitFor("manual DM", () -> count("DM FLAT TIRE") == 1, 10);
    }
}
