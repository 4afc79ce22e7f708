/*
 * Runs the bottom bar, where a mini player and an edit toolbar share the width of the fragment's
 * view. Showing the toolbar narrows the mini player to a minimum width, or slides it off the left
 * edge when that width is zero. The toolbar takes the remaining width and slides in from the
 * right, and hiding reverses this. The shown flag and toolbar state are written to saved instance
 * state, read back in onCreate and laid out again in onResume. Taps on the mini player are
 * forwarded to a host activity that implements BottomBarListener.
 */
package com.pribenix.akconnect.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.ui.view.EditToolBar;
import com.pribenix.akconnect.ui.view.MiniPlayer;
import com.pribenix.akconnect.resize.WidthAnimatorListener;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;

public class BottomBarFragment extends Fragment implements MiniPlayer.MiniPlayerDelegate {
    /**
     * Implemented by the host activity to expand or collapse the bottom bar when parts of the mini
     * player are tapped.
     */
    public interface BottomBarListener {
        public void onBottomBarExpand();
        public void onBottomBarCollapse();
    }

    //Private Constants
    private final String tag = LogUtil.getTag(getClass());
    /**
     * Keys for the shown flag and the toolbar state in saved instance state.
     */
    private final String showEditToolBarKey = "ShowEditToolBar";
    private final String editToolBarStateKey = "EditToolBarState";

    //Private Member Variables
    private MiniPlayer miniPlayer = null;
    /**
     * Mini player width in pixels while the toolbar is shown. The value -1 means it has not been
     * computed yet; once computed, the first value is kept from then on.
     */
    private int miniPlayerWidth = -1;
    private EditToolBar editToolBar = null;

    /**
     * True from the moment the toolbar is shown until it is hidden; the public toolbar methods
     * below act only while it is true.
     */
    private boolean toolBarShown = false;
    /**
     * Toolbar state read from saved instance state that is waiting for onResume to apply it; set
     * back to null once applied.
     */
    private EditToolBar.ToolBarState pendingToolBarState = null;
    /**
     * The running show or hide animation, kept so that a new animation or onPause can cancel it;
     * cleared when the animation ends.
     */
    private Animator toolBarAnimator = null;

    private BottomBarListener listener = null;
    /**
     * Handler used to run the restored layout on a later pass of the looper that called onCreate.
     */
    private Handler handler = null;

