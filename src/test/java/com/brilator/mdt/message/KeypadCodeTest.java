/*
 * Checks which of eleven keypad codes MsgManager.isValidMessage accepts in five order states, set
 * through the StatusData shared from AppManager. Every state after the first starts from
 * setNoOrder, so the flag set before it doesn't carry over.
 */
package com.brilator.mdt.message;

import static org.junit.Assert.assertEquals;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.StatusData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which keypad codes MsgManager lets through in each state of the cab's order. */
@RunWith(RobolectricTestRunner.class)
public class KeypadCodeTest {

    /**
     * valid() keeps the accepted codes in this order, so every expected list below must follow it.
     */
    private static final String[] CODES = {"4", "5000", "500", "0", "DAR7001", "LOADED", "5811", "CO", "5100", "REJORD", "Z12"};

    /**
     * Filters CODES through isValidMessage against whatever state StatusData holds at the moment
     * of the call.
     */
    private static List<String> valid() {
        List<String> ok = new ArrayList<>();
        for (String c : CODES) {
            if (MsgManager.isValidMessage(c)) {
                ok.add(c);
            }
        }
        return ok;
    }

    @Test
    public void codesValidInEachOrderState() {
        StatusData s = AppManager.getStatusData();
        s.setNoOrder();
        // With no order, every code passes except "5100".
        assertEquals(List.of("4", "5000", "500", "0", "DAR7001", "LOADED", "5811", "CO", "REJORD", "Z12"), valid());
        s.setAcceptOrder(true);
        assertEquals(List.of("4", "500", "5811", "CO"), valid());
        // Clears the accepted-order flag before setting on-site; otherwise both flags would be on
        // together.
        s.setNoOrder();
        s.setOnSite(true);
        assertEquals(List.of("0", "DAR7001", "LOADED", "5811", "CO"), valid());
        s.setNoOrder();
        s.setOrderLoaded(true);
        assertEquals(List.of("5000", "LOADED", "CO"), valid());
        s.setNoOrder();
        s.setCabTenSix(true);
        assertEquals(List.of("4", "5000", "CO"), valid());
    }
}
