/*
 * Now-playing screen that places a NowPlayingFragment2 in content_list and manages an EditToolBar
 * that slides in at the bottom while the content view shrinks to make room. showToolBar and
 * hideToolBarAnimated share toolBarAnimator, and each cancels any running animation before
 * starting its own. toolBarShown and the toolbar's saved state go into the instance state in
 * onSaveInstanceState, come back in onCreate and are applied in onViewCreated, after the views are
 * looked up. The public item methods forward to the toolbar only while it is shown.
 */
package com.pribenix.akconnect.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.resize.HeightAnimatorListener;
import com.pribenix.akconnect.ui.view.EditToolBar;

import java.util.ArrayList;

public class NowPlayingFragment extends BaseContentFragment {

    private final String showToolBarKey = "ShowEditToolBar";
    private final String toolBarStateKey = "EditToolBarState";
    private View contentView = null;
    private EditToolBar editToolBar = null;
    /**
     * The running show or hide AnimatorSet, or null when idle; its end listener clears it.
     */
    private Animator toolBarAnimator = null;
    /**
     * Logical state, set as soon as a show or hide starts, not when its animation finishes; the
     * item methods and onSaveInstanceState rely on it.
     */
    private boolean toolBarShown = false;
    /**
     * Toolbar state read in onCreate and held until restoreToolBarState applies it once the view
     * exists.
     */
    private EditToolBar.ToolBarState savedToolBarState = null;

