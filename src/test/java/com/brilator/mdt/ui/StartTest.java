/*
 * Starts the terminal with known and unknown device ids and checks what start-up does with each. A
 * known cab 101 gets its cab data, a text-message file and a version-check timestamp, then shows
 * its header. After Start App it connects, shows the startup screen and the driver rating. An
 * unknown device gets an error dialog naming both ids, and dismissing that dialog finishes the
 * activity.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.CabData;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start the terminal, identify the cab and show the startup screen. */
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
        // The cab number is filled in asynchronously, so the test waits for it before reading any
        // other cab data.
        t.waitFor("cab 101", () -> "101".equals(AppManager.getCabData().getCabNumber()), 20);
        LoginTest.enterDriverNumber(t, "501");
        t.waitFor("drivers website gate", () -> t.shows("Start App"), 10);
        // These values come from the cab data loaded for cab 101; the paper size of 58 is the one
        // the receipt printer test relies on.
        CabData cab = AppManager.getCabData();
        assertEquals("1", cab.getFleetId());
        assertEquals("COLOR", cab.getTopLightType());
        assertEquals("1", cab.getBackSeat());
        assertEquals(58, cab.getPrinterPaperSize());
        assertTrue(new File(t.activity.getFilesDir(), "text-messages.dat").exists());
        // A positive update_chek_time in the MDTSettings preferences is the sign that the version
        // check ran during start-up.
        t.waitFor("version check", () -> t.activity.getSharedPreferences("MDTSettings", Context.MODE_PRIVATE)
                .getLong("update_chek_time", 0) > 0, 10);
        assertTrue(t.shows("MDT V1.9.28 Cab: 101"));
        t.click(R.id.btnStartApp);
        t.waitFor("dispatch connection", t::connected, 20);
        t.waitFor("startup screen", () -> t.shows("Logon") && t.shows("Settings") && t.shows("Exit"), 10);
        t.waitFor("driver rating", () -> t.shows("4.8"), 10);
    }

    @Test
    public void unknownDeviceGetsTheCabNotFoundErrorWithItsIds() throws Exception {
        // Neither the MAC address nor the second id belongs to a known cab.
        t = Terminal.start("5c:cf:7f:00:09:09", "feedbeef00000909");
        // The message lists the second id first, then the MAC with its colons turned into dashes.
        String error = "This device could not be identified as a cab. Code 1: feedbeef00000909\nCode 2: 5c-cf-7f-00-09-09";
        t.waitFor("error dialog", () -> t.dialogs().contains(error), 20);
        // Presses the positive button of every alert still showing, because the test does not hold
        // a reference to the error dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog) {
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        t.pump();
        // The pump runs the click's effects, after which the activity must be finishing.
        assertTrue(t.activity.isFinishing());
    }
}
