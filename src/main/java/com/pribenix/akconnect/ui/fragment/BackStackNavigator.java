package com.pribenix.akconnect.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Interface for back stack manipulation delegated to another Fragment.
 */

public interface BackStackNavigator {

    /** Show the given child Fragment and add it to back stack. */
    void showChildFragment(Fragment f);

    /** Check if back press is handled by the delegated fragment. */
    boolean handleBackPress();

    /** Clear back stack and show root Fragment (BackStackNavigator implementation should know it). */
    boolean popToRoot();
}
