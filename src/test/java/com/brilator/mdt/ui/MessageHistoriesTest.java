package com.brilator.mdt.ui;

import static org.junit.Assert.assertTrue;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Broadcast History and Order History list what the cab received. */
@RunWith(RobolectricTestRunner.class)
public class MessageHistoriesTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void broadcastAndOrderHistoriesListTheirs() throws Exception {
        // three orders saved before this start, as recordOrder writes them
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "orderMsgs.dat").toPath(),
                "1700000000000\nCONF: C8101\n1700000060000\nCONF: C8102\n1700000120000\nCONF: C8103\n");
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.62);
        // the zone-in may still be moving the cab's subscription to its zone's channel: send until heard
        t.sendUntil(() -> t.spoken().contains("Dispatcher: Snow tonight"),
                () -> t.dispatch.sendToChannel("C", "CAB.COMM:Snow tonight"));
        t.waitFor("channel message spoken", () -> t.spoken().contains("Dispatcher: Snow tonight"), 10);
        t.click(R.id.btn_broadcast_history);
        assertTrue(t.shows("Dispatcher: Snow tonight"));

        t.acceptOffer("7001", "3900 N LAKE");
        t.click(R.id.btnOptions);
        t.click(R.id.btn_order_history);
        assertTrue(t.shows("CONF: C7001"));
        String listed = String.join("|", AppManager.getOrderMessages().values());
        assertTrue(listed, listed.contains("CONF: C8101") && listed.contains("CONF: C8102") && listed.contains("CONF: C8103"));
    }
}
