package com.brilator.mdt.ui;

/**
 * The activity asks the current fragment this before handling back.
 */
public interface BaseFragment {
    /**
     * Tells whether the activity may process the back button while this
     * fragment is shown
     * 
     * @return true if the activity may process the back button
     */

    public boolean isBackAllowed();
}
