package com.pribenix.akconnect.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.pribenix.akconnect.R;
import com.pribenix.upnp.log.LogUtil;

/**
 * Base for non-cancelable, frameless dialogs. Window size and gravity come from overridable
 * getters. Volume keys go to the owning activity when it implements VolumeKeyListener, and Back
 * dismisses.
 */
public abstract class BaseDialogFragment extends DialogFragment
                                         implements DialogInterface.OnKeyListener {
    // Log tag to print out logs.
    protected final String logTag = LogUtil.getTag(getClass());

    // Interface definition for a callback to be invoked when Volume Key is pressed.
    public interface VolumeKeyListener {
        // Called when Volume Down is pressed.
        void onVolumeDown();

        // Called when Volume Up is pressed.
        void onVolumeUp();
    }

    /**
     * Types of buttons within dialog.
     */
    public enum ButtonType {
        // Negative button
        NEGATIVE_BUTTON,
        // Neutral button
        NEUTRAL_BUTTON,
        // Positive button
        POSITIVE_BUTTON
    }

    /**
     * Set in onActivityCreated; stays null when the activity does not implement VolumeKeyListener.
     */
    private VolumeKeyListener callback = null;

    /**
     * Get width of dialog.
     * @return width of dialog
     */
    protected int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Get height of dialog.
     * @return height of dialog
     */
    protected int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Get gravity of dialog.
     * @return gravity of dialog
     */
    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    /**
     * Method to handle volume down key.
     */
    protected void handleVolumeDown() {
        if (callback != null) {
            callback.onVolumeDown();
        }
    }

    /**
     * Method to handle volume up key.
     */
    protected void handleVolumeUp() {
        if (callback != null) {
            callback.onVolumeUp();
        }
    }

    /**
     * Method to handle back key.
     */
    protected void handleBack() {
        // setCancelable(false) stops the dialog from cancelling itself on Back. onKey consumes
        // Back and routes it here, so subclasses can override this to keep the dialog open.
        dismiss();
    }

    /**
     * Hide keyboard if it is being shown.
     */
    protected void hideKeyboard() {
        // Uses the focused view's window token. With no focused view the keyboard is left as is.
        Activity activity = getActivity();
        Dialog dialog = getDialog();
        if (activity != null && dialog != null) {
            // Hide keyboard
            View curFocus = dialog.getCurrentFocus();
            if (curFocus != null) {
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(curFocus.getWindowToken(), 0);
                }
            }
        }
    }

    /*** Implementation of Activity/Fragment lifecycle methods *****************/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // setStyle must run before onCreateDialog creates the dialog for the frameless style to
        // take effect.
        super.onCreate(savedInstanceState);

        // Set dialog not to be cancelable
        setCancelable(false);
        // Set no frame style for dialog
        setStyle(DialogFragment.STYLE_NO_FRAME,
                 R.style.DialogNoFrameStyle);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Add key listener for volume up/down and back keys
        dialog.setOnKeyListener(this);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Configure dialog size
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Applied here because the dialog window exists only after onCreateDialog.
                // Subclasses change size through the getters, not by editing the window.
                lp.width = getDialogWidth();
                lp.height = getDialogHeight();
                lp.gravity = getDialogGravity();
                window.setAttributes(lp);
            }
        }
        // Get callback listener from owner activity.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Without this interface, volume keys are still consumed by onKey but do nothing.
            if (activity instanceof VolumeKeyListener)
                callback = (VolumeKeyListener)activity;
        }
    }

    /////////////////////////////////////////////////////////////
    // Implementation of OnKeyListener interface
    /////////////////////////////////////////////////////////////

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = true;
        // Only ACTION_DOWN triggers handlers, so each press acts once. Key-up events return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (LogUtil.isEnabled())
                    LogUtil.error(logTag, "##### onKey: KEYCODE_VOLUME_DOWN #####");
                handleVolumeDown();
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (LogUtil.isEnabled())
                    LogUtil.error(logTag, "##### onKey: KEYCODE_VOLUME_UP #####");
                handleVolumeUp();
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (LogUtil.isEnabled())
                    LogUtil.error(logTag, "##### onKey: KEYCODE_BACK #####");
                handleBack();
            } else {
                // Other keys return false, so the dialog's normal key handling applies.
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}
