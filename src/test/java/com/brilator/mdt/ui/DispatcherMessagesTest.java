/*
 * Sends dispatch messages to cab 101 and checks how each prefix is presented: CAB.COMM: as a toast
 * led by "Dispatcher:", CAB.FLEET: as a bare toast, no prefix as shown text, STICKY: spoken and
 * left in an open alert. It then moves to the order screen and checks that main messages lists the
 * two toasted ones.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dispatcher messages and the message histories. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherMessagesTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void dispatcherMessagesShowAndMainMessagesListsThemOnAnOrder() throws Exception {
        t = Terminal.logIn("501");
        // one at a time: the app keeps its queue messages by their millisecond
        t.dispatch.sendToCab("101", "CAB.COMM:Call the office");
        t.waitFor("dispatcher toast", () -> t.toasts().contains("Dispatcher: Call the office"), 10);
        t.dispatch.sendToCab("101", "CAB.FLEET:Fleet meeting at 5");
        t.waitFor("fleet toast", () -> t.toasts().contains("Fleet meeting at 5"), 10);
        t.dispatch.sendToCab("101", "Drive safe");
        t.waitFor("plain text", () -> t.shows("Drive safe"), 10);
        t.dispatch.sendToCab("101", "STICKY:Road closed");
        t.waitFor("sticky spoken", () -> t.spoken().contains("Road closed"), 10);
        // The sticky alert stays open after being spoken; its message view holds only the text
        // after the prefix.
        AlertDialog sticky = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sticky.isShowing());
        assertTrue(((TextView) sticky.findViewById(android.R.id.message)).getText().toString().equals("Road closed"));

        t.dispatch.sendToCab("101", "You are registered in route.");
        // The in-route notice brings up the order screen, recognised by its options button.
        t.waitFor("order screen", () -> t.activity.findViewById(R.id.btnOptions) != null, 10);
        t.click(R.id.btnOptions);
        t.click(R.id.btn_main_messages);
        t.waitFor("main messages", () -> t.shows("Dispatcher: Call the office") && t.shows("Fleet meeting at 5"), 10);
        t.dispatch.sendToCab("101", "Driver:501 see the supervisor");
        // Text starting with a driver marker is shown whole, marker included.
        t.waitFor("text led by the driver marker", () -> t.shows("Driver:501 see the supervisor"), 10);
    }
}
