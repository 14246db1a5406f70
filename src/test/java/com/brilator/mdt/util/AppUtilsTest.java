/*
 * Unit checks of AppUtils helpers used for fares, distances and bids. Currency text is checked
 * under a German default locale, which is restored afterwards. Distances are checked in miles and
 * yards, along with one-decimal rounding. The zone number is taken after "Bid" in order text.
 * Spoken or typed bid numbers are converted to digits.
 */
package com.brilator.mdt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilator.gps.databeans.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The rules behind fares, distances and bids: currency text, miles and yards, the open-order zone
 * and spoken bid numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void currencyIsPlainTextRoundedHalfUpInAnyLocale() {
        // The default locale is changed to one with a comma as decimal separator, to show the
        // output always uses a point; finally restores it so later tests keep their locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1234.50", AppUtils.formatNumberToCurrency(1234.5));
            // Half-up rounding: 0.005 gives 0.01, the float 1.005f gives 1.01, and round(2.675)
            // gives 2.68.
            assertEquals("0.01", AppUtils.formatNumberToCurrency(0.005));
            assertEquals("1.01", AppUtils.formatNumberToCurrency(1.005f));
            assertEquals("3.00", AppUtils.formatNumberToCurrency(3));
            assertEquals(2.68, AppUtils.round(2.675), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void distancesAreMilesAndYards() {
        // O'Hare to the Loop is 15.75 miles; one degree of latitude is 69.1 miles.
        Coordinate ohare = new Coordinate("41.9786", "-87.9048");
        assertEquals(15.75, AppUtils.calculateDistance(ohare, new Coordinate("41.8781", "-87.6298")), 0.05);
        assertEquals(69.1, AppUtils.findDistance(new Coordinate("41.0", "-87.9"), new Coordinate("42.0", "-87.9")), 0.05);
        // With 1760 yards to a mile, half a mile is 880 yards.
        assertEquals(880, AppUtils.getDistanceInYards(0.5), 0);
        // Distances are rounded to one decimal, so 2.36 becomes 2.4 and 0.04 becomes 0.
        assertEquals(2.4, AppUtils.getRoundedDistance(2.36), 0);
        assertEquals(0, AppUtils.getRoundedDistance(0.04), 0);
    }

    @Test
    public void openOrderNamesTheZoneAfterBid() {
        // The number after "Bid" is the zone, and a trailing period is not part of it; text with
        // no number after Bid gives null.
        assertEquals("5", AppUtils.extractZoneKeypad("12 Main St. Bid 5."));
        assertEquals("31", AppUtils.extractZoneKeypad("O'Hare Terminal 2, Bid 31"));
        assertNull(AppUtils.extractZoneKeypad("Dispatcher: Bid now"));
    }

    @Test
    public void spokenBidBecomesDigits() {
        // Number words, digits and digit-by-digit words all give 21; a prefix word and a hyphen
        // are tolerated, hundreds are added, and a word that is no number gives an empty string.
        assertEquals("21", AppUtils.convertStringToNumberForBid("twenty one"));
        assertEquals("21", AppUtils.convertStringToNumberForBid("21"));
        assertEquals("21", AppUtils.convertStringToNumberForBid("two one"));
        assertEquals("23", AppUtils.convertStringToNumberForBid("Zone Twenty-Three"));
        assertEquals("105", AppUtils.convertStringToNumberForBid("one hundred five"));
        assertEquals("", AppUtils.convertStringToNumberForBid("cancel"));
    }
}
