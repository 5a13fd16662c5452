package com.priratra.globallibs.base;

import androidx.fragment.app.DialogFragment;

/**
 * A DialogFragment that can be closed whatever the state of its activity.
 */
public class BaseFragmentDialog extends DialogFragment {

    public void close() {
        if (isAdded()) dismissAllowingStateLoss();
    }
}
