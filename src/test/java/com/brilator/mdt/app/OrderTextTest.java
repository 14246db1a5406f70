/*
 * Checks how AppManager.handleAddress turns a multi-line order text into an OrderBean: one order
 * with a street pickup, a destination and a due time, and one with an airport pickup, a flat rate,
 * a tip, a voucher, a flight and flags. Some results are not in the bean but in AppManager's order
 * position and status data, so the tests read those as well.
 */
package com.brilator.mdt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilator.mdt.util.OrderBean;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the order-text parser (AppManager.handleAddress), parsing only. */
@RunWith(RobolectricTestRunner.class)
public class OrderTextTest {

    /**
     * Joins the lines with the platform's line separator. Both tests pass the same id 1 and flag
     * true.
     */
    private static OrderBean parse(String... lines) {
        return AppManager.handleAddress(1L, String.join(System.getProperty("line.separator"), lines), true);
    }

    @Test
    public void pickupDestinationAndDueTime() {
        // The "+2" after PLACE stays part of the place name, while the "+3" after ST becomes the
        // passenger count. A blank STATE still comes back as IL.
        OrderBean o = parse("PLACE: Hotel Lakeview +2", "ST: 4200 N WESTERN AVE +3", "TOWN: CHICAGO", "STATE: ",
                "LAT:41959000 LON:-87688000", "DEST: - - TOWN: OHARE", "NAME: Raj Patel", "CELL: 3125550102",
                "DUE: 01-01 00:30", "CONF: C7002", "SPEC: Ring twice");
        assertEquals("Hotel Lakeview +2", o.getPickupPlaceName());
        assertEquals(3, o.getNumPassengers());
        // The street is padded with spaces, and N and AVE are written out in full.
        assertEquals("  4200 NORTH WESTERN AVENUE ", o.getPickupStreet1());
        assertEquals("IL", o.getPickupState());
        assertEquals("41959000", AppManager.getOrderPosition().getLatitude());
        // An OHARE destination town fills street 1 with the airport's name, while the city keeps
        // the text as given.
        assertEquals("O'Hare Airport", o.getDropOffStreet1());
        assertEquals("OHARE", o.getDropOffCity());
        assertEquals("3125550102", o.getCallbackNumber());
        assertEquals("C7002", o.getConfNumber());
        assertEquals("Ring twice", o.getSpecialInstructions());
        Calendar now = Calendar.getInstance();
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(o.getPickupTime());
        // The due date 01-01 falls in next year unless the current month is January, because MONTH
        // counts from 0. In March the expected year is one more than now's; in January it is the
        // same.
        assertEquals(now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) > 0 ? 1 : 0), due.get(Calendar.YEAR));
        // Parsing an order leaves the accept-order flag off.
        assertFalse(AppManager.getStatusData().isAcceptOrder());
    }

    @Test
    public void airportRatesTipVoucherAndFlags() {
        // With LAT:0 LON:0 at an O'Hare pickup, the latitude comes back as a fixed value.
        OrderBean o = parse("PLACE: O'Hare", "TERMINAL 3 DEPARTURES", "LAT:0 LON:0", "$25.00 (Flat Rate: Downtown)", "TIP: 15%",
                "Corp Spec. Inst.: Call on arrival Voucher#: 123", "Airline: United, Flight#: UA512", "NONAV", "NOTOPLIGHT");
        assertEquals("O'Hare", o.getPickupCity());
        assertEquals("41.977449", o.getPickupLat());
        assertEquals(25.0f, o.getTotalRate(), 0.001);
        assertEquals(15.0f, o.getTip(), 0.001);
        assertTrue(o.isTipAsPercent());
        assertEquals("Call on arrival", o.getCorpSpecialInstructions());
        assertEquals("123", o.getVoucherNumber());
        assertEquals("United", o.getAirline());
        assertEquals("UA512", o.getFlightNumber());
        // NONAV turns auto navigation off. NOTOPLIGHT is parsed here but not checked.
        assertFalse(o.isAutoNavigation());
    }
}
