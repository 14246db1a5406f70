package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.comm.MessageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stay connected to dispatch and pick a dispatch channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void pickingAChannelResubscribesAndAnnouncesIt() throws Exception {
        t = Terminal.logIn("501");
        assertEquals(R.drawable.action_item_bg_green,
                shadowOf(t.activity.findViewById(R.id.actionBarInternetStatus).getBackground()).getCreatedFromResId());
        ((Spinner) t.activity.findViewById(R.id.channels_spinner)).setSelection(2);
        t.waitFor("channel announced", () -> t.spoken().contains("You are on Channel: 2"), 10);
        t.waitFor("status asked", () -> t.dispatch.received("101").stream().anyMatch(p -> p.startsWith("5123 ")), 10);
        // the cab may still be re-subscribing channel 2 (one more time on a queue reply): send until heard
        t.sendUntil(() -> t.spoken().contains("Dispatcher: to channel two"), () -> {
            t.dispatch.sendToChannel("1", "CAB.COMM:to channel one");
            t.dispatch.sendToChannel("2", "CAB.COMM:to channel two");
        });
        t.waitFor("channel 2 message", () -> t.spoken().contains("Dispatcher: to channel two"), 10);
        assertFalse(t.spoken().contains("Dispatcher: to channel one"));
        // a missed PING re-subscribes the cab's queue one priority up; the channel stays subscribed
        t.service(MessageManager.class).raisePriority();
        t.dispatch.sendToChannel("2", "CAB.COMM:still channel two");
        t.waitFor("channel 2 after a raised priority", () -> t.spoken().contains("Dispatcher: still channel two"), 10);
    }
}
