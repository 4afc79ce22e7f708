/*
 * WebView that forwards each scroll position change, after the default handling, to a single
 * optional listener along with the new and previous offsets.
 */
package com.pribenix.akconnect.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class WebViewCompat extends WebView {

    private OnScrollChangedListener scrollListener = null;

    public WebViewCompat(Context context) {
        super(context);
    }

    public WebViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);

        if (scrollListener != null)
            scrollListener.onScrollChanged2(this, l, t, oldL, oldT);
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        scrollListener = onScrollChangedListener;
    }

    public interface OnScrollChangedListener {
        /**
         * Receives this view, its new left and top scroll offsets, then the old ones.
         */
        void onScrollChanged2(View view, int l, int t, int oldL, int oldT);
    }
}
