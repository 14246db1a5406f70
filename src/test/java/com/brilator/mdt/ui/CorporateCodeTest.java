/*
 * Drives corporate-code payment on a $60 fare: what the code field holds decides whether the code
 * button shows, and each click of the button sends the code and waits for the answer from dispatch
 * to appear as dialog text.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pay by corporate code. */
@RunWith(RobolectricTestRunner.class)
public class CorporateCodeTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        if (t != null) {
            t.stop();
        }
    }

    /**
     * Sets the code field's text directly, then pumps so the screen reacts before the next check.
     */
    private void code(String code) {
        ((TextView) t.activity.findViewById(R.id.txtCorpCode)).setText(code);
        t.pump();
    }

    @Test
    public void corporateCodeShowsTheServersAnswer() throws Exception {
        t = Terminal.logIn("501");
        t.fare("60");
        code("CORP1");
        // The five-character code leaves the button gone.
        assertEquals(View.GONE, t.activity.findViewById(R.id.btnCorpCode).getVisibility());
        code("CORP123456");
        t.click(R.id.btnCorpCode);
        // Of the $60 fare, $50 is approved and $10 remains: 60 − 50 = 10.
        t.waitFor("partial payment", () -> t.dialogs().contains("Partial payment of $50.00 approved, $10.00 left to pay"), 10);
        code("ACME000777");
        t.click(R.id.btnCorpCode);
        t.waitFor("refusal", () -> t.dialogs().contains("Corporate code ACME000777 has no balance left"), 10);
    }
}
