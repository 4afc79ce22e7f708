/*
 * Layout that puts a RecyclerView filling its area under a FastScroller overlay, so the list
 * scrolls with a draggable overlay scrollbar instead of its own. The XML attributes given to this
 * view are passed on to the scroller to configure it.
 */
package com.pribenix.akconnect.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FastScrollRecyclerView extends RelativeLayout {
    private RecyclerView recyclerView;
    private FastScroller scroller;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        recyclerView = new RecyclerView(context);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(lParams);
        // Built-in scrollbars are turned off so only the overlay bar shows.
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);

        addView(recyclerView);

        scroller = new FastScroller(context, attrs, defStyle);
        scroller.setRecyclerView(recyclerView);
        // Added after the list so it draws over it and gets touches first.
        addView(scroller);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
