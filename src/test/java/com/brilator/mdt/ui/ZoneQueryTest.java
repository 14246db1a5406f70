/*
 * Checks the zone lookup and the nearby-zones map of a logged-in cab 101 that is available in zone
 * 12. The lookup dialog's text field is found by walking its views. Zone 12 is typed and
 * confirmed, and the test waits for the ZQ12 query, the table row and the spoken summary. A zone
 * position from dispatch then brings up Nearby Zones. On its map, each zone polygon is identified
 * by its tag and checked for its fill colour, along with the marker count.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polygon;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Zone query (cabs per zone) from Options, and the nearby-zones map of an AT cab. */
@RunWith(RobolectricTestRunner.class)
public class ZoneQueryTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /**
     * Searches depth-first for the first EditText, trying children in index order before the view
     * itself; it returns null when the tree holds none.
     */
    private static EditText edit(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    @Test
    public void zoneLookupFillsTheTableAndTheMapColoursZones() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.625);

        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_zone_lookup);
        // The lookup dialog is the latest dialog shown, taken as an AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(d.getWindow().getDecorView()).setText("12");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Typing 12 and confirming must send ZQ12 to dispatch.
        t.waitFor("zone query", () -> t.dispatch.received("101").contains("ZQ12"), 10);
        // The table must contain both the zone name and the cab count of 1.
        t.waitFor("zone table", () -> t.screen().containsAll(java.util.List.of("NORTHEAST", "1")), 10);
        t.waitFor("zone query spoken", () -> t.spoken().stream().anyMatch(s -> s.contains("NORTHEAST, one cab")), 10);

        // The position reply brings up the main screen with its Nearby Zones button.
        t.dispatch.sendToCab("101", "Zone 12 Position 1");
        t.waitFor("main screen", () -> t.shows("Nearby Zones"), 10);
        t.click(R.id.btn_nearby_zones);
        // A one-element array lets the map callback's lambda store the map for the wait below.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) t.activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // Polygons are drawn after the map is ready, so the test waits for all four.
        t.waitFor("zones on the map", () -> map[0] != null && map[0].getPolygons().size() == 4, 10);
        // Keys each polygon's fill colour by its tag, which holds the zone name.
        Map<Object, Integer> fill = new HashMap<>();
        for (Polygon p : map[0].getPolygons()) {
            fill.put(p.getTag(), p.getFillColor());
        }
        // order 7002 and no cab in 11; 101 for order 7001 in 12; nothing in 14
        assertEquals(ZoneQueryMapFragment.POLY_FILL_COLOR_RED, (int) fill.get("NORTHWEST"));
        assertEquals(ZoneQueryMapFragment.POLY_FILL_COLOR_GREEN, (int) fill.get("NORTHEAST"));
        assertEquals(ZoneQueryMapFragment.POLY_FILL_COLOR_BLUE, (int) fill.get("SOUTHEAST"));
        // Four markers are expected on the map, one fewer or more fails the test.
        assertEquals(4, map[0].getMarkers().size());
    }
}
