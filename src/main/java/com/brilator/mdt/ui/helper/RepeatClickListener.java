/*
 * Turns press-and-hold into repeated clicks. On touch down it marks the view pressed and posts the
 * runnable after initInterval. The runnable fires longClickListener and reposts itself every
 * interval while the view stays enabled. On release, singleClickListener fires only if no repeat
 * ran. onTouch and the runnable share the view, handler and counter, and the view is set on down
 * and cleared on release.
 */
package com.brilator.mdt.ui.helper;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatClickListener implements View.OnTouchListener {

    private View view;
    private final View.OnClickListener singleClickListener;
    private final View.OnClickListener longClickListener;
    /**
     * A Handler created with no arguments binds to the Looper of the constructing thread, so this
     * listener must be built on a thread that has one.
     */
    private Handler handler = new Handler();
    private int initInterval;
    private final int interval;
    /**
     * Counts the repeats in the current press; zero at release means a plain tap.
     */
    private int counter = 0;

    public RepeatClickListener(int initialInterval, int normalInterval,
                               View.OnClickListener singleClickListener, View.OnClickListener longClickListener) {
        // At least one listener is required, but either one may be null.
        if (longClickListener == null && singleClickListener == null) {
            throw new IllegalArgumentException(
                    "both signleClickListener and longClickListener cannot be null");
        }
        // Zero is accepted and posts the runnable with no delay.
        if (initialInterval < 0 || normalInterval < 0) {
            throw new IllegalArgumentException("initial interval and interval must be greater than 0");
        }
        this.initInterval = initialInterval;
        this.interval = normalInterval;
        this.longClickListener = longClickListener;
        this.singleClickListener = singleClickListener;
    }

    private Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            // If a listener disables the view, the next run stops repeating and clears the pressed
            // state.
            if (view.isEnabled()) {
                // With initInterval 400, interval 100 and a 650 ms hold, runs happen at 400, 500
                // and 600 ms. That gives three long clicks and a counter of 3, so the release
                // fires no single click.
                handler.postDelayed(this, interval);
                counter++;
                if (longClickListener != null) {
                    longClickListener.onClick(view);
                }
            } else {
                // if the view was disabled by the clickListener, remove the
                // callback
                handler.removeCallbacks(handlerRunnable);
                view.setPressed(false);
                view = null;
            }

        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                counter = 0;
                this.view = view;
                view.setPressed(true);
                // Removing any pending run first stops a second down from queuing two chains.
                handler.removeCallbacks(handlerRunnable);
                handler.postDelayed(handlerRunnable, initInterval);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(handlerRunnable);
                view.setPressed(false);
                // CANCEL is handled like UP, except that only a release with no repeats fires the
                // single click.
                if (event.getAction() == MotionEvent.ACTION_UP && counter == 0 && singleClickListener != null) {
                    singleClickListener.onClick(view);
                }
                // Clearing the stored view ends this press; the next down sets it again.
                this.view = null;
                return true;
        }
        // Other actions, such as ACTION_MOVE, are not consumed.
        return false;
    }
}
