package com.brilator.mdt.ui;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hold next ride: the action-bar button of a south fleet cab asks dispatch to hold the next assigned ride. */
@RunWith(RobolectricTestRunner.class)
public class HoldNextRideTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void holdNextRideAsksDispatch() throws Exception {
        t = Terminal.logInSchoolCab("503");
        t.click(R.id.btnActionBarHoldNextRide);
        t.waitFor("hold request", () -> t.dispatch.received("303").contains("DM PLEASE HOLD MY NEXT ASSIGNED RIDE"), 10);
        t.waitFor("confirmation", () -> t.spoken().contains("Hold next assigned ride request sent!"), 10);
    }
}