    //Private Methods
    private synchronized void showToolBar(int toolBarMode, boolean animate) {
        // Does nothing until the view has a width, when the mode is not positive, or when the
        // toolbar view is absent.
        View view = getView();
        if ((view != null) && (view.getWidth() != 0)) {
            if ((toolBarMode > 0) && (editToolBar != null)) {
                // A running animation is cancelled first so that two animator sets never move the
                // same views at once.
                if (toolBarAnimator != null) {
                    toolBarAnimator.cancel();
                    toolBarAnimator = null;
                }

                int parentWidth = view.getWidth();
                updateMiniPlayerWidth(parentWidth);
                // The toolbar takes whatever width the mini player leaves: a 1080 px parent with a
                // 300 px mini player gives a toolbar 780 px wide.
                int toolbarWidth = parentWidth - miniPlayerWidth;

                ViewGroup.LayoutParams layoutParams = editToolBar.getLayoutParams();
                if (layoutParams.width != toolbarWidth) {
                    layoutParams.width = toolbarWidth;
                    editToolBar.setLayoutParams(layoutParams);
                }

                editToolBar.showItems(toolBarMode);

                if (animate) {
                    // Placed at the right edge first, so the toolbar slides in and stops at the
                    // mini player's right edge.
                    editToolBar.setX(parentWidth);

                    ArrayList<Animator> animators = new ArrayList<>();

                    Animator slide = ObjectAnimator.ofFloat(
                        editToolBar,
                        View.X,
                        editToolBar.getX(),
                        miniPlayerWidth
                    );
                    animators.add(slide);

                    // With a positive width, the mini player shrinks to it through
                    // WidthAnimatorListener. With width 0, it instead slides left by its own
                    // measured width and leaves the screen.
                    if (miniPlayer != null) {
                        if (miniPlayerWidth > 0) {
                            ValueAnimator widthAnim = ValueAnimator.ofInt(
                                miniPlayer.getWidth(),
                                miniPlayerWidth
                            );
                            widthAnim.addUpdateListener(new WidthAnimatorListener(miniPlayer));

                            animators.add(widthAnim);
                        } else {
                            Animator exit = ObjectAnimator.ofFloat(
                                miniPlayer,
                                View.X,
                                miniPlayer.getX(),
                                -miniPlayer.getMeasuredWidth()
                            );
                            animators.add(exit);
                        }
                    }

                    AnimatorSet animator = new AnimatorSet();
                    animator.playTogether(animators);
                    // The toolbar and mini player animations run together over the platform's
                    // medium animation time.
                    animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolBarAnimator = null;
                        }
                    });
                    animator.start();
                    toolBarAnimator = animator;
                } else {
                    // Without animation, the same end positions and widths are set at once.
                    editToolBar.setX(miniPlayerWidth);

                    if (miniPlayer != null) {
                        if (miniPlayerWidth > 0) {
                            ViewGroup.LayoutParams miniPlayerParams = miniPlayer.getLayoutParams();
                            miniPlayerParams.width = miniPlayerWidth;
                            miniPlayer.setLayoutParams(miniPlayerParams);
                            miniPlayer.setX(0);
                        } else {
                            ViewGroup.LayoutParams miniPlayerParams = miniPlayer.getLayoutParams();
                            miniPlayerParams.width = parentWidth;
                            miniPlayer.setLayoutParams(miniPlayerParams);
                            miniPlayer.setX(-miniPlayer.getMeasuredWidth());
                        }
                    }
                }

