/*
 * Overlay scrollbar for a RecyclerView, made of an optional track view and a thumb view whose
 * length and position follow the list's scroll range and offset. setRecyclerView hooks a scroll
 * listener. When the list is dragged the bar becomes opaque, each scroll repositions the thumb and
 * restarts a one-second timer, and the timer's message on the main looper fades the bar out.
 * Touching the bar while it shows starts a drag: the touch point centers the thumb, and the list
 * jumps to the matching adapter position through its LinearLayoutManager. The shared dragging flag
 * keeps scroll callbacks from moving the thumb while the finger does.
 */
package com.pribenix.akconnect.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.pribenix.akconnect.R;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class FastScroller extends RelativeLayout {
    protected final String tag = LogUtil.getTag(getClass());
    protected boolean debugEnabled = false;

    protected final int defaultMarginLeft = 0;
    protected final int defaultMarginTop = 1;
    protected final int defaultMarginRight = 0;
    protected final int defaultMarginBottom = 12;
    protected final int defaultThumbWidth = 12;
    protected final int defaultTrackWidth = 1;
    /**
     * Idle time in milliseconds before the bar starts fading.
     */
    protected final int hideDelayMs = 1000;

    protected View thumbView;
    protected View trackView;
    protected int scrollerWidth;
    protected Drawable trackDrawable;
    protected int trackWidth;
    protected Drawable thumbDrawable;
    protected int thumbWidth;
    protected int marginLeft;
    protected int marginRight;
    protected int marginTop;
    protected int marginBottom;

    // 1: horizontal, otherwise vertical
    protected int orientation;

    protected RecyclerView recyclerView;
    /**
     * Fade animation in progress, kept so that a new touch or scroll can cancel it; null when none
     * runs.
     */
    protected Animator currentAnimator = null;
    /**
     * True from ACTION_DOWN on the bar until ACTION_UP or ACTION_CANCEL.
     */
    protected boolean dragging = false;
    protected int minThumbLength;
    /**
     * A value of 0 means the thumb length has no upper cap.
     */
    protected int maxThumbLength;
    /**
     * Thumb length last applied to the thumb's layout params, so those params are only reset when
     * the computed length changes.
     */
    protected int thumbLength;

    protected final HideHandler hideHandler;

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Converts the 12 dp default to pixels; at a density of 2 this is 24 px.
        int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultThumbWidth, dm);
        int defaultTbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultThumbWidth, dm);

        // Each value below is read by a literal index into the FastScrollRecyclerView styleable
        // array, with the given fallback when unset.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.FastScrollRecyclerView, defStyleAttr, 0);
        scrollerWidth = ta.getDimensionPixelSize(11, defaultWidth);
        marginLeft = ta.getDimensionPixelOffset(1, defaultMarginLeft);
        marginTop = ta.getDimensionPixelOffset(3, 0);
        marginRight = ta.getDimensionPixelOffset(2, defaultMarginRight);
        marginBottom = ta.getDimensionPixelOffset(0, 0);

        // Without an explicit track width, the track is as wide as the whole scroller strip.
        if (ta.hasValue(10))
            trackWidth = ta.getDimensionPixelOffset(10, 0);
        else
            trackWidth = scrollerWidth;

        trackDrawable = ta.getDrawable(9);

        thumbWidth = ta.getDimensionPixelSize(8, defaultTbWidth);
        // The minimum thumb length defaults to the thumb width, so without the attribute the thumb
        // is never shorter than it is wide.
        minThumbLength = ta.getDimensionPixelSize(7, thumbWidth);
        maxThumbLength = ta.getDimensionPixelSize(6, 0);
        thumbDrawable = ta.getDrawable(5);
        orientation = ta.getInt(4, 0);

        if (debugEnabled && LogUtil.isEnabled()) {
            LogUtil.debug(tag, String.format(Locale.US, "fastScrollerWidth: %d,\nfastScrollerMarginLeft: %d,\n" +
                    "fastScrollerMarginTop: %d,\nfastScrollerMarginRight: %d,\nfastScrollerMarginBottom: %d,\n" +
                    "fastScrollerTrackWidth: %d\nfastScrollerTrackDrawable: %s\n" +
                    "fastScrollerThumbWidth: %d,\nfastScrollerThumbDrawable: %s,\n" +
                    "fastScrollerOrientation: %s",
                    scrollerWidth, marginLeft, marginTop,
                    marginRight, marginBottom, trackWidth, (trackDrawable != null) ? trackDrawable.toString() : "(null)",
                    thumbWidth, (thumbDrawable != null) ? thumbDrawable.toString() : "(null)",
                    (orientation == 1) ? "HORIZONTAL" : "VERTICAL"));
        }
        // The TypedArray is recycled once every value has been read; nothing uses it after this.
        ta.recycle();

        layoutViews();
        // Bound to the main looper so the delayed hide runs on the UI thread, whichever thread
        // schedules it.
        hideHandler = new HideHandler(Looper.getMainLooper());
    }

    /**
     * Sets this view's own layout params and creates the child views. Vertical: a strip
     * scrollerWidth wide, full height, at the parent's end edge. Horizontal: full width,
     * scrollerWidth tall, at the bottom.
     */
    protected void layoutViews() {
        LayoutParams lParams;
        if (orientation == 1) {
            lParams = new LayoutParams(LayoutParams.MATCH_PARENT, scrollerWidth);
            lParams.addRule(ALIGN_PARENT_BOTTOM);
        } else { // assume orientation is vertical
            lParams = new LayoutParams(scrollerWidth, LayoutParams.MATCH_PARENT);
            lParams.addRule(ALIGN_PARENT_END);
        }
        lParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        setLayoutParams(lParams);

        // A track width of 0 or less means no track view is created; later code checks trackView
        // for null.
        if (trackWidth > 0) {
            LayoutParams tbLParams;
            if (orientation == 1) {
                tbLParams = new LayoutParams(LayoutParams.MATCH_PARENT, trackWidth);
                tbLParams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else { // assume orientation is vertical
                tbLParams = new LayoutParams(trackWidth, LayoutParams.MATCH_PARENT);
                tbLParams.addRule(CENTER_HORIZONTAL);
            }
            trackView = new View(getContext());
            trackView.setLayoutParams(tbLParams);
            // Both views start fully transparent and only become opaque once a drag on the list or
            // the bar begins.
            trackView.setAlpha(0f);

            if (trackDrawable != null) {
                trackView.setBackground(trackDrawable);
            }

            addView(trackView);
        }

        LayoutParams tbLParams;
        if (orientation == 1) {
            // The thumb starts at length 0 along the scroll axis; layoutScrollThumb sets its
            // length once sizes are known.
            tbLParams = new LayoutParams(0, thumbWidth);
            tbLParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else { // assume orientation is vertical
            tbLParams = new LayoutParams(thumbWidth, 0);
            tbLParams.addRule(CENTER_HORIZONTAL);
        }
        thumbView = new View(getContext());
        thumbView.setLayoutParams(tbLParams);
        thumbView.setAlpha(0f);

        if (thumbDrawable != null) {
            thumbView.setBackground(thumbDrawable);
        }

        addView(thumbView);
    }

    /**
     * Updates the position and size of the scroller thumb
     *
     * @param rv The recyclerView being scrolled
     */
    protected void layoutScrollThumb(RecyclerView rv) {
        if (thumbView == null || rv == null || rv.getLayoutManager() == null)
            return;

        float scrollRange, scrollOffset, containerSize, trackSize;
        if (orientation == 1) {
            scrollRange = rv.computeHorizontalScrollRange();
            scrollOffset = rv.computeHorizontalScrollOffset();
            containerSize = rv.getWidth();
            trackSize = this.getWidth();
        } else {
            scrollRange = rv.computeVerticalScrollRange();
            scrollOffset = rv.computeVerticalScrollOffset();
            containerSize = rv.getHeight();
            trackSize = this.getHeight();
        }

        // Before the first layout pass these sizes are 0, so nothing is computed.
        if (trackSize <= 0f || containerSize <= 0f)
            return;

        // When the content fits there is nothing to scroll. Hiding both views here also keeps
        // scrollRange - containerSize positive for the division below.
        if (scrollRange <= containerSize) {
            if (thumbView.getVisibility() != View.GONE)
                thumbView.setVisibility(View.GONE);
            if (trackView != null && trackView.getVisibility() != View.GONE)
                trackView.setVisibility(View.GONE);
            return;
        }

        // Thumb length is the track size scaled by the visible fraction of the content. Track
        // 1000, container 1000 and scroll range 4000 give 250, which is then raised to the minimum
        // and cut to a nonzero maximum.
        int thumbLength = (int) Math.max(minThumbLength, trackSize * containerSize / scrollRange);
        if (maxThumbLength > 0)
            thumbLength = Math.min(thumbLength, maxThumbLength);

        // update the length of the thumbView if changed
        if (this.thumbLength != thumbLength) {
            ViewGroup.LayoutParams lParams = thumbView.getLayoutParams();

            if (this.orientation == 1) {
                lParams.width = thumbLength;
            } else { // assume orientation is vertical
                lParams.height = thumbLength;
            }

            thumbView.setLayoutParams(lParams);
            this.thumbLength = thumbLength;
        }

        // update thumb view position
        float thumbOffset = (trackSize - this.thumbLength) * scrollOffset / (scrollRange - containerSize);
        if (orientation == 1)
            thumbView.setX(thumbOffset);
        else
            thumbView.setY(thumbOffset);

        if (thumbView.getVisibility() != View.VISIBLE)
            thumbView.setVisibility(View.VISIBLE);
        if (trackView != null && trackView.getVisibility() != View.VISIBLE)
            trackView.setVisibility(View.VISIBLE);

        if (debugEnabled && LogUtil.isEnabled()) {
            LogUtil.info(tag, "layoutScrollThumb",
                String.format(Locale.US, "thumbHeight: %d, thumbOffset: %.3f\n(%s)",
                    thumbLength, thumbOffset, thumbView.toString()));
        }
    }

    /**
     * Used for touches on the bar. It stops any pending hide or fade and makes the visible views
     * opaque, and the selected state lets state-list drawables render them differently.
     */
    protected void setThumbSelected(boolean selected) {
        cancelScheduledHide();
        cancelAnimation();

        if (thumbView != null && thumbView.getVisibility() == View.VISIBLE) {
            thumbView.setSelected(selected);
            thumbView.setAlpha(1f);
        }

        if (trackView != null && trackView.getVisibility() == View.VISIBLE) {
            trackView.setSelected(selected);
            trackView.setAlpha(1f);
        }
    }

    /**
     * Unlike setThumbSelected, this raises alpha whatever the views' visibility and leaves the
     * selected state alone.
     */
    protected void showScrollbar() {
        cancelScheduledHide();
        cancelAnimation();

        if (thumbView != null) {
            thumbView.setAlpha(1f);
        }

        if (trackView != null) {
            trackView.setAlpha(1f);
        }
    }

    protected void scheduleHide() {
        // Removing the pending message first makes repeated calls restart the 1000 ms wait instead
        // of queuing several hides.
        hideHandler.removeMessages(1);
        hideHandler.sendEmptyMessageDelayed(1, hideDelayMs);
    }

    protected void cancelScheduledHide() {
        hideHandler.removeMessages(1);
    }

    /**
     * Fades each visible, not yet transparent view from its current alpha to 0 together; if
     * neither qualifies nothing starts. The views stay VISIBLE at alpha 0, which onTouchEvent
     * treats as hidden.
     */
    protected void hideScrollbar() {
        cancelAnimation();

        ArrayList<Animator> anis = new ArrayList<>();
        if (thumbView != null && thumbView.getVisibility() == View.VISIBLE &&
                thumbView.getAlpha() > 0f) {
            anis.add(ObjectAnimator.ofFloat(thumbView, ALPHA, thumbView.getAlpha(), 0f));
        }

        if (trackView != null && trackView.getVisibility() == View.VISIBLE &&
            trackView.getAlpha() > 0f) {
            anis.add(ObjectAnimator.ofFloat(trackView, ALPHA, trackView.getAlpha(), 0f));
        }

        if (anis.size() > 0) {
            int animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

            AnimatorSet aniSet = new AnimatorSet();
            aniSet.playTogether(anis);
            aniSet.setDuration(animDuration);
            aniSet.setInterpolator(new DecelerateInterpolator());
            aniSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the reference lets cancelAnimation skip an animator that has
                    // already ended.
                    currentAnimator = null;
                }
            });
            aniSet.start();

            currentAnimator = aniSet;
        }
    }

    protected void cancelAnimation() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }

    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (debugEnabled && LogUtil.isEnabled()) {
                String scrollState = "Unknown";
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    scrollState = "Idle";
                else if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    scrollState = "Dragging";
                else if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                    scrollState = "Settling";

                LogUtil.error(tag, "onScrollStateChanged", String.format(Locale.US, "newState: %s, \n" +
                    "scrollX:%d, scrollY:%d, \n" +
                    "Vertical ScrollRange: %d, \n" +
                    "Vertical ScrollExtent: %d, \n" +
                    "Vertical ScrollOffset: %d, \n" +
                    "Horizontal ScrollRange: %d, \n" +
                    "Horizontal ScrollExtent: %d, \n" +
                    "horizontal ScrollOffset: %d,\n", scrollState,
                    recyclerView.getScrollX(), recyclerView.getScrollY(),
                    recyclerView.computeVerticalScrollRange(),
                    recyclerView.computeVerticalScrollExtent(),
                    recyclerView.computeVerticalScrollOffset(),
                    recyclerView.computeHorizontalScrollRange(),
                    recyclerView.computeHorizontalScrollExtent(),
                    recyclerView.computeHorizontalScrollOffset()));
            }

            // Only a user drag on the list shows the bar; a scroll without a drag state leaves
            // alpha unchanged.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // scrolling start, show scroll thumb now
                showScrollbar();
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE && !dragging) {
                // scrolling stopped, hide scroll thumb after 1 sec
                scheduleHide();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (debugEnabled && LogUtil.isEnabled()) {
                LogUtil.verbose(tag, "onScrolled", String.format(Locale.US, "dx: %d, dy: %d, \n" +
                    "scrollX:%d, scrollY:%d, \n" +
                    "Vertical ScrollRange: %d, \n" +
                    "Vertical ScrollExtent: %d, \n" +
                    "Vertical ScrollOffset: %d, \n" +
                    "Horizontal ScrollRange: %d, \n" +
                    "Horizontal ScrollExtent: %d, \n" +
                    "horizontal ScrollOffset: %d,\n", dx, dy,
                    recyclerView.getScrollX(), recyclerView.getScrollY(),
                    recyclerView.computeVerticalScrollRange(),
                    recyclerView.computeVerticalScrollExtent(),
                    recyclerView.computeVerticalScrollOffset(),
                    recyclerView.computeHorizontalScrollRange(),
                    recyclerView.computeHorizontalScrollExtent(),
                    recyclerView.computeHorizontalScrollOffset()));
            }

            // While the thumb is dragged, onTouchEvent places it, so the scroll that drag triggers
            // must not move it again.
            if (!dragging) {
                layoutScrollThumb(recyclerView);
                scheduleHide();
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the fade and any pending hide so neither runs on a detached view.
        cancelAnimation();
        cancelScheduledHide();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (debugEnabled && LogUtil.isEnabled()) {
            LogUtil.debug(tag, "onLayout", String.format(Locale.US, "changed: %s, l: %d, t: %d, r: %d, b: %d",
                changed ? "true" : "false", l, t, r, b));
        }
        // Track size is this view's own width or height, so the thumb is recomputed whenever
        // layout may have changed it.
        layoutScrollThumb(recyclerView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the thumb gone or faded out, the event is not consumed and goes on to the views
        // beneath, such as the list.
        if (thumbView == null || thumbView.getVisibility() == View.GONE ||
                thumbView.getAlpha() <= 0f) {
            return false;
        }

        int action = event.getAction();

        if (debugEnabled && LogUtil.isEnabled()) {
            LogUtil.debug(tag, "onTouchEvent", String.format(Locale.US, "Action: %d, X: %.3f, Y: %.3f",
                action, event.getX(), event.getY()));
        }
        // A touch anywhere on the strip, not only on the thumb, starts a drag.
        if (action == MotionEvent.ACTION_DOWN) {
            setThumbSelected(true);
            dragging = true;
            return true;
        } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            setThumbSelected(false);
            scheduleHide();
            dragging = false;
            return true;
        } else {
            if (dragging) {
                int lastPos;
                float scrollRange, containerSize, trackSize, thumbOffset;
                if (orientation == 1) {
                    thumbOffset = event.getX();
                    scrollRange = recyclerView.computeHorizontalScrollRange();
                    containerSize = recyclerView.getWidth();
                    trackSize = this.getWidth();
                } else {
                    thumbOffset = event.getY();
                    scrollRange = recyclerView.computeVerticalScrollRange();
                    containerSize = recyclerView.getHeight();
                    trackSize = this.getHeight();
                }
                // The touch point is taken as the thumb's center, so half the thumb length is
                // subtracted from it.
                int hThumbLength = thumbLength >> 1;
                lastPos = recyclerView.getAdapter().getItemCount() - 1;

                // Touches within half a thumb of either end pin the thumb there. The start jumps
                // to item 0, and the end keeps lastPos as the last item.
                if (thumbOffset <= hThumbLength) {
                    thumbOffset = 0f;
                    lastPos = 0;
                } else if (thumbOffset >= trackSize - hThumbLength) {
                    thumbOffset = trackSize - thumbLength;
                } else {
                    thumbOffset -= hThumbLength;

                    // Inverts the thumb formula of layoutScrollThumb, then turns the offset into
                    // an item index by its share of the scroll range. Track 1000, thumb 250 and a
                    // touch at 500 give thumbOffset 375 and scrollOffset 3000 * 375 / 750 = 1500.
                    // With 100 items, 1500 / 4000 * 99 = 37.1, cast to position 37.
                    float scrollOffset = (scrollRange - containerSize) * thumbOffset / (trackSize - thumbLength);
                    int lastNewPos = (int) (scrollOffset / scrollRange * lastPos);

                    if (debugEnabled && LogUtil.isEnabled()) {
                        LogUtil.error(tag, String.format(Locale.US, "Scroll to Position: %d\n" +
                            "thumbOffset: %.3f, scrollOffset: %.3f, scrollRange: %.3f, lastPosition: %d",
                            lastNewPos, thumbOffset, scrollOffset, scrollRange, lastPos));
                    }
                    lastPos = lastNewPos;
                }

                if (orientation == 1)
                    thumbView.setX(thumbOffset);
                else
                    thumbView.setY(thumbOffset);

                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                // Only a LinearLayoutManager or subclass is scrolled; with any other layout
                // manager just the thumb moves.
                if (lm != null && lm instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(lastPos, 0);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Removing the listener from the previous list means it never gets callbacks from two lists;
     * null detaches without attaching.
     */
    public void setRecyclerView(RecyclerView rv) {
        if (recyclerView != null)
            recyclerView.removeOnScrollListener(scrollListener);

        recyclerView = rv;

        if (recyclerView != null)
            recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Message code 1 is the scheduled hide; other codes are ignored.
     */
    class HideHandler extends Handler {
        HideHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            switch (what) {
                case 1:
                    hideScrollbar();
                    break;
            }
        }
    }
}
