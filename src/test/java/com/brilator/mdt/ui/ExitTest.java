/*
 * Sends the exit command as a CAB.COMM: message and checks that the main activity starts
 * finishing.
 */
package com.brilator.mdt.ui;

import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dispatcher closes the app remotely. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void dispatcherExitClosesTheApp() throws Exception {
        t = Terminal.logIn("503");
        t.dispatch.sendToCab("101", "CAB.COMM:$$EXIT$$");
        // The method reference is polled, so the check repeats until the activity reports
        // finishing or the wait runs out.
        t.waitFor("app closing", t.activity::isFinishing, 15);
    }
}