                // The flag is set on both the animated and the immediate path, before any
                // animation has ended.
                toolBarShown = true;
            }
        }
    }

    private void updateMiniPlayerWidth(int parentWidth) {
        // Computed only once. A missing mini player counts as width 0, so the toolbar then gets
        // the whole width.
        if (miniPlayerWidth == -1) {
            if (miniPlayer == null) {
                miniPlayerWidth = 0;
            } else {
                miniPlayerWidth = getResources().getDimensionPixelOffset(R.dimen.mini_player_min_width);

                // Clamped to the range 0 to parentWidth: a 300 px minimum in a 200 px parent
                // becomes 200 and leaves the toolbar 0 px wide.
                miniPlayerWidth = Math.max(0, Math.min(miniPlayerWidth, parentWidth));
            }
        }
    }

    private void applyPendingState() {
        if ((editToolBar != null) && (pendingToolBarState != null)) {
            // A toolbar restored as shown gets its saved items back. Its layout is posted to the
            // handler because the view may have no width yet during onResume, and if it still has
            // none when the runnable runs, nothing is laid out.
            if (toolBarShown) {
                editToolBar.restoreState(pendingToolBarState);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View view = getView();
                        if ((view != null) && (view.getWidth() != 0)) {
                            int parentWidth = view.getWidth();
                            updateMiniPlayerWidth(parentWidth);
                            int toolbarWidth = parentWidth - miniPlayerWidth;

                            // Applies the same end layout as the immediate path of showToolBar.
                            editToolBar.setX(miniPlayerWidth);

                            ViewGroup.LayoutParams layoutParams = editToolBar.getLayoutParams();
                            if (layoutParams.width != toolbarWidth) {
                                layoutParams.width = toolbarWidth;
                                editToolBar.setLayoutParams(layoutParams);
                            }

                            if (miniPlayer != null) {
                                if (miniPlayerWidth > 0) {
                                    ViewGroup.LayoutParams miniPlayerParams = miniPlayer.getLayoutParams();
                                    miniPlayerParams.width = miniPlayerWidth;
                                    miniPlayer.setLayoutParams(miniPlayerParams);
                                    miniPlayer.setX(0);
                                } else {
                                    ViewGroup.LayoutParams miniPlayerParams = miniPlayer.getLayoutParams();
                                    miniPlayerParams.width = parentWidth;
                                    miniPlayer.setLayoutParams(miniPlayerParams);
                                    miniPlayer.setX(-miniPlayer.getMeasuredWidth());
                                }
                            }
                        }
                    }
                });
            } else {
                // A toolbar restored as hidden gets width 0, and the mini player is set to fill
                // its parent at x 0.
                ViewGroup.LayoutParams layoutParams = editToolBar.getLayoutParams();

                layoutParams.width = 0;
                editToolBar.setLayoutParams(layoutParams);

                if (miniPlayer != null) {
                    ViewGroup.LayoutParams miniPlayerParams = miniPlayer.getLayoutParams();
                    miniPlayerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    miniPlayer.setLayoutParams(miniPlayerParams);
                    miniPlayer.setX(0);
                }
            }

            // Cleared in both cases so the state is applied only once; from then on,
            // onSaveInstanceState saves the toolbar's own state instead.
            pendingToolBarState = null;
        }
    }

    //Public Methods
    public synchronized void hideToolBarAnimated() {
        hideToolBar(true);
    }

    public synchronized void showToolBarMode(int mode) {
        showToolBar(mode, true);
    }

    /**
     * Mirrors showToolBar: the toolbar moves out to the right edge, and the mini player grows back
     * to full width or slides back to x 0. It does nothing before the view has a width.
     */
    public synchronized void hideToolBar(boolean animate) {
        View view = getView();
        if ((view != null) && (view.getWidth() != 0)) {
            if (editToolBar != null) {
                if (toolBarAnimator != null) {
                    toolBarAnimator.cancel();
                    toolBarAnimator = null;
                }

                int parentWidth = view.getWidth();

                if (animate) {
                    ArrayList<Animator> animators = new ArrayList<>();

                    Animator hide = ObjectAnimator.ofFloat(
                            editToolBar,
                            View.X,
                            editToolBar.getX(),
                            parentWidth
                    );
                    animators.add(hide);

                    if (miniPlayer != null) {
                        // miniPlayerWidth is -1 or 0 when no positive width was ever computed; in
                        // that case the mini player slides back to x 0 instead of being widened.
                        if (miniPlayerWidth > 0) {
                            ValueAnimator widthAnim = ValueAnimator.ofInt(
                                    miniPlayer.getWidth(),
                                    parentWidth
                            );
                            widthAnim.addUpdateListener(new WidthAnimatorListener(miniPlayer));

                            animators.add(widthAnim);
                        } else {
                            Animator enter = ObjectAnimator.ofFloat(
                                    miniPlayer,
                                    View.X,
                                    miniPlayer.getX(),
                                    0
                            );
                            animators.add(enter);
                        }
                    }

                    AnimatorSet animator = new AnimatorSet();
                    animator.playTogether(animators);
                    animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    // Accelerates on the way out, where showing the toolbar decelerates on the way
                    // in.
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolBarAnimator = null;
                        }
                    });
                    animator.start();
                    toolBarAnimator = animator;
                } else {
                    editToolBar.setX(parentWidth);

                    if (miniPlayer != null) {
                        ViewGroup.LayoutParams miniPlayerParams = miniPlayer.getLayoutParams();
                        miniPlayerParams.width = parentWidth;
                        miniPlayer.setLayoutParams(miniPlayerParams);
                        miniPlayer.setX(0);
                    }
                }

                toolBarShown = false;
            }
        }
    }

    /**
     * This method and the three after it forward to the toolbar only while it is shown; otherwise
     * the calls are dropped.
     */
    public void resetToolBar() {
        if ((editToolBar != null) && toolBarShown) {
            editToolBar.enableSaved();
        }
    }

    public void setToolBarState(int modes) {
        if ((editToolBar != null) && toolBarShown) {
            editToolBar.enableItems(modes);
        }
    }

    public void clearToolBar() {
        if ((editToolBar != null) && toolBarShown) {
            editToolBar.disableSaved();
        }
    }

    public void updateToolBarCount(int count) {
        if ((editToolBar != null) && toolBarShown) {
            editToolBar.disableItems(count);
        }
    }

    //<editor-fold desc="MiniPlayerDelegate Members">
    @Override
    public void onBodyClick() {
        // A tap on the body asks the host to expand, and a tap on now-playing asks it to collapse;
        // without a listener, taps are ignored.
        if (listener != null) {
            listener.onBottomBarExpand();
        }
    }

    @Override
    public void onNowPlayClick() {
        if (listener != null) {
            listener.onBottomBarCollapse();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Fragment Members">
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onActivityCreated BottomBarFragment =====");
        }

        // The listener and the toolbar delegate are taken from the host activity here, after
        // onViewCreated has found the toolbar. An activity that does not implement an interface
        // simply receives no calls for it.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof BottomBarListener) {
                listener = (BottomBarListener) activity;
            }

            if (editToolBar != null) {
                if (activity instanceof EditToolBar.ToolBarDelegate) {
                    editToolBar.setDelegate(((EditToolBar.ToolBarDelegate) activity));
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onCreate BottomBarFragment - " + savedInstanceState);
        }

        // Bound to the looper of the thread calling onCreate, the same one that runs the posted
        // layout in applyPendingState.
        handler = new Handler(Looper.myLooper());

        // Restores the shown flag and keeps the toolbar state pending, because the views do not
        // exist yet; applyPendingState uses that state in onResume.
        if (savedInstanceState != null) {
            toolBarShown = savedInstanceState.getBoolean(showEditToolBarKey,false);
            pendingToolBarState = savedInstanceState.getParcelable(editToolBarStateKey);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onCreateView BottomBarFragment - " + savedInstanceState);
        }

        int layoutId = R.layout.fragment_bottom_bar;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onDestroy BottomBarFragment =====");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onDestroyView BottomBarFragment =====");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onPause BottomBarFragment =====");
        }

        if (miniPlayer != null) {
            miniPlayer.onPause();
        }

        // Stopping the animation and removing all posted runnables keeps the layout from changing
        // while paused. This also drops a layout runnable still waiting from applyPendingState.
        if (toolBarAnimator != null) {
            toolBarAnimator.cancel();
            toolBarAnimator = null;
        }

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onResume BottomBarFragment =====");
        }

        if (miniPlayer != null) {
            miniPlayer.onResume();
        }

        // Restored state is applied after the mini player has resumed.
        applyPendingState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onSaveInstanceState BottomBarFragment =====");
        }

        outState.putBoolean(showEditToolBarKey, toolBarShown);
        // Saves the pending state if it was never applied, otherwise the toolbar's current saved
        // state. With neither available, nothing is stored under that key.
        if (pendingToolBarState != null) {
            outState.putParcelable(editToolBarStateKey, pendingToolBarState);
        } else if (editToolBar != null) {
            EditToolBar.ToolBarState toolBarState = editToolBar.getSavedState();
            outState.putParcelable(editToolBarStateKey, toolBarState);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onViewCreated BottomBarFragment - " + savedInstanceState);
        }

        // The views are found here, before onActivityCreated wires the toolbar delegate; the mini
        // player reports its taps to this fragment.
        miniPlayer = (MiniPlayer) view.findViewById(R.id.mini_player);
        if (miniPlayer != null) {
            miniPlayer.setDelegate(this);
        }

        editToolBar = ((EditToolBar) view.findViewById(R.id.edit_tool_bar));
    }
    //</editor-fold>
}
