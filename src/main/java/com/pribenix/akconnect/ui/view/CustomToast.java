/*
 * Shows a toast anchored at the bottom of the screen. Its view is inflated from toast_layout, and
 * the message goes into toast_message_view. Each static helper builds a new CustomToast and shows
 * it immediately, and the resource variant resolves the string id first.
 */
package com.pribenix.akconnect.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.akconnect.R;

public class CustomToast extends Toast {

    private final Context context;


    public CustomToast(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * If the id cannot be resolved, the stack trace is printed and the toast is still shown, with
     * a null message.
     */
    public static void showResourceMessage(Context context, int resID, int duration) {
        String message = null;
        try {
            message = context.getString(resID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CustomToast.showMessage(context, message, duration);
    }

    public static void showMessage(Context context, String text, int duration) {
        CustomToast customToast = new CustomToast(context);
        customToast.displayMessage(text, duration);
    }

    private void displayMessage(String text, int duration) {
        // Inflating with no parent means the layout root's own layout parameters are not applied;
        // a null result shows nothing.
        View view = LayoutInflater.from(this.context).inflate(R.layout.toast_layout, null);
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.toast_message_view);
            textView.setText(text);
            this.setMargin(0, 0);
            this.setGravity(Gravity.BOTTOM, 0,0);
            this.setDuration(duration);
            this.setView(view);
            this.show();
        }
    }
}
