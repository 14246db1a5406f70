/*
 * Puts driver 501 available and presses the four airport queue buttons. The matching requests must
 * reach dispatch and the queue status must be spoken. Any-return is confirmed and its opt-in
 * spoken. A return-to-airport call for O'Hare must raise notification 4, which opens MainActivity
 * full screen. The notification's button answers RETORD, and the notification is then removed.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Airport queue buttons, any-return opt-in and the dispatcher's return-to-airport call. */
@RunWith(RobolectricTestRunner.class)
public class AirportTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void airportQueuesAnyReturnAndReturnToOhare() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.625);
        t.click(R.id.btn_options_main_screen);
        // Between them the four buttons must send "5901", "5902", "5888" and "5889"; containsAll
        // does not check their order.
        for (int id : new int[] {R.id.btn_ord_open, R.id.btn_mdw_open, R.id.btn_ord_head, R.id.btn_mdw_head}) {
            t.click(id);
        }
        t.waitFor("queue requests", () -> t.dispatch.received("101").containsAll(List.of("5901", "5902", "5888", "5889")), 10);
        t.waitFor("queue status spoken", () -> t.spoken().stream().anyMatch(s -> s.startsWith("Airport status: O'Hare 0 cabs")), 10);

        t.click(R.id.btn_any_return);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.waitFor("opted in", () -> t.spoken().contains("You are opted in to any return."), 10);

        t.dispatch.sendToCab("101", "RET.TO.AIRPORT:{\"ord\":true,\"mdw\":false}");
        NotificationManager nm = (NotificationManager) t.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        t.waitFor("return notification", () -> shadowOf(nm).getNotification(4) != null, 10);
        assertEquals(MainActivity.class.getName(),
                shadowOf(shadowOf(nm).getNotification(4).fullScreenIntent).getSavedIntent().getComponent().getClassName());
        t.waitFor("return asked", () -> t.spoken().contains("Would you be returning to airport, please respond!"), 10);
        // Inflates the notification's RemoteViews into a frame so its button can be clicked as the
        // driver would.
        View n = shadowOf(nm).getNotification(4).contentView.apply(t.activity, new FrameLayout(t.activity));
        // With "ord" true and "mdw" false, the title reads "ORD Busy".
        assertEquals("ORD Busy", ((TextView) n.findViewById(R.id.txt_title)).getText().toString());
        n.findViewById(R.id.btn_return_to_ohare).performClick();
        t.waitFor("return answer", () -> t.dispatch.received("101").contains("RETORD"), 10);
        // Answering clears notification 4.
        t.waitFor("notification gone", () -> shadowOf(nm).getNotification(4) == null, 10);
    }
}
