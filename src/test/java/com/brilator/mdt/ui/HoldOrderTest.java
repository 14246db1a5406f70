/*
 * Covers an on-hold order in two states of the app. While the app is in front, a HOLD.ORDER
 * message starts HoldOrderActivity, which the test builds from the captured intent and accepts.
 * Once the app is hidden, the next such message posts a notification under id 3 whose full-screen
 * intent names the same activity and whose layout carries a Reject button. Accept and reject are
 * both confirmed by spoken text, and the reject also removes the notification.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** An on-hold order is accepted on its screen, or rejected from its notification while the app is hidden. */
@RunWith(RobolectricTestRunner.class)
public class HoldOrderTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void onHoldOrderIsAcceptedOnItsScreenAndRejectedFromItsNotification() throws Exception {
        t = Terminal.logIn("501");
        t.dispatch.sendToCab("101", "HOLD.ORDER:{\"orderId\":7001,\"address\":\"3900 N LAKE SHORE DR\",\"time\":\"10:30\"}");
        // A one-slot array lets the lambda store the intent it polls for, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        t.waitFor("on-hold screen", () -> (started[0] = shadowOf(t.activity.getApplication()).getNextStartedActivity()) != null, 10);
        ActivityController<HoldOrderActivity> hold = Robolectric.buildActivity(HoldOrderActivity.class, started[0]).setup();
        assertEquals("3900 N LAKE SHORE DR", ((TextView) hold.get().findViewById(R.id.txtHoldOrderAddress)).getText().toString());
        hold.get().findViewById(R.id.btnAccept).performClick();
        t.waitFor("accepted", () -> t.spoken().contains("On-hold order C7001 accepted"), 10);
        assertTrue(t.spoken().contains("On-Hold Order, please accept or reject!"));
        // The on-hold screen is torn down before the app is hidden, so it does not outlive its
        // part of the test.
        hold.pause().stop().destroy();

        t.leave();
        t.dispatch.sendToCab("101", "HOLD.ORDER:{\"orderId\":7002,\"address\":\"4200 N WESTERN AVE\",\"time\":\"11:00\"}");
        ShadowNotificationManager nm = shadowOf((NotificationManager) t.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        t.waitFor("on-hold notification", () -> nm.getNotification(3) != null, 10);
        Notification n = nm.getNotification(3);
        Intent fullScreen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(HoldOrderActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals(7002, fullScreen.getIntExtra("on.hold.order.id", 0));
        // The notification's custom view is inflated into a throwaway parent so its Reject button
        // can be clicked as the user would.
        n.contentView.apply(t.activity, new FrameLayout(t.activity)).findViewById(R.id.btnReject).performClick();
        t.waitFor("rejected", () -> t.spoken().contains("On-hold order C7002 rejected"), 10);
        assertNull(nm.getNotification(3));
        t.comeBack();
    }
}
