/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener of Google Play services
 * (play-services-tasks). The real one needs Google Play services, a host program this machine
 * lacks, so this plain stand-in lets ZoneQueryMapFragment run.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
