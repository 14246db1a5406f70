package com.brilator.mdt.gps.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.standin.DispatchStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The taxi meter, driven from its screen and its notification. */
@RunWith(RobolectricTestRunner.class)
public class TaxiMeterTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Cab 101, fleet 1 ($2.00 for the first 0.6667 mi, $2.20/mi, 200 s of wait free, 12 mph):
     * 4 × 556 m at 11 m/s (25 mph, no wait), a 12 s wait, paused from the notification while it
     * drives on, resumed for 556 m more, $2 extras, stopped from the notification.
     */
    @Test
    public void shortDriveWithWaitIsMeteredAndHandedOn() throws Exception {
        t = Terminal.startApp(Terminal.CAB_101_WIFI);
        t.click(R.id.actionBarMeter);
        t.click(R.id.btnStart);
        for (int i = 0; i <= 4; i++) {
            t.fix(41.95 + i * 0.005, -87.66, 11);
            t.run(3000);
        }
        assertTrue(t.screen().toString(), t.shows("1.38 mi") && t.shows("$3.60") && t.shows("Pause"));
        assertEquals(0, TaxiMeterService.data.getWaitTime());
        for (int i = 1; i <= 4; i++) {
            t.fix(41.97 + (i % 2) * 0.00002, -87.66, 0);
            t.run(3000);
        }
        // Pause from the notification: a drive and a wait while paused add nothing; Resume counts on.
        assertEquals("Dist: 1.3803486 mi Fare: $3.60", press(1, "Pause"));
        long wait = TaxiMeterService.data.getWaitTime();
        assertTrue("wait " + wait, wait >= 8 && wait <= 13);
        for (int i = 1; i <= 3; i++) {
            t.fix(41.97 + i * 0.005, -87.66, i % 2 * 11);
            t.run(3000);
        }
        assertEquals("Dist: 1.3803486 mi Fare: $3.60", press(1, "Resume"));
        assertEquals(wait, TaxiMeterService.data.getWaitTime());
        t.fix(41.98502, -87.66, 11);
        t.run(3000);
        t.fix(41.99, -87.66, 11);
        t.run(3000);
        tap(R.id.btnPlus);
        tap(R.id.btnPlus);
        assertEquals("Dist: 1.7240571 mi Fare: $4.40", press(0, "Stop"));
        assertEquals(null, shadowOf(nm()).getNotification(2).actions);
        assertEquals("Dist: 1.7240571 mi Fare: $6.40", shadowOf(nm()).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(t.screen().toString(), t.shows("$6.40") && t.shows("Start"));
        assertTrue(t.dispatch.backseat("101").contains("FARE:6.40"));
        List<String> reports = DispatchStandIn.http().reports("101");
        assertTrue(reports.get(0), reports.get(0).startsWith("meter/update {\"id\":1,\"cabNumber\":\"101\",\"fleetId\":\"1\""));
        String last = reports.get(reports.size() - 1);
        assertTrue(last, last.contains("\"waitTime\":" + wait + ",\"distance\":1.7240571,\"fare\":4.4,\"extras\":2,\"tax\":0.0"));
        assertTrue(last, !last.contains("\"endTime\":0"));

        t.click(R.id.btnClose);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Robolectric's Activity.onBackPressed only marks the activity finished; Android pops the back stack.
        t.activity.getFragmentManager().popBackStackImmediate();
        t.pump();
        t.click(R.id.btnSettings);
        t.click(R.id.btn_payment);
        assertEquals("6.40", ((TextView) t.activity.findViewById(R.id.txtFare)).getText().toString());
    }

    private NotificationManager nm() {
        return (NotificationManager) t.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Presses the meter notification's button at the index, which must have the title; returns the notification's text before. */
    private String press(int button, String title) throws Exception {
        Notification n = shadowOf(nm()).getNotification(2);
        assertEquals(title, n.actions[button].title.toString());
        n.actions[button].actionIntent.send();
        t.run(500);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A finger tap: the extras buttons act on touch, not on click. */
    private void tap(int id) {
        View v = t.activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        t.pump();
    }
}
