/*
 * Stand-in for com.google.android.gms.tasks.Task of Google Play services (play-services-tasks).
 * The real one needs Google Play services, a host program this machine lacks, so this plain
 * stand-in lets ZoneQueryMapFragment run. A task that has already succeeded with its result;
 * success listeners get it on the main thread.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
