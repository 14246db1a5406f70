/*
 * Gives driver 502 today's date as birthday. The driver logs into cab 101 over Wi-Fi without
 * zoning in, which must bring up BirthdayFragment. Closing it must send a "birthday 502" report
 * over HTTP.
 */
package com.brilator.mdt.ui;

import android.os.SystemClock;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.standin.DispatchStandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On the driver's birthday the log in brings the birthday screen; closing it is reported. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void birthdayScreenAfterLogin() throws Exception {
        // the device's clock shows today's date, as on a terminal
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The birthday is stored as yyyy-MM-dd for today's date.
        DispatchStandIn.start().driver("502").addProperty("birthday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        t = Terminal.startApp(Terminal.CAB_101_WIFI);
        t.click(R.id.btnLogon);
        t.type("502");
        t.click(R.id.btnLoginNoZone);
        t.waitFor("birthday screen", () -> UIManager.getInstance().getCurrentFragment() instanceof BirthdayFragment, 20);
        t.click(R.id.btn_close);
        t.waitFor("delivery report", () -> DispatchStandIn.http().reports("101").contains("birthday 502"), 10);
    }
}
