/*
 * Posts cab 501 at stand 12 by pressing 1, 2 and the action key on the Post Request keypad. It
 * checks that dispatch received P12, that the status data holds post "12", and that the on-post
 * prompt was spoken. A fix about 600 yards north must then take the cab off post and send a new
 * zone change.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Post at a stand from the Post Request keypad; driving away takes the cab off post. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void postRequestPostsTheCabAndDrivingAwayUnpostsIt() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.625);

        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_post);
        Dialog keypad = ShadowDialog.getLatestDialog();
        for (int key : new int[] {R.id.btnOne, R.id.btnTwo, R.id.btnAction}) {
            keypad.findViewById(key).performClick();
        }
        t.waitFor("post request", () -> t.dispatch.received("101").contains("P12"), 10);
        t.waitFor("on post", () -> AppManager.getStatusData().isCabPosted(), 10);
        assertEquals("12", AppManager.getStatusData().getPost());
        t.waitFor("on post spoken", () -> t.spoken().contains("You are on post."), 10);

        // about 600 yards north, past the post radius
        t.fixAfter(30, 41.955, -87.625, 0);
        t.waitFor("off post", () -> !AppManager.getStatusData().isCabPosted(), 10);
        // Compares lastIndexOf with indexOf so that a Z12 sent before P12 does not count; only one
        // sent after the post request passes.
        t.waitFor("zone change", () -> t.dispatch.received("101").lastIndexOf("Z12") > t.dispatch.received("101").indexOf("P12"), 10);
    }
}
