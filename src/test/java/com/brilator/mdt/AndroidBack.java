package com.brilator.mdt;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as Android handles it, for tests that use it with @Config(shadows = AndroidBack.class):
 * Activity.onBackPressed pops the activity's fragment back stack and finishes the activity only
 * when the stack is empty (Robolectric's own shadow always finishes it).
 */
@Implements(Activity.class)
public class AndroidBack extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        if (activity.getFragmentManager().isStateSaved() || !activity.getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
