/*
 * Runs cab 503 through the school order screens. These are the current order, today's list holding
 * a completed order, past orders, and then the open list, where one order is put out and another
 * is taken. Dispatcher prompts for loaded confirmation, no load and assignment are then sent, and
 * each is checked through dialogs, speech and the sounds played. Each media player that is created
 * is recorded through ShadowMediaPlayer's create listener, so played can look up sound resources.
 * The static helpers texts, in, back and yes are shared with SchoolLegTest.
 */
package com.brilator.mdt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilator.mdt.AndroidBack;
import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.SchoolOrderBean;
import com.brilator.mdt.databeans.SchoolOrderBeanList;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** School orders listed, put out, taken, the current orders and the dispatcher's school prompts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidBack.class)
public class SchoolOrdersTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    /** The texts of a view and the views inside it. */
    static List<String> texts(View v, List<String> out) {
        // Only visible text views are collected, so hidden labels never match a search.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        // Recurses depth first, and only into view groups, adding texts in child order to the one
        // out list passed down.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** The view with the id in the child (a list row or an order leg) of a parent with that id that shows the text. */
    static View in(Terminal t, int parentId, String text, int id) {
        // Gathers every view in the window with the parent id, since more than one list or leg
        // container may be on screen.
        List<View> parents = new ArrayList<>();
        collect(t.activity.getWindow().getDecorView(), parentId, parents);
        for (View p : parents) {
            for (int i = 0; i < ((ViewGroup) p).getChildCount(); i++) {
                View c = ((ViewGroup) p).getChildAt(i);
                // Each direct child is searched through all its nested texts by substring, and the
                // first matching child's view with the id is returned.
                if (texts(c, new ArrayList<>()).stream().anyMatch(s -> s.contains(text))) {
                    return c.findViewById(id);
                }
            }
        }
        // Fails with t.screen() in the message instead of returning null, so a missing row shows
        // what was on screen.
        throw new AssertionError("no " + text + " on " + t.screen());
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    static void back(Terminal t) {
        // pump after the back press lets the screen change finish before the next click.
        t.activity.onBackPressed();
        t.pump();
    }

    static void yes(Terminal t) {
        // Acts only on the latest alert dialog; an older one still open is left alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.pump();
    }

    private static boolean played(List<ShadowMediaPlayer> sounds, int sound) {
        return sounds.stream().anyMatch(p -> p.getSourceResId() == sound);
    }

    @Test
    public void schoolOrdersAreListedPutOutTakenAndPrompted() throws Exception {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every media source reports a 500 ms length and no preparation delay, so the players can
        // be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        t = Terminal.logInSchoolCab("503");
        // The screens are opened only after the channel mode becomes "A".
        t.waitFor("south cab on channel A", () -> "A".equals(AppManager.getChannelMode()), 10);
        t.click(R.id.btn_current_school_order);
        t.waitFor("current school order", () -> t.shows("1 of 1 - Order #: C7102"), 10);
        back(t);
        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_school_orders_list);
        t.waitFor("today's school orders", () -> t.shows("Leo Grant"), 10);
        // Today's list holds only a completed order, so "Complete" shows and "Accept" must not.
        assertTrue(t.shows("Complete") && !t.shows("Accept"));
        back(t);
        t.click(R.id.btn_past_school_orders_list);
        t.waitFor("past school orders", () -> t.shows("Unbilled"), 10);
        back(t);
        // The second back leaves the options screen, so that btn_school_orders_list is pressed
        // from the main screen.
        back(t);

        t.click(R.id.btn_school_orders_list);
        t.waitFor("open school orders", () -> t.shows("Total Orders: 2 (2 Open)"), 10);
        // btnActionLeft puts the order out once yes confirms it, leaving one open order.
        in(t, R.id.order_list_placeholder, "Mia Chen, Noah Chen", R.id.btnActionLeft).performClick();
        yes(t);
        t.waitFor("put out", () -> t.spoken().contains("School order SO-1001 put out"), 10);
        t.waitFor("the order left", () -> t.shows("Total Orders: 1 (1 Open)"), 10);
        // btnAction1 takes Liam Ortiz's order, giving the two current orders C7102 and C7103.
        in(t, R.id.order_list_placeholder, "Liam Ortiz", R.id.btnAction1).performClick();
        t.waitFor("current orders", () -> t.shows("1 of 2 - Order #: C7102") && t.shows("2 of 2 - Order #: C7103"), 10);
        t.waitFor("in progress", () -> t.spoken().contains("You have 2 school orders in progress!"), 10);
        assertTrue(played(sounds, R.raw.schoolorder));

        // The ask-loaded prompt carries the order, the leg and the students; the dialog that
        // follows lists each student by name.
        t.dispatch.sendToCab("303", "SCH-ASK-LOADED:{\"sfdcOrderNumber\":\"SO-1001\",\"sfdcLegId\":\"L-1001-1\",\"students\":[\"Mia Chen\",\"Noah Chen\"]}");
        t.waitFor("load / no load", () -> t.dialogs().contains("Noah Chen"), 10);
        assertTrue(t.spoken().contains("School order loaded confirmation request received"));
        t.dispatch.sendToCab("303", "SCH-NOLOAD:No load recorded for Noah Chen.");
        t.waitFor("no load alert", () -> t.dialogs().contains("No load recorded for Noah Chen."), 10);
        assertTrue(played(sounds, R.raw.school_noload) && t.spoken().contains("School order no Load confirmed!"));
        t.dispatch.sendToCab("303", "SCH-ASSIGNED:School order SO-1004 assigned to you.");
        t.waitFor("assigned alert", () -> t.dialogs().contains("School order SO-1004 assigned to you."), 10);
        assertTrue(played(sounds, R.raw.school_assigned));

        // today's orders with the no load one in the second row, as the school service lists them
        // (the JVM's HTTP client cuts the unencoded "No Load" status from the app's request)
        SchoolOrderBeanList today = new SchoolOrderBeanList();
        // Builds two orders: SO-0990, complete, and SO-0995 with status No Load, whose first leg
        // is at Pine Grove and second at Kemper Pl.
        today.setOrders(new Gson().fromJson("[{\"sfdcOrderNumber\":\"SO-0990\",\"status\":\"Complete\",\"orderLegs\":"
                + "[{\"sfdcLegId\":\"L-0990-1\",\"passengerName\":\"Leo Grant\"}]},"
                + "{\"sfdcOrderNumber\":\"SO-0995\",\"status\":\"No Load\",\"orderLegs\":"
                + "[{\"sfdcLegId\":\"L-0995-1\",\"address\":\"2900 N PINE GROVE AVE, CHICAGO, IL\",\"passengerName\":\"Ella Park\"},"
                + "{\"sfdcLegId\":\"L-0995-2\",\"address\":\"615 W KEMPER PL, CHICAGO, IL\",\"passengerName\":\"Ella Park\"}]}]",
                SchoolOrderBean[].class));
        // Shows the list straight from the built orders instead of fetching it.
        UIManager.getInstance().showSchoolOrdersListScreen(today);
        t.pump();
        in(t, R.id.order_list_placeholder, "Ella Park", R.id.btnAction1).performClick();
        yes(t);
        // Confirming the Ella Park row starts navigation to the first leg's address, and
        // SCH-LOADED must then appear among dispatch's sent messages for 303.
        assertEquals("google.navigation:q=2900 N PINE GROVE AVE, CHICAGO, IL",
                shadowOf(t.activity).getNextStartedActivity().getData().toString());
        t.waitFor("loaded", () -> t.dispatch.sent("303").contains("SCH-LOADED"), 10);
    }
}
