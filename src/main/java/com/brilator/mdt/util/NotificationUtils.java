/*
 * Builds and posts the app's notifications through one NotificationManager that is fetched lazily
 * and shared by every method. The plain text notification always reuses one id. The on-hold order,
 * return-to-airport and web-link notifications use custom RemoteViews layouts whose buttons fire
 * broadcast or activity PendingIntents carrying action codes in extras, and they also set
 * high-priority full-screen intents. Each kind posts under a fixed id from Constants, so showing
 * it again replaces the previous one, and cancelNotification removes by id. Every public method
 * calls init before it touches manager.
 */
package com.brilator.mdt.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.brilator.mdt.Constants;
import com.brilator.mdt.R;
import com.brilator.mdt.app.NotificationBroadcastReceiver;
import com.brilator.mdt.app.OrderBroadcastReceiver;
import com.brilator.mdt.ui.HoldOrderActivity;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.mdt.ui.WebPageActivity;

public class NotificationUtils
{
    private static final String TAG = "NotificationUtils";
    private static final int ID_GENERAL = 1;

    /**
     * Set once by init and reused afterwards; it stays null until init runs with a usable Context.
     */
    private static NotificationManager manager = null;
    private static final Object LOCK = new Object();

    /**
     * Double-checked: the unlocked test skips the lock once the manager exists, and the locked
     * test stops two threads that both passed the first test from each assigning it.
     */
    private static void init(Context context)
    {
        if(manager == null)
        {
            synchronized(LOCK)
            {
                if(manager == null)
                    manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23. For example, FLAG_UPDATE_CURRENT on API 30 becomes
     * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, while on API 22 it is returned unchanged.
     */
    public static int getPendingIntentFlag(int forFlag)
    {
        if(Build.VERSION.SDK_INT >= 23)
            forFlag = forFlag | PendingIntent.FLAG_IMMUTABLE;

        return forFlag;
    }

    public static void sendNotification(Context context, String textValue)
    {
        // Null or blank text posts nothing.
        if(context == null || textValue == null || "".equals(textValue.trim()))
            return;

        try
        {
            init(context);
            // Every call posts under ID_GENERAL, so a new text replaces the previous one instead
            // of stacking. Any failure is swallowed.
            Notification n = new NotificationCompat.Builder(context, "com.brilator.mdt").setSmallIcon(R.drawable.icon).setContentText(textValue).build();
            manager.notify(ID_GENERAL, n);
        }
        catch(Exception ignored) {}
    }

    public static void showOnHoldOrderConfirmationScreen(final Activity context, final int id, final String address, final String time)
    {
        // Ids of zero or below are ignored, so the extras always carry a positive order id.
        if(context == null || id <= 0)
            return;

        init(context);

        // Accept and reject share an action and component and differ only in extras, which
        // PendingIntent matching ignores. Their separate request codes keep them apart, and
        // FLAG_CANCEL_CURRENT cancels any earlier pair, so buttons in an older notification stop
        // firing.
        Intent intentReject = new Intent(context, OrderBroadcastReceiver.class);
        intentReject.setAction("com.brilator.mdt.broadcast.order.on.hold.action");
        intentReject.putExtra("on.hold.order.id", id);
        intentReject.putExtra("on.hold.order.action", 7);

        Intent intentAccept = new Intent(context, OrderBroadcastReceiver.class);
        intentAccept.setAction("com.brilator.mdt.broadcast.order.on.hold.action");
        intentAccept.putExtra("on.hold.order.id", id);
        intentAccept.putExtra("on.hold.order.action", 6);

        PendingIntent pIntentReject = PendingIntent.getBroadcast(context, Constants.BROADCAST_REQUEST_CODE_REJECT, intentReject, getPendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        PendingIntent pIntentAccept = PendingIntent.getBroadcast(context, Constants.BROADCAST_REQUEST_CODE_ACCEPT, intentAccept, getPendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));

        RemoteViews notificationLayout = new RemoteViews(MainActivity.packageName, R.layout.onhold_order_notification);
        notificationLayout.setOnClickPendingIntent(R.id.btnAccept, pIntentAccept);
        notificationLayout.setOnClickPendingIntent(R.id.btnReject, pIntentReject);

        notificationLayout.setCharSequence(R.id.txt_title, "setText", "On-Hold Order");
        notificationLayout.setCharSequence(R.id.txt_msg, "setText", "Address: " + address + ", Time: " + time);

        Intent fsIntent = new Intent(context, HoldOrderActivity.class);
        fsIntent.setAction("com.brilator.mdt.broadcast.order.on.hold.action");
        fsIntent.putExtra("on.hold.order.id", id);
        fsIntent.putExtra("on.hold.order.action", 5);
        fsIntent.putExtra("on.hold.order.address", address);
        fsIntent.putExtra("on.hold.order.time", time);
        // Both activity PendingIntents use request code 0 for HoldOrderActivity, but only this one
        // sets an action, so they do not match each other. FLAG_UPDATE_CURRENT then refreshes each
        // one's extras for the new order.
        PendingIntent fsPendingIntent = PendingIntent.getActivity(context, 0, fsIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intentNotify = new Intent(context, HoldOrderActivity.class);
        intentNotify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentNotify.putExtra("on.hold.order.id", id);
        intentNotify.putExtra("on.hold.order.address", address);
        intentNotify.putExtra("on.hold.order.time", time);
        PendingIntent pendingIntentNotify = PendingIntent.getActivity(context, 0, intentNotify, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // Uses the android.resource URI form, with a numeric resource id after the package name
        // instead of an R constant.
        Uri sound = Uri.parse("android.resource://" + MainActivity.packageName + "/2131623947");

        // The notification removes itself after 30 seconds or when tapped. The full-screen intent,
        // together with high priority, asks the system to show HoldOrderActivity as a full-screen
        // alert.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "com.brilator.mdt.on.hold.order")
                        .setSmallIcon(R.drawable.icon)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(notificationLayout)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setOnlyAlertOnce(false)
                        .setShowWhen(true)
                        .setSound(sound)
                        .setTimeoutAfter(30000L)
                        .setContentIntent(pendingIntentNotify)
                        .setAutoCancel(true)
                        .setFullScreenIntent(fsPendingIntent, true);

        Notification onHoldOrderNotification = builder.build();
        manager.notify(Constants.NOTIFICATION_ID_ON_HOLD_ORDER, onHoldOrderNotification);
    }

    public static void showReturnToAirportScreen(Activity context, boolean isOhare, boolean isMidway)
    {
        // With neither airport flag set there is nothing to offer, so nothing is posted.
        if(context == null || (!isOhare && !isMidway))
            return;

        init(context);

        // The reject intent carries no command extra, while the airport intents carry RETORD or
        // RETMDW. All three get their own request code so they stay distinct PendingIntents even
        // though they differ only in extras.
        Intent intentReject = new Intent(context, NotificationBroadcastReceiver.class);
        intentReject.setAction("com.brilator.mdt.broadcast.return.to.airport.action");

        Intent intentRetToORD = new Intent(context, NotificationBroadcastReceiver.class);
        intentRetToORD.setAction("com.brilator.mdt.broadcast.return.to.airport.action");
        intentRetToORD.putExtra("extra.return.to.airport.command", "RETORD");

        Intent intentRetToMDW = new Intent(context, NotificationBroadcastReceiver.class);
        intentRetToMDW.setAction("com.brilator.mdt.broadcast.return.to.airport.action");
        intentRetToMDW.putExtra("extra.return.to.airport.command", "RETMDW");

        PendingIntent pIntentReject = PendingIntent.getBroadcast(context, Constants.BROADCAST_REQUEST_CODE_REJECT, intentReject, getPendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        PendingIntent pIntentRetToORD = PendingIntent.getBroadcast(context, Constants.BROADCAST_REQUEST_CODE_RET_TO_ORD, intentRetToORD, getPendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        PendingIntent pIntentRetToMDW = PendingIntent.getBroadcast(context, Constants.BROADCAST_REQUEST_CODE_RET_TO_MDW, intentRetToMDW, getPendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));

        RemoteViews layout = new RemoteViews(MainActivity.packageName, R.layout.return_to_airport_notification);
        if(isOhare)
        {
            layout.setViewVisibility(R.id.btn_return_to_ohare, View.VISIBLE);
            layout.setOnClickPendingIntent(R.id.btn_return_to_ohare, pIntentRetToORD);
        }
        if(isMidway)
        {
            layout.setViewVisibility(R.id.btn_return_to_midway, View.VISIBLE);
            layout.setOnClickPendingIntent(R.id.btn_return_to_midway, pIntentRetToMDW);
        }

        layout.setOnClickPendingIntent(R.id.btnReject, pIntentReject);

        // When both airports are set, both buttons keep their layout labels and reject reads
        // "None". With one airport, only that button is made visible and labelled "Yes", and the
        // other keeps whatever visibility the layout declares.
        if(isOhare && isMidway)
        {
            layout.setCharSequence(R.id.txt_title, "setText", "MDW/ORD Busy");
            layout.setCharSequence(R.id.txt_msg, "setText", "What airport would you proceed to immediately?");
            layout.setViewVisibility(R.id.btn_return_to_ohare, View.VISIBLE);
            layout.setOnClickPendingIntent(R.id.btn_return_to_ohare, pIntentRetToORD);
            layout.setViewVisibility(R.id.btn_return_to_midway, View.VISIBLE);
            layout.setOnClickPendingIntent(R.id.btn_return_to_midway, pIntentRetToMDW);
            layout.setCharSequence(R.id.btnReject, "setText", "None");
        }
        else if(isOhare)
        {
            layout.setCharSequence(R.id.txt_title, "setText", "ORD Busy");
            layout.setCharSequence(R.id.txt_msg, "setText", "Will you proceed to O'Hare immediately?");
            layout.setViewVisibility(R.id.btn_return_to_ohare, View.VISIBLE);
            layout.setCharSequence(R.id.btn_return_to_ohare, "setText", "Yes");
            layout.setOnClickPendingIntent(R.id.btn_return_to_ohare, pIntentRetToORD);
        }
        else
        {
            layout.setCharSequence(R.id.txt_title, "setText", "MDW Busy");
            layout.setCharSequence(R.id.txt_msg, "setText", "Will you proceed to Midway immediately?");
            layout.setViewVisibility(R.id.btn_return_to_midway, View.VISIBLE);
            layout.setCharSequence(R.id.btn_return_to_midway, "setText", "Yes");
            layout.setOnClickPendingIntent(R.id.btn_return_to_midway, pIntentRetToMDW);
        }

        // Only a full-screen intent is set here, with no content intent or sound. SINGLE_TOP
        // reuses MainActivity instead of stacking a new copy when it is already on top.
        Intent fsIntent = new Intent(context, MainActivity.class);
        fsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent fsPendingIntent = PendingIntent.getActivity(context, 0, fsIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "com.brilator.mdt.return.to.airport")
                        .setSmallIcon(R.drawable.icon)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(layout)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setOnlyAlertOnce(false)
                        .setShowWhen(true)
                        .setTimeoutAfter(30000L)
                        .setFullScreenIntent(fsPendingIntent, true);

        Notification notification = builder.build();
        manager.notify(Constants.NOTIFICATION_ID_RET_TO_AIRPORT, notification);
    }

    public static void showWebPageLinkNotification(Activity context, String link, String subject, String message)
    {
        // Posts nothing unless AppUtils.isNotEmptyAndNull accepts both link and message; subject
        // goes into the title unchecked.
        if(context == null || !AppUtils.isNotEmptyAndNull(link) || !AppUtils.isNotEmptyAndNull(message))
            return;

        init(context);

        Intent intentShow = new Intent(context, WebPageActivity.class);
        intentShow.setAction("com.brilator.mdt.broadcast.web.page.link.action");
        intentShow.putExtra("web.page.link", link);
        intentShow.putExtra("web.page.link.message", message);
        intentShow.putExtra("web.page.link.action", 10);

        // One PendingIntent serves the Show button, taps on the notification and the full-screen
        // launch, and each carries action code 10 and the link.
        PendingIntent pIntentShow = PendingIntent.getActivity(context, 0, intentShow, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intentCancel = new Intent(context, NotificationBroadcastReceiver.class);
        intentCancel.setAction("com.brilator.mdt.broadcast.web.page.link.action");
        intentCancel.putExtra("web.page.link.action", 11);
        // Request code 10 with FLAG_CANCEL_CURRENT replaces any earlier cancel intent of this
        // kind. Unlike the other two custom notifications, this one has no timeout or auto-cancel,
        // so it stays until dismissed or cancelled.
        PendingIntent pIntentCancel = PendingIntent.getBroadcast(context, 10, intentCancel, getPendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));

        RemoteViews notificationLayout = new RemoteViews(MainActivity.packageName, R.layout.notification_show_webpage);
        notificationLayout.setOnClickPendingIntent(R.id.btnShow, pIntentShow);
        notificationLayout.setOnClickPendingIntent(R.id.btnCancel, pIntentCancel);
        notificationLayout.setCharSequence(R.id.txt_title, "setText", subject);
        notificationLayout.setCharSequence(R.id.txt_msg, "setText", message);

        Uri sound = Uri.parse("android.resource://" + MainActivity.packageName + "/2131623950");

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "com.brilator.mdt.web.page.link")
                        .setSmallIcon(R.drawable.icon)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(notificationLayout)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setOnlyAlertOnce(false)
                        .setShowWhen(true)
                        .setSound(sound)
                        .setContentIntent(pIntentShow)
                        .setFullScreenIntent(pIntentShow, true);

        Notification notification = builder.build();
        manager.notify(Constants.NOTIFICATION_ID_WEB_PAGE_LINK, notification);
    }

    /**
     * A failing cancel is logged and not rethrown, so callers can cancel an id that may never have
     * been posted.
     */
    public static void cancelNotification(Context context, int notificationId)
    {
        init(context);
        // Guards the case where getSystemService returned null.
        if(manager != null)
        {
            try
            {
                manager.cancel(notificationId);
            }
            catch(Exception e)
            {
                Log.w(TAG, "error while trying to cancel notification for id '" + notificationId +
                        "', error message '" + e.getMessage() + "'", e);
            }
        }
    }
}
