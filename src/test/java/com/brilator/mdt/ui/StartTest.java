package com.brilator.mdt.ui;

import static org.junit.Assert.assertTrue;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: start the terminal, identify the cab and show the startup screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void knownCabIsIdentifiedAndStartupScreenShows() throws Exception {
        t = Terminal.start(Terminal.CAB_101_WIFI, "");
        t.waitFor("cab 101", () -> "101".equals(AppManager.getCabData().getCabNumber()), 20);
        t.waitFor("drivers website gate", () -> t.shows("Start App"), 10);
        assertTrue(t.shows("Cab: 101"));
        t.click(R.id.btnStartApp);
        t.waitFor("dispatch connection", t::connected, 20);
        t.waitFor("startup screen", () -> t.shows("Logon"), 10);
        System.out.println(t.screen());
    }
}
