/*
 * Abstract base for a fragment that shows a list in a RecyclerView under a navigation bar with
 * title, back, select-all, edit, refresh and close controls, plus a loading spinner and an
 * empty-state view. Subclasses supply the adapter, the click, drag and reorder callbacks, and
 * optional menu and control-bar views through the create hooks, which onViewCreated calls after
 * onCreate has built the animation handler and read saved state. onActivityCreated then keeps the
 * host activity as BackStackNavigator and ContentActionListener if it implements them. Edit mode
 * is a shared flag that switches the bar buttons, clears or restores adapter selection and reports
 * menu changes to the host. Scroll position is captured in onPause and reapplied in onResume or
 * after notifyAdapterChanged, and a main-looper handler starts the refresh button's spin after a
 * short delay.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.AnimRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.pribenix.akconnect.R;
import com.pribenix.akconnect.ui.view.EditToolBar;
import com.pribenix.akconnect.ui.widget.FastScrollRecyclerView;
import com.pribenix.akconnect.ui.widget.touch.ItemTouchCallback;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base class for displaying list items.
 */
public abstract class BaseListFragment extends Fragment
        implements View.OnClickListener, View.OnLongClickListener, ClickableAdapter.ItemClickListener, EditModeListener, EditToolBar.ToolBarDelegate {

    /**
     * When true, leaving edit mode hides the back button and shows the left spacer; when false the
     * back button returns. Nothing in this class assigns it, so it stays false unless a subclass
     * sets it.
     */
    protected boolean useSinglePane;

    /** Tag string used for debug logging */
    protected final String logTag = LogUtil.getTag(getClass());

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each must be unique
     * within the fragment's saved state and match on both sides.
     */
    private final String menuKey = "Menu";
    private final String firstItemPositionKey = "FirstItemPosition";
    private final String lastItemPositionKey = "LastItemPosition";
    private final String firstItemOffsetKey = "FirstItemOffset";
    private final String editModeKey = "EditModeEnabled";
    private final String popEnterAnimKey = "PopEnterAnim";
    private final String popExitAnimKey = "PopExitAnim";
    private final String showAnimationKey = "ShowAnimation";
    private final String selectedAllItemsKey = "SelectedAllItems";
    private final String savedSelectedItemsKey = "SavedSelectedItems";

    private final int defaultMenuFlag = (MENU_EDIT);
    private final int animationDelayMillis = 200;
    /**
     * Sentinel for "no saved scroll position"; scroll restore runs only when both saved positions
     * differ from it.
     */
    private final int noPosition = -1;
    private final int defaultOffset = 0;

    /**
     * Bit set of MENU_EDIT and MENU_REFRESH that decides which bar buttons updateMenuButtons shows
     * outside edit mode. It starts at 0 unless restored, so both buttons stay hidden until
     * setMenuFlags is called. It is separate from getMenuFlags, which feeds the host's edit-mode
     * menu.
     */
    private int menuFlags = 0;

    /**
     * Host activity callbacks, assigned in onActivityCreated only when the activity implements the
     * interface; every use checks for null.
     */
    private ContentActionListener menuCallback;
    private BackStackNavigator navigationCallback;

    private View navigationBar = null;
    private TextView titleView = null;
    private ImageView backButton = null;
    private ImageButton selectAllButton = null;
    private View leftSpace = null;
    private ImageButton editButton = null;

    private ImageButton refreshButton = null;
    private ImageButton closeButton = null;

    private ImageView loadingView = null;
    private View emptyView = null;
    private ImageView emptyIconView = null;
    private TextView emptyMessageView = null;

    private RecyclerView recyclerView = null;
    protected String title;

    private SelectableAdapter adapter = null;

    private ItemTouchHelper itemTouchHelper = null;
    /**
     * Scroll state from saveScrollPosition: adapter indices of the first and last visible rows and
     * the first row's pixel offset from the list's top padding. They go back to noPosition and
     * defaultOffset whenever clearScrollPosition runs.
     */
    private int firstVisiblePosition = noPosition;
    private int lastVisiblePosition = noPosition;
    private int firstItemOffset = defaultOffset;

    private boolean editMode = false;
    private boolean allItemsSelected = false;
    /**
     * Selection read back from saved state in onCreate and held until onViewCreated hands it to
     * the adapter and drops it.
     */
    private ArrayList<? extends Parcelable> savedSelectedItems = null;

    /**
     * Whether onCreateAnimation plays real transitions; while false it returns zero-length
     * animations, so fragment changes appear at once.
     */
    private boolean showAnimation = false;
    /**
     * Fallbacks used by onCreateAnimation when the transaction supplies no animation (nextAnim 0).
     */
    @AnimRes
    private int popEnterAnim = 0;
    @AnimRes
    private int popExitAnim = 0;

    /** Animation handling */
    private AnimationHandler handler = null;

    /**
     * Bit flags: MENU_EDIT and MENU_REFRESH drive button visibility through menuFlags, while
     * MENU_SINGLE_ITEM is tested against getMenuFlags in updateMenuState.
     */
    private static final int MENU_NONE = 0x00;
    private static final int MENU_EDIT = 0x01;

    private static final int MENU_REFRESH = 0x02;
    /** Menu item that is only available while exactly one item is selected */
    private static final int MENU_SINGLE_ITEM = 0x10;

    /**
     * Identifiers accepted by setButtonEnabled; any other value is ignored.
     */
    private static final int BUTTON_EDIT = 1;

    private static final int BUTTON_REFRESH = 2;
    /**
     * Message code posted by scheduleStartAnimation and removed by scheduleStartAnimation,
     * cancelAnimation and onDestroy.
     */
    private static final int MSG_START_ANIMATION = 1;
    /**
     * Called from onViewCreated each time a view is created, so the click listener is renewed for
     * the reused adapter.
     */
    protected abstract ClickableAdapter.ItemClickListener createItemListener();

    /**
     * Its result goes to SelectableAdapter.setListener and becomes the drag callback of each
     * ItemViewHolder, consulted when the move button is touched.
     */
    protected abstract ItemDragCallback createSelectionCallback();

    protected abstract ItemTouchCallback createReorderCallback();
    protected abstract SelectableAdapter createAdapter();

    /**
     * Returning null, the default, makes addControlBar hide the top control bar container.
     */
    protected View createControlBarView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * Called to create a view for the menu bar.
     *
     * Creates and returns the view hierarchy associated with the menu bar.
     *
     * @param inflater the LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container the parent view the menu view is added to
     *
     * @return the root View of the menu bar, or null if the fragment doesn't
     * have a menu bar
     */
    protected View createMenuView(LayoutInflater inflater, ViewGroup container) {
        // addMenuView attaches the result only if it has no parent yet.
        return inflater.inflate(R.layout.content_list_menu_layout, container, false);
    }

    /**
     * Saving and restoring the scroll position work only with a LinearLayoutManager; any other
     * manager returned here turns them off.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    /**
     * Menu code sent to the host when edit mode starts; the default MENU_NONE (0) makes
     * setEditMode report onEditModeFinished instead. If it contains MENU_SINGLE_ITEM,
     * updateMenuState disables that entry unless exactly one item is selected.
     */
    protected int getMenuFlags() {
        return MENU_NONE;
    }

    /**
     * Forwards the flags to the host as edit-menu items to disable.
     */
    protected void updateMenuFlags(int flags) {
        if (menuCallback != null) {
            menuCallback.onEditItemsDisabled(flags);
        }
    }

    /**
     * Repaints the bar buttons only when the flags really change.
     */
    protected void setMenuFlags(int flags) {
        if (menuFlags != flags){
            menuFlags = flags;
            updateMenuButtons();
        }
    }

    protected boolean isSinglePane(){
        return useSinglePane;
    }

    boolean isEditMode() {
        return editMode;
    }

    /**
     * The title is stored only while the title view exists, so a call before onViewCreated changes
     * nothing; onViewCreated reapplies the title field, so a subclass that needs an early title
     * assigns that field. Null shows as an empty string.
     */
    protected void setTitle(String title) {
        if (titleView != null) {
            this.title = (title != null ? title : "");
            titleView.setText(this.title);
        }
    }

    /**
     * Sets edit mode.
     * @param enable
     * @param forceUpdate
     */
    protected void setEditMode(boolean enable, boolean forceUpdate) {
        // forceUpdate reapplies the UI for the current flag even when it is unchanged, as
        // onViewCreated does for a restored edit mode. It also skips the selection clearing below,
        // so restored selection survives.
        if (forceUpdate || this.editMode != enable){
            this.editMode = enable;
            if (editMode) {
                if (selectAllButton != null) {
                    selectAllButton.setSelected(allItemsSelected);
                    selectAllButton.setVisibility(View.VISIBLE);
                }
                if (backButton != null){
                    backButton.setVisibility(View.GONE);
                }
                if (leftSpace != null){
                    leftSpace.setVisibility(View.GONE);
                }
                if (menuCallback != null){
                    // Entering edit mode with a code of zero or less tells the host that no edit
                    // menu applies.
                    int code = getMenuFlags();
                    if(code > 0) {
                        menuCallback.onEditModeStarted(code);
                    } else {
                        menuCallback.onEditModeFinished();
                    }
                }
            } else {
                if (selectAllButton != null){
                    selectAllButton.setVisibility(View.GONE);
                    selectAllButton.setSelected(false);
                }
                allItemsSelected = false;

                // Leaving edit mode restores the left edge: single-pane shows the spacer in place
                // of the back button, otherwise the back button comes back.
                if(useSinglePane){

                    if (backButton != null) {
                        backButton.setVisibility(View.GONE);
                    }

                    if (leftSpace != null) {
                        leftSpace.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (backButton != null){
                        backButton.setVisibility(View.VISIBLE);
                    }
                    if (leftSpace != null){
                        leftSpace.setVisibility(View.GONE);
                    }
                }
                if (menuCallback != null){
                    menuCallback.onEditModeFinished();
                }
            }
            // Any real toggle, entering or leaving, drops the current selection and refreshes the
            // rows.
            if (!forceUpdate) {
                SelectableAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.deselectAll();
                    notifyAdapterChanged(false);
                }
            }
            updateMenuButtons();
        }
    }

    /**
     * Runs on the UI thread; when it refreshes, it also restores the saved scroll position, hides
     * the spinner and updates the empty view. With keepPosition false and a saved range present,
     * it refreshes only if the list has more items than the last saved index: last saved 19 with
     * 25 items refreshes, with 19 items the whole block is skipped, notifyDataSetChanged included.
     */
    protected void notifyAdapterChanged(final boolean keepPosition) {
        Activity activity = getActivity();
        if (activity != null){
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if (adapter != null) {
                        boolean needRestore = keepPosition;
                        if (!needRestore && (firstVisiblePosition == noPosition || lastVisiblePosition == noPosition)) {
                            needRestore = true;
                        }
                        if (!needRestore) {
                            needRestore = adapter.getItemCount() > lastVisiblePosition ? true : false;
                        }

                        if (needRestore) {
                            adapter.notifyDataSetChanged();
                            // runOnUiThread runs immediately when already on the UI thread, so
                            // this scrolls and clears the saved range before the next steps; a
                            // later call finds no range and refreshes unconditionally.
                            restoreScrollPosition();
                            hideLoading();
                            updateEmptyView();
                        }
                    }
                }
            });
        }
    }

    /**
     * Scrolls only when both saved positions exist and the adapter holds more items than the last
     * saved index: first 12, offset -30, last 20 scrolls with 21 items and is skipped with 20.
     * With clear true the range is reset whenever one existed, even if the scroll was skipped.
     */
    protected void scrollToSavedPosition(final boolean clear) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (firstVisiblePosition != noPosition && lastVisiblePosition != noPosition) {
                        SelectableAdapter adapter = getAdapter();
                        if (adapter != null && adapter.getItemCount() > lastVisiblePosition && recyclerView != null) {
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(firstVisiblePosition, firstItemOffset);
                            }
                        }
                        if (clear) {
                            clearScrollPosition();
                        }
                    }
                }
            });
        }
    }

    /**
     * Non-forced toggle used by the click handlers and onDestroyView, so a change always clears
     * selection.
     */
    void enterEditMode(boolean enable){
        setEditMode(enable, false);
    }

    /**
     * Restarts the delay: a pending start is removed first, so repeated calls start one spin 200
     * ms after the last call. Needs the handler that onCreate builds.
     */
    protected void scheduleStartAnimation(){
        handler.removeMessages(MSG_START_ANIMATION);
        handler.sendEmptyMessageDelayed(MSG_START_ANIMATION, animationDelayMillis);
    }

    /**
     * Removing the message stops a scheduled spin that has not begun yet.
     */
    protected void cancelAnimation() {
        handler.removeMessages(MSG_START_ANIMATION);

        if (refreshButton != null){
            Animation animation = refreshButton.getAnimation();
            // Re-enables the button only when a spin is attached, undoing the disable from
            // startRefreshAnimation; a button disabled through setButtonEnabled with no animation
            // stays disabled.
            if (animation != null){
                refreshButton.setAnimation(null);
                refreshButton.setEnabled(true);
            }
        }
    }

    /**
     * Does nothing until both the empty view and the adapter exist.
     */
    protected void updateEmptyView() {
        if (emptyView != null && adapter != null) {
            if (adapter.getItemCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    protected void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Both navigation actions go through the host's BackStackNavigator and are ignored when the
     * activity does not implement it.
     */
    protected void onNavigateBack(){
        if(navigationCallback != null){
            navigationCallback.handleBackPress();
        }
    }

    protected void onNavigateLongPress(){
        if(navigationCallback != null){
            navigationCallback.popToRoot();
        }
    }
    /**
     * Animations are switched on only when both enter and exit resources are non-zero; this method
     * never switches them off. The pop resources are stored as given, 0 included, for the
     * onCreateAnimation fallback.
     */
    public void setAnimationResources(int enterAnim, int exitAnim, @AnimRes int popEnterAnim, @AnimRes int popExitAnim){
        if (enterAnim != 0 && exitAnim != 0) {
            this.showAnimation = true;
        }
        this.popEnterAnim = popEnterAnim;
        this.popExitAnim = popExitAnim;
    }

    /**
     * Starts the spinner only on a change from hidden to visible, so repeated calls do not restart
     * it; each turn around the view's centre takes 500 ms and repeats until hideLoading clears it.
     * The empty view is hidden in every case.
     */
    protected void showLoading(){
        if(loadingView != null){
            int visibility = loadingView.getVisibility();
            if (visibility != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
                RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(500);
                loadingView.startAnimation(animation);
            }
        }
        hideEmptyView();
    }

    /**
     * Clearing the animation stops the endless rotation started by showLoading.
     */
    protected void hideLoading(){
        if(loadingView != null){
            int visibility = loadingView.getVisibility();
            if (visibility != View.GONE) {
                loadingView.setVisibility(View.GONE);
                loadingView.setAnimation(null);
            }
        }
    }

    protected void setButtonEnabled(int buttonId, boolean enable){
        ImageButton button = null;
        switch(buttonId){
            case BUTTON_EDIT:
                button = editButton;
                break;

            case BUTTON_REFRESH:
                button = refreshButton;
                break;
        }
        if (button != null){
            button.setEnabled(enable);
        }
    }

    /**
     * The icon is set as the background, not the image, and null is ignored, so the current icon
     * cannot be cleared this way.
     */
    protected void setEmptyIcon(Drawable icon){
        if(emptyIconView != null && icon != null){
            emptyIconView.setBackground(icon);
        }
    }

    protected void setEmptyMessage(String text){
        if(emptyMessageView != null && text != null) {
            emptyMessageView.setText(text);
        }
    }

    /**
     * Works only when createReorderCallback returned a callback, because the helper is built only
     * then.
     */
    protected void startItemDrag(RecyclerView.ViewHolder viewHolder) {
        if (itemTouchHelper != null) {
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    protected void addFragment(Fragment fragment){
        if (fragment != null && navigationCallback != null){
            navigationCallback.showChildFragment(fragment);
        }
    }
    /**
     * The parent check keeps ViewGroup.addView from throwing for a view that already sits in a
     * container; such a view is left where it is.
     */
    protected void addMenuView(View root) {
        if (root != null) {
            ViewGroup container = (ViewGroup) root.findViewById(R.id.navibar_menu_container);
            if (container != null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View menuView = createMenuView(inflater, container);
                if (menuView != null) {
                    ViewParent parent = menuView.getParent();
                    if (parent == null) {
                        container.addView(menuView);
                    }
                }
            }
        }
    }

    /**
     * Clears any children already in the container before adding, so only one control bar is
     * shown.
     */
    protected void addControlBar(View root) {
        if (root != null) {
            FrameLayout container = (FrameLayout) root.findViewById(R.id.top_control_bar_container);
            if (container != null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View controlBarView = createControlBarView(inflater, container);
                if (controlBarView != null) {
                    container.removeAllViews();
                    container.addView(controlBarView);
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void setNavigationBarVisible(boolean visible){
        if(navigationBar != null){
            int visibility = (visible ? View.VISIBLE : View.GONE);
            navigationBar.setVisibility(visibility);
        }
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }
    protected SelectableAdapter getAdapter() {
        return adapter;
    }

    protected void showSelectionBar() {
        if (menuCallback != null){
            menuCallback.onSavedEnabled();
        }
    }

    protected void hideSelectionBar() {
        if (menuCallback != null){
            menuCallback.onSavedDisabled();
        }
    }

    /**
     * Updates the state of the select all button.
     */
    protected void updateSelectAllState() {
        SelectableAdapter adapter = getAdapter();
        boolean selected = (adapter != null && adapter.isAllSelected());

        // Cached so setEditMode can reapply it and onSaveInstanceState can save it when no adapter
        // exists.
        allItemsSelected = selected;
        if (selectAllButton != null) {
            selectAllButton.setSelected(selected);
        }
    }

    /**
     * Updates the edit menu according to the current selection.
     */
    protected void updateMenuState() {
        SelectableAdapter adapter = getAdapter();
        if (adapter != null && adapter.hasSelection()) {
            int menu = getMenuFlags();

            // If the host menu has the single-item entry and the selection is not exactly one, the
            // host enables the rest and disables that entry: code 0x11 with three selected sends
            // 0x01 to onEditItemsEnabled and 0x10 to onEditItemsDisabled. The XOR clears the bit
            // because it is known to be set.
            if ((menu & MENU_SINGLE_ITEM) != 0 && adapter.getSelectedCount() != 1) {
                notifyMenuCount(menu ^ MENU_SINGLE_ITEM);
                updateMenuFlags(MENU_SINGLE_ITEM);

            } else {
                showSelectionBar();
            }
        } else {
            hideSelectionBar();
        }
    }

    /**
     * Forwards the flags to the host as edit-menu items to enable.
     */
    protected void notifyMenuCount(int menu) {
        if (menuCallback != null) {
            menuCallback.onEditItemsEnabled(menu);
        }
    }

    /**
     * The new state is the opposite of the button's selected state, not the adapter's; the button
     * and the host menu are then refreshed from the adapter.
     */
    protected void toggleSelectAll() {
        SelectableAdapter adapter = getAdapter();
        if (adapter != null) {
            boolean selected = !selectAllButton.isSelected();
            if (selected) {
                adapter.selectAll();
            } else {
                adapter.deselectAll();
            }
            updateSelectAllState();
            updateMenuState();
            notifyAdapterChanged(false);
        }
    }

    protected void cancelEditMode() {
        if (editMode) {
            enterEditMode(false);
        }
    }

    /**
     * The offset is the first child's top minus the top padding: top 40 with padding 16 gives 24,
     * and a row partly scrolled out, top -30 with padding 0, gives -30, which
     * scrollToPositionWithOffset reproduces. An empty list gives RecyclerView.NO_POSITION, -1,
     * equal to noPosition.
     */
    protected void saveScrollPosition() {
        if (recyclerView != null){
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if ( layoutManager instanceof LinearLayoutManager){
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();

                View view = recyclerView.getChildAt(0);
                firstItemOffset = (view != null ? view.getTop() - recyclerView.getPaddingTop() : defaultOffset);
            }
        }
    }

    protected void restoreScrollPosition() {
        scrollToSavedPosition(true);
    }

    protected void clearScrollPosition() {
        firstVisiblePosition = noPosition;
        lastVisiblePosition = noPosition;
        firstItemOffset = defaultOffset;
    }

    /**
     * Empty hook for host-issued action codes; subclasses override it.
     */
    @Override
    public void onAction(int actionCode) {

    }

    /**
     * Entry point for the host: toggling edit mode also switches transition animations with it.
     */
    @Override
    public void setEditMode(boolean enable) {
        showAnimation = enable;
        enterEditMode(enable);
    }

    /**
     * A long-press enters edit mode only when the edit button is visible and enabled, which
     * outside edit mode follows MENU_EDIT in menuFlags; only then is the press consumed.
     */
    @Override
    public boolean onItemLongClick(int position, View view, ClickableAdapter.ClickableViewHolder holder) {
        if (!editMode && editButton.getVisibility() == View.VISIBLE && editButton.isEnabled()){
            enterEditMode(true);
            return true;
        }
        return false;
    }

    /**
     * A long-press on the navigation bar is always consumed, but pops to the root only outside
     * edit mode.
     */
    @Override
    public boolean onLongClick(View v){
        if(v.getId() == R.id.navigation_bar){
            if (!isEditMode()){
                onNavigateLongPress();
            }
            return true;
        }
        return false;
    }

    /**
     * Dispatches clicks from the bar and its buttons, registered in onViewCreated; other ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.navigation_bar: {
                onNavigationBarClick();
            } break;
            case R.id.navibar_select_all_button: {
                toggleSelectAll();
            } break;
            case R.id.navibar_edit_button: {
                onEditClick();
            } break;
            case R.id.navibar_refresh_button: {
                onRefreshClick();
            } break;
            case R.id.navibar_close_button: {
                cancelEditMode();
            } break;
        }
    }

    /**
     * Empty hook for the refresh button; subclasses can pair it with scheduleStartAnimation and
     * cancelAnimation.
     */
    protected void onRefreshClick() {

    }

    protected void onEditClick() {
        if (!editMode) {
            enterEditMode(true);
        }
    }

    /**
     * Tapping the bar goes back only outside edit mode.
     */
    protected void onNavigationBarClick() {
        if (!editMode) {
            onNavigateBack();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onActivityCreated " + getClass().getSimpleName() + " - " + savedInstanceState);
        }
        // These are assigned after onViewCreated has run, so the setEditMode call in the first
        // onViewCreated finds no menuCallback yet.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof BackStackNavigator){
                navigationCallback = (BackStackNavigator) activity;
            }
            if (activity instanceof ContentActionListener) {
                menuCallback = (ContentActionListener) activity;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onCreate " + getClass().getSimpleName() + " - " + savedInstanceState);
        }
        // The handler runs on the main looper, so delayed starts touch views on the UI thread;
        // scheduleStartAnimation and cancelAnimation rely on it and must not run before this.
        handler = new AnimationHandler(Looper.getMainLooper());

        // Restores what onSaveInstanceState wrote; the selection entries exist only if the
        // fragment was in edit mode, otherwise they read back as false and null.
        if(savedInstanceState != null){
            menuFlags = savedInstanceState.getInt(menuKey);
            firstVisiblePosition = savedInstanceState.getInt(firstItemPositionKey, noPosition);
            lastVisiblePosition = savedInstanceState.getInt(lastItemPositionKey, noPosition);
            firstItemOffset = savedInstanceState.getInt(firstItemOffsetKey, defaultOffset);
            editMode = savedInstanceState.getBoolean(editModeKey);
            popEnterAnim = savedInstanceState.getInt(popEnterAnimKey);
            popExitAnim = savedInstanceState.getInt(popExitAnimKey);
            showAnimation = savedInstanceState.getBoolean(showAnimationKey);

            allItemsSelected = savedInstanceState.getBoolean(selectedAllItemsKey);
            savedSelectedItems = savedInstanceState.getParcelableArrayList(savedSelectedItemsKey);
        }
    }

    /**
     * With animations on, the transaction's animation is used, or the pop fallback for the
     * direction when it is 0: nextAnim 0 on enter loads popEnterAnim, and with both 0 the result
     * is null. With animations off, the given animation is loaded with zero duration, so the
     * transition finishes at once.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (LogUtil.isEnabled()) {
            LogUtil.verbose(logTag, String.format(Locale.US, "onCreateAnimation(transit: %d,\nenter: %s,\nnextAnim: %d,\nisResumed: %s,\nisVisible: %s,\nisAdded: %s,\nisDetached: %s,\nisHidden: %s)",
                    transit, (enter ? "true" : "false"), nextAnim, (isResumed() ? "true" : "false"), (isVisible() ? "true" : "false") ,(isAdded() ? "true" : "false"), (isDetached() ? "true" : "false"), (isHidden() ? "true" : "false")));
        }

        if (showAnimation){
            int animId = nextAnim;
            if (animId == 0){
                animId = (enter ? popEnterAnim : popExitAnim);
            }
            if (animId != 0){
                return AnimationUtils.loadAnimation(getContext(), animId);
            } else {
                return null;
            }
        }
        Animation animation = null;
        if (nextAnim != 0){
            animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
            animation.setDuration(0L);
        }
        return animation;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onCreateView " + getClass().getSimpleName() + " - " + savedInstanceState);
        }
        return inflater.inflate(R.layout.fragment_content_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onDestroy " + getClass().getSimpleName());
        }
        // Drops any pending spin start so the handler does not reach views after the fragment is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onDestroyView " + getClass().getSimpleName());
        }
        // If edit mode is on, leaving it here clears the selection and tells the host that edit
        // mode has finished.
        enterEditMode(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onPause " + getClass().getSimpleName());
        }

        // Stops both spinners and records the scroll position before the fragment goes to the
        // background.
        hideLoading();
        cancelAnimation();
        saveScrollPosition();

        // During a configuration change animations are switched off, so the recreated fragment,
        // which reads this flag back from saved state, appears without a transition; otherwise it
        // stays true.
        if (showAnimation) {
            showAnimation = !getActivity().isChangingConfigurations();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onResume " + getClass().getSimpleName());
        }

        // Reapplies the saved scroll position without clearing it, so a later notifyAdapterChanged
        // can still restore it once data arrives; transitions are re-enabled afterwards.
        scrollToSavedPosition(false);
        showAnimation = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onSaveInstanceState " + getClass().getSimpleName());
        }
        outState.putInt(menuKey, menuFlags);
        outState.putInt(firstItemPositionKey, firstVisiblePosition);
        outState.putInt(lastItemPositionKey, lastVisiblePosition);
        outState.putInt(firstItemOffsetKey, firstItemOffset);
        outState.putBoolean(editModeKey, editMode);
        outState.putInt(popEnterAnimKey, popEnterAnim);
        outState.putInt(popExitAnimKey, popExitAnim);
        outState.putBoolean(showAnimationKey, showAnimation);

        // Selection is saved only in edit mode; without an adapter the values restored in onCreate
        // are passed on, so they survive another save before a view exists.
        if (editMode){
            SelectableAdapter adapter = getAdapter();
            if (adapter != null) {
                outState.putBoolean(selectedAllItemsKey, adapter.isAllSelected());
                ArrayList<? extends Parcelable> selectedItems = adapter.getSelectedItems();
                if (selectedItems != null) {
                    outState.putParcelableArrayList(savedSelectedItemsKey, selectedItems);
                }
            } else {
                outState.putBoolean(selectedAllItemsKey, allItemsSelected);
                if (savedSelectedItems != null){
                    outState.putParcelableArrayList(savedSelectedItemsKey, savedSelectedItems);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onStart " + getClass().getSimpleName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onStop " + getClass().getSimpleName());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "===== onViewCreated " + getClass().getSimpleName() + " - " + savedInstanceState);
        }
        addMenuView(view);
        addControlBar(view);
        titleView = (TextView) view.findViewById(R.id.navibar_title_view);
        backButton = (ImageView) view.findViewById(R.id.navibar_back_button);
        leftSpace = view.findViewById(R.id.navibar_left_space);

        navigationBar = view.findViewById(R.id.navigation_bar);
        if (navigationBar != null){
            navigationBar.setOnClickListener(this);
            navigationBar.setOnLongClickListener(this);
        }
        selectAllButton = (ImageButton) view.findViewById(R.id.navibar_select_all_button);
        if (selectAllButton != null) {
            selectAllButton.setOnClickListener(this);
        }
        editButton = (ImageButton) view.findViewById(R.id.navibar_edit_button);
        if (editButton != null){
            editButton.setOnClickListener(this);
        }
        refreshButton = (ImageButton) view.findViewById(R.id.navibar_refresh_button);
        if (refreshButton != null){
            refreshButton.setOnClickListener(this);
        }

        closeButton = (ImageButton) view.findViewById(R.id.navibar_close_button);
        if (closeButton != null){
            closeButton.setOnClickListener(this);
        }

        loadingView = (ImageView) view.findViewById(R.id.loading_view);
        emptyView = view.findViewById(R.id.empty_view);
        emptyIconView = (ImageView) view.findViewById(R.id.empty_icon_view);
        emptyMessageView = (TextView) view.findViewById(R.id.empty_message_view);

        // The RecyclerView comes from inside the FastScrollRecyclerView wrapper; all list setup
        // below is skipped when the wrapper is absent.
        FastScrollRecyclerView fastScroll = (FastScrollRecyclerView) view.findViewById(R.id.recycler_view);
        if (fastScroll != null) {
            recyclerView = fastScroll.getRecyclerView();
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = createLayoutManager();
            recyclerView.setLayoutManager(layoutManager);

            // The adapter outlives the view, so a view recreated from the back stack reuses it
            // with its data; only context, listeners and the RecyclerView binding are renewed.
            if (adapter == null) {
                adapter = createAdapter();
            }
            if (adapter != null) {
                adapter.setContext(getContext());
                // The two setListener calls resolve to different overloads by argument type: this
                // one takes the click listener, the next stores the drag callback given to each
                // ItemViewHolder.
                adapter.setListener(createItemListener());
                adapter.setListener(createSelectionCallback());
                recyclerView.setAdapter(adapter);
            }

            ItemTouchCallback callback = createReorderCallback();
            if (callback != null) {
                itemTouchHelper = new ItemTouchHelper(callback);
                itemTouchHelper.attachToRecyclerView(recyclerView);
            }
        }
        setTitle(title);

        // Forced so the bar matches a restored edit mode without clearing selection; the saved
        // selection is then reapplied, selectAll when everything was selected, otherwise the saved
        // list. The list is dropped so a later view recreation does not reapply it.
        setEditMode(editMode, true);
        if (editMode && adapter != null) {
            if (allItemsSelected) {
                adapter.selectAll();
            } else if (savedSelectedItems != null) {
                adapter.restoreSelection(savedSelectedItems);
            }
            savedSelectedItems = null;
        }
    }

    /**
     * In edit mode only the close button shows; outside it, edit and refresh follow MENU_EDIT and
     * MENU_REFRESH in menuFlags and close is hidden.
     */
    protected void updateMenuButtons(){
        if (editMode){
            if (editButton != null){
                editButton.setVisibility(View.GONE);
            }
            if (refreshButton != null){
                refreshButton.setVisibility(View.GONE);
            }
            if (closeButton != null){
                closeButton.setVisibility(View.VISIBLE);
            }
        } else {

            if (editButton != null){
                int visibility = ((menuFlags & MENU_EDIT) != 0 ? View.VISIBLE : View.GONE);
                editButton.setVisibility(visibility);
            }
            if (refreshButton != null){
                int visibility = ((menuFlags & MENU_REFRESH) != 0 ? View.VISIBLE : View.GONE);
                refreshButton.setVisibility(visibility);
            }
            if (closeButton != null){
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lets the subclass decide on touches of the move button; returning true consumes the touch
     * event.
     */
    interface ItemDragCallback {
        boolean canStartDrag(RecyclerView.ViewHolder holder);
        boolean canEndDrag(RecyclerView.ViewHolder holder);
    }

    /**
     * Row holder for the content_list_item layout; each looked-up view may be null and each setter
     * checks before use, so a layout can leave any of them out.
     */
    class ItemViewHolder extends ClickableAdapter.ClickableViewHolder implements View.OnTouchListener {
        private final Context context;
        ImageView iconView = null;
        TextView titleView = null;
        TextView subtitleView = null;
        ImageView nowPlayingIcon = null;
        ImageView explicitIcon = null;
        ImageView moreButton = null;
        ImageButton moveButton = null;

        private ItemDragCallback dragCallback = null;

        ItemViewHolder(Context context, View root, ClickableAdapter.ItemClickListener clickListener, ItemDragCallback dragCallback){
            super(root, clickListener);
            this.context = context;

            this.dragCallback = dragCallback;

            iconView = (ImageView) root.findViewById(R.id.item_icon_view);
            titleView = (TextView) root.findViewById(R.id.item_title_view);
            subtitleView = (TextView) root.findViewById(R.id.item_subtitle_view);
            nowPlayingIcon = (ImageView) root.findViewById(R.id.item_nowplaying_icon);
            explicitIcon = (ImageView) root.findViewById(R.id.item_explicit_icon);
            moreButton = (ImageView) root.findViewById(R.id.item_more_button);
            if (moreButton != null){
                moreButton.setOnClickListener(this);
            }

            moveButton = (ImageButton) root.findViewById(R.id.item_move_button);
            if (moveButton != null){
                moveButton.setOnTouchListener(this);
            }
        }

        Context getItemContext(){
            return context;
        }

        void setTitle(String text) {
            if (titleView != null){
                // A null title shows the label_unknown string.
                String title = (text == null ? getItemContext().getString(R.string.label_unknown) : text);
                titleView.setText(title);
            }
        }

        void loadIcon(String url, int defaultIcon) {
            loadIconWithSignature(url, defaultIcon, null);
        }

        /**
         * The signature becomes part of Glide's cache key; without one the fragment subclass's
         * simple name is used, so one URL loaded in two different list fragments is cached apart,
         * and a changed signature forces a reload. A null URL loads the default icon resource
         * itself; for a URL the default icon is both placeholder and error image. Exceptions while
         * building the request are printed and swallowed.
         */
        void loadIconWithSignature(String url, int defaultIcon, String signature) {
            if (iconView != null) {
                DrawableRequestBuilder didBuilder = null;

                signature = (signature != null ? signature : BaseListFragment.this.getClass().getSimpleName());

                try {
                    if (url != null) {
                        didBuilder = Glide.with(BaseListFragment.this).load(url);
                        didBuilder.error(defaultIcon);
                    } else {
                        didBuilder = Glide.with(BaseListFragment.this).load(defaultIcon);
                    }
                    didBuilder.signature(new StringSignature(signature));
                    didBuilder.fitCenter();
                    didBuilder.dontAnimate();
                    didBuilder.placeholder(defaultIcon);
                    didBuilder.into(iconView);
                } catch (Exception exp){
                    exp.printStackTrace();
                }
            }
        }

        /**
         * While playing, the animation flag decides whether an AnimationDrawable icon runs or
         * stands still; when not playing the icon is hidden and stopped. Other drawable types are
         * only shown or hidden.
         */
        void setNowPlaying(boolean playing, boolean animation) {
            if (nowPlayingIcon != null) {
                Drawable drawable = nowPlayingIcon.getDrawable();
                if (playing) {
                    nowPlayingIcon.setVisibility(View.VISIBLE);
                    if (drawable instanceof AnimationDrawable){
                        if (animation) {
                            ((AnimationDrawable) drawable).start();
                        } else {
                            ((AnimationDrawable) drawable).stop();
                        }
                    }

                } else {
                    nowPlayingIcon.setVisibility(View.GONE);
                    if (drawable instanceof AnimationDrawable){
                        ((AnimationDrawable) drawable).stop();
                    }
                }
            }
        }

        /**
         * Null hides the subtitle rather than showing an empty line.
         */
        void setSubtitle(String text){
            if (subtitleView != null) {
                if (text != null) {
                    subtitleView.setText(text);
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);

            if(iconView != null){
                // A disabled row dims the icon to 30% opacity while the text views take their
                // disabled state.
                iconView.setAlpha(enabled ? 1.0f : 0.3f);
            }

            if(titleView != null){
                titleView.setEnabled(enabled);
            }
            if(subtitleView != null){
                subtitleView.setEnabled(enabled);
            }
        }

        /**
         * Sets whether "Explicit" tag is visible.
         * @param visible {@code true} if it is visible.
         */
        void setExplicitVisible(boolean visible) {
            if(explicitIcon != null){
                explicitIcon.setVisibility((visible ? View.VISIBLE : View.GONE));
            }
        }

        void setMoreButtonVisible(boolean visible) {
            if (moreButton != null){
                moreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        void setMoveButtonVisible(boolean visible) {
            if (moveButton != null){
                moveButton.setVisibility((visible ? View.VISIBLE : View.GONE));
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the move button is handled: a press asks the drag callback whether to start a
            // drag, a release whether to end one, and true consumes the event. Other actions and
            // views return false so normal handling continues.
            switch(v.getId()){
                case R.id.item_move_button: {
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        return canStartDrag();

                    } else if(event.getAction() == MotionEvent.ACTION_UP){

                        return canEndDrag();
                    }
                }
            }
            return false;
        }

        private boolean canStartDrag() {
            return (dragCallback != null && dragCallback.canStartDrag(ItemViewHolder.this));
        }
        private boolean canEndDrag() {
            return (dragCallback != null && dragCallback.canEndDrag(ItemViewHolder.this));
        }
    }

    /**
     * Adds a context, a drag callback and an all-selected flag to ClickableAdapter; subclasses
     * keep the per-item selection. The context must be set, as onViewCreated does, before holders
     * are created, because inflation uses it.
     */
    abstract class SelectableAdapter extends ClickableAdapter {
        private Context context = null;
        private ItemDragCallback listener2 = null;
        protected boolean allSelected = false;

        Context getAdapterContext() {
            return context;
        }

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater = LayoutInflater.from(getAdapterContext());
            View root = inflater.inflate(R.layout.content_list_item, parent, false);
            return new ItemViewHolder(getAdapterContext(), root, this.listener, listener2);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        void setContext(Context context) {
            this.context = context;
        }
        void setListener(ItemDragCallback listener) {
            listener2 = listener;
        }

        abstract void restoreSelection(ArrayList<? extends Parcelable> items);
        abstract ArrayList<? extends Parcelable> getSelectedItems();
        /**
         * These base versions change only the flag, not any per-item selection.
         */
        void selectAll() {
            allSelected = true;
        }
        void deselectAll() {
            allSelected = false;
        }
        /**
         * Recomputes the flag by comparing counts, so an empty list counts as all selected: 0 of 0
         * gives true, 4 of 5 gives false.
         */
        void updateSelectAllState() {
            synchronized (this) {
                allSelected = (getSelectedCount() == countItems());
            }
        }
        boolean isAllSelected() {
            return allSelected;
        }
        abstract boolean hasSelection();
        abstract int getSelectedCount();

        int countItems() {
            return getItemCount();
        }
    }

    /**
     * Runs on the looper it is given, the main one from onCreate, so the spin starts on the UI
     * thread; unknown message codes are ignored.
     */
    private class AnimationHandler extends Handler {
        AnimationHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_ANIMATION:
                    startRefreshAnimation();
                    break;
            }
        }
    }

    private void startRefreshAnimation(){
        // Runs only while menuFlags has MENU_REFRESH set.
        if ( (menuFlags & MENU_REFRESH) != 0){
            // The enabled check keeps a second start from stacking while a spin runs, since the
            // spin disables the button; each turn takes one second and repeats until
            // cancelAnimation.
            if ( refreshButton != null && refreshButton.isEnabled()){
                RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(1000L);
                refreshButton.startAnimation(animation);
                // Disabling blocks further taps until cancelAnimation re-enables the button.
                refreshButton.setEnabled(false);
            }
        }
    }

}