    private void hideToolBarAnimated(boolean animate) {
        View view = getView();
        // Does nothing before layout (height 0), without a toolbar, or when the toolbar is already
        // GONE.
        if (view != null && view.getHeight() != 0 && editToolBar != null) {
            if (editToolBar.getVisibility() != View.GONE) {
                // Cancelling also fires the old animator's end listener, so a pending show
                // animation stops before the hide begins.
                if (toolBarAnimator != null) {
                    toolBarAnimator.cancel();
                    toolBarAnimator = null;
                }

                if (contentView != null) {
                    RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    // Dropping the ABOVE rule lets the explicit height set here or by
                    // HeightAnimatorListener control the content height, instead of the layout
                    // tying it to the toolbar's top.
                    listParams.removeRule(RelativeLayout.ABOVE);
                }
                // The hide target is the full container height. For example, with a view 1000 px
                // tall the toolbar slides to y=1000, just off the bottom, while the content grows
                // back to 1000 px.
                int resizeTo = view.getHeight();
                toolBarShown = false;
                // Hide
                if (animate) {
                    ArrayList<Animator> animatorSet = new ArrayList<>();
                    // Animate Y
                    animatorSet.add(ObjectAnimator.ofFloat(editToolBar,
                            View.Y, editToolBar.getY(), resizeTo));

                    // Animate height
                    if (contentView != null) {
                        ValueAnimator sizeAnimator = ValueAnimator.ofInt(contentView.getHeight(), resizeTo);
                        sizeAnimator.addUpdateListener(new HeightAnimatorListener(contentView));
                        animatorSet.add(sizeAnimator);
                    }

                    AnimatorSet finalSet = new AnimatorSet();
                    finalSet.playTogether(animatorSet);
                    finalSet.setDuration(getResources().getInteger(
                            android.R.integer.config_shortAnimTime));
                    finalSet.setInterpolator(new AccelerateInterpolator());
                    finalSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE is applied only at the end, so the toolbar stays visible while
                            // it slides out.
                            editToolBar.setVisibility(View.GONE);
                            toolBarAnimator = null;
                        }
                    });
                    finalSet.start();
                    toolBarAnimator = finalSet;
                } else {

                    // The non-animated path jumps straight to the final values that the animation
                    // would reach.
                    editToolBar.setY(resizeTo);
                    editToolBar.setVisibility(View.GONE);
                    if (contentView != null) {
                        ViewGroup.LayoutParams parameters = contentView.getLayoutParams();
                        parameters.height = resizeTo;
                        contentView.setLayoutParams(parameters);
                    }
                }
            }
        }
    }

    private void showToolBar(int itemId, boolean animate) {

        View view = getView();
        // Unlike hide, this runs even when the toolbar is already visible, so it can also move a
        // toolbar that has been pushed off its slot.
        if (view != null && view.getHeight() != 0 && editToolBar != null) {
            // Cancelling a running hide fires its end listener, which sets GONE. Doing it here,
            // before setVisibility(VISIBLE) further down, leaves the toolbar visible.
            if (toolBarAnimator != null) {
                toolBarAnimator.cancel();
                toolBarAnimator = null;
            }

            int resizeTo = view.getHeight();
            int barHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
            // Example: view height 1000 and bottom_bar_height 120 give newY 880, so the toolbar's
            // top sits at 880 and the content shrinks to 880 px.
            int newY = resizeTo - barHeight;
            // A repeat call with the toolbar already visible at newY changes nothing, and
            // showItems is not called.
            if (editToolBar.getVisibility() != View.VISIBLE || editToolBar.getY() != newY) {
                // Animate height of content and position of action view.
                if (contentView != null) {
                    RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    listParams.removeRule(RelativeLayout.ABOVE);
                }
                // Forces the toolbar to exactly bottom_bar_height, so newY leaves the bar flush
                // with the bottom edge.
                if (editToolBar.getHeight() != barHeight) {
                    ViewGroup.LayoutParams parameters = editToolBar.getLayoutParams();
                    parameters.height = barHeight;
                    editToolBar.setLayoutParams(parameters);
                }

                editToolBar.setVisibility(View.VISIBLE);
                editToolBar.showItems(itemId);
                toolBarShown = true;
                // Display
                if (animate) {
                    ArrayList<Animator> animatorSet = new ArrayList<>();
                    // Animate Y
                    float yFrom = resizeTo;
                    // Continues from the current position when the toolbar is partway down, for
                    // example from 950 after a cancelled hide, instead of jumping back to 1000.
                    // The value is capped at the container height, and any position above newY
                    // restarts from the bottom.
                    if (editToolBar.getY() > newY) {
                        yFrom = Math.min(editToolBar.getY(), resizeTo);
                    }
                    animatorSet.add(ObjectAnimator.ofFloat(editToolBar,
                            View.Y, yFrom, newY));

                    // Animate height
                    if (contentView != null) {
                        ValueAnimator sizeAnimator = ValueAnimator.ofInt(contentView.getHeight(), newY);
                        sizeAnimator.addUpdateListener(new HeightAnimatorListener(contentView));
                        animatorSet.add(sizeAnimator);
                    }

                    AnimatorSet finalSet = new AnimatorSet();
                    finalSet.playTogether(animatorSet);
                    finalSet.setDuration(getResources().getInteger(
                            android.R.integer.config_shortAnimTime));
                    finalSet.setInterpolator(new DecelerateInterpolator());
                    finalSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolBarAnimator = null;
                        }
                    });
                    finalSet.start();
                    toolBarAnimator = finalSet;
                } else {
                    editToolBar.setY(newY);
                    if (contentView != null) {
                        ViewGroup.LayoutParams parameters = contentView.getLayoutParams();
                        parameters.height = newY;
                        contentView.setLayoutParams(parameters);
                    }
                }
            }
        }
    }

    public void hideToolBar() {
        hideToolBarAnimated(true);
    }

    public void showToolBarAt(int itemId) {
        showToolBar(itemId, true);
    }

    private void restoreToolBarState() {
        // Without a saved state the toolbar stays hidden even if it was shown before, so
        // toolBarShown is reset to keep the flag consistent with the view.
        if (!toolBarShown || savedToolBarState == null) {
            // Not shown before recreation or no state saved.
            editToolBar.setVisibility(View.GONE);
            toolBarShown = false;
        } else {
            editToolBar.restoreState(savedToolBarState);
            editToolBar.setVisibility(View.VISIBLE);
        }
        // Cleared so that later saves read the live toolbar state instead of this stale copy.
        savedToolBarState = null;
    }

    /**
     * This and the three methods below only forward to the toolbar: enableSaved, enableItems,
     * disableSaved and disableItems respectively. Each is a no-op before the view exists or while
     * the toolbar is hidden.
     */
    public void clearToolBarSelection() {
        if (editToolBar != null && toolBarShown) {
            editToolBar.enableSaved();
        }
    }

    public void toggleToolBarItem(int itemId) {
        if (editToolBar != null && toolBarShown) {
            editToolBar.enableItems(itemId);
        }
    }

    public void selectAllToolBarItems() {
        if (editToolBar != null && toolBarShown) {
            editToolBar.disableSaved();
        }
    }

    public void setToolBarItemState(int itemState) {
        if (editToolBar != null && toolBarShown) {
            editToolBar.disableItems(itemState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // contentView is null when onViewCreated has not run, and then neither the child nor the
        // delegate is set up.
        if (contentView != null) {
            FragmentManager fm = getChildFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.content_list);
            // A NowPlayingFragment2 is created only on a fresh start with an empty container.
            // After recreation the child manager restores the previous one, which findFragmentById
            // has already returned.
            if (savedInstanceState == null && fragment == null) {

                fragment = NowPlayingFragment2.newInstance(getContext());
                fm.beginTransaction()
                        .replace(R.id.content_list, fragment)
                        .commit();
            }

            // Set up Toolbar callback.
            if (editToolBar != null && fragment != null && fragment instanceof EditToolBar.ToolBarDelegate) {
                // Runs on every view creation, because a new EditToolBar is inflated each time and
                // must be pointed at the current child.
                editToolBar.setDelegate((EditToolBar.ToolBarDelegate) fragment);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            toolBarShown = savedInstanceState.getBoolean(showToolBarKey);
            savedToolBarState = savedInstanceState.getParcelable(toolBarStateKey);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nowplay, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(showToolBarKey, toolBarShown);
        // A state not yet applied, because the view has not been recreated since onCreate, is
        // saved again as is; otherwise the live toolbar state is saved.
        if (savedToolBarState != null) {
            outState.putParcelable(toolBarStateKey, savedToolBarState);
        } else if (editToolBar != null) {
            outState.putParcelable(toolBarStateKey, editToolBar.getSavedState());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize Toolbar.
        editToolBar = (EditToolBar) view.findViewById(R.id.nowplay_edit_tool_bar);
        contentView = view.findViewById(R.id.content_list);
        // Must follow the lookups above, because restoreToolBarState uses editToolBar directly.
        restoreToolBarState();
    }
}
