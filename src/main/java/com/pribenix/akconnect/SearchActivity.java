/*
 * Runs a search screen over the shared content loader and shows the matches as one tab and pager
 * page per category. A query from the text field or the keyboard's search key goes through
 * performSearch to the ContentLoader, and the activity then waits with pendingSearch set. The
 * loader's listener calls refreshResults, which lists every category that has items and rebuilds
 * the tabs and the SearchHostFragment pages on the main thread. While the current page is in edit
 * mode, an edit toolbar slides up from the bottom of the list container and the pager shrinks to
 * the space above it; runningAnimator is shared by the show and hide paths. Back presses, toolbar
 * actions and child fragment requests all go to the adapter's primary fragment. The selected
 * category and the toolbar's flag and state are saved in the bundle, and onCreate restores them
 * along with any results the loader already holds.
 */
package com.pribenix.akconnect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.ContentLoader;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.resize.HeightAnimatorListener;
import com.pribenix.akconnect.ui.fragment.BackStackNavigator;
import com.pribenix.akconnect.ui.fragment.ContentActionListener;
import com.pribenix.akconnect.ui.fragment.SearchHostFragment;
import com.pribenix.akconnect.ui.view.EditToolBar;
import com.pribenix.akconnect.util.DisplayUtils;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener, keyboard action listener, list listener on the manager
 * and edit toolbar delegate, so each of those callbacks lands in a method of this class.
 */
public class SearchActivity extends VolumeActivity implements
        View.OnClickListener, TextView.OnEditorActionListener,
        ServiceController.ListListener, ContentActionListener,
        BackStackNavigator, EditToolBar.ToolBarDelegate
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the two sides must use
     * the same strings.
     */
    private final String showEditToolBarKey = "ShowEditToolBar";
    private final String editToolBarStateKey = "EditToolBarState";
    private final String selectedCategoryKey = "SelectedCategory";

    /**
     * Views looked up in onCreate; every use checks for null, so a layout without one of these ids
     * only disables that feature.
     */
    private EditText searchInput = null;
    private ImageButton clearButton = null;
    private ViewGroup resultView = null;
    private TabLayout tabLayout = null;
    private ViewGroup listContainer = null;
    private ViewPager viewPager = null;
    private EditToolBar editToolBar = null;
    private ViewGroup loadingView = null;
    private ImageView loadingIcon = null;
    private ViewGroup emptyView = null;
    private SearchPagerAdapter pagerAdapter = null;

    /**
     * True while a search result is awaited, whether it was started here or was still loading when
     * the activity was created; the library listener ignores callbacks while it is false and
     * clears it once the loader reports loaded.
     */
    private boolean pendingSearch = false;

    /**
     * Category whose page is shown first when results appear; it is captured from the current page
     * in resetResults and saved in the bundle, and it defaults to SONGS.
     */
    private BrowseCategory selectedCategory = BrowseCategory.SONGS;

    /**
     * Toolbar show or hide animation that is in flight; both paths cancel it first so two sets
     * never drive the toolbar's Y and the pager height at once, and each set's end listener clears
     * it.
     */
    private Animator runningAnimator = null;

    /**
     * Logical shown state of the edit toolbar, flipped as soon as a show or hide starts rather
     * than when its animation ends; it gates the enable/disable callbacks and is saved across
     * recreation.
     */
    private boolean editToolBarShown = false;

    /**
     * Places the toolbar flush with the bottom of the list container and gives the pager the
     * height above it; for example, a 1000 px container and a 56 px bar give y = 944, so the pager
     * ends at 944 and the bar's top sits there. Nothing happens before the container has been laid
     * out (height 0).
     */
    private void showEditToolBar(int items, boolean animated)
    {
        if (listContainer != null &&
                listContainer.getHeight() != 0 &&
                editToolBar != null)
        {
            // Cancelling a pending hide fires its onAnimationEnd, which sets the toolbar GONE, so
            // this must happen before the toolbar is made visible below or the bar would vanish
            // again.
            if (runningAnimator != null)
            {
                runningAnimator.cancel();
                runningAnimator = null;
            }

            if (viewPager != null)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        viewPager.getLayoutParams();
                // With this rule removed, the pager is no longer anchored above the toolbar and
                // its size comes only from the explicit height set or animated below.
                params.removeRule(RelativeLayout.ABOVE);
            }

            int listHeight = listContainer.getHeight();
            int toolBarHeight = getResources().
                    getDimensionPixelSize(R.dimen.bottom_bar_height);
            int y = listHeight - toolBarHeight;

            // Forces the bar to exactly bottom_bar_height so that y = listHeight - toolBarHeight
            // lands its bottom edge on the container's bottom.
            if (editToolBar.getHeight() != toolBarHeight)
            {
                ViewGroup.LayoutParams toolBarParams = editToolBar.getLayoutParams();
                toolBarParams.height = toolBarHeight;
                editToolBar.setLayoutParams(toolBarParams);
            }

            // Made visible before any animation so the bar is drawn while it slides in; the flag
            // is set now, so enable/disable callbacks apply at once.
            editToolBar.setVisibility(View.VISIBLE);
            editToolBar.showItems(items);
            editToolBarShown = true;

            if (!animated)
            {
                editToolBar.setY(y);

                if (viewPager != null)
                {
                    ViewGroup.LayoutParams listParams = viewPager.getLayoutParams();
                    listParams.height = y;
                    viewPager.setLayoutParams(listParams);
                }

                return;
            }

            // The bar is already resting at the target, so there is nothing to animate.
            if (editToolBar.getVisibility() == View.VISIBLE &&
                    editToolBar.getY() == y)
            {
                return;
            }

            List<Animator> animatorList = new ArrayList<>();

            // Starts from the bar's current position when it is below the target, capped at the
            // container bottom, and otherwise from the bottom edge; with listHeight 1000 and y
            // 944, a Y of 980 starts at 980, a Y of 2000 starts at 1000, and a Y of 900 also
            // starts at 1000.
            float initialY;
            if (editToolBar.getY() > y)
                initialY = Math.min(editToolBar.getY(), listHeight);
            else
                initialY = listHeight;

            Animator toolBarAnimator = ObjectAnimator.ofFloat(
                    editToolBar, View.Y, initialY, y);

            animatorList.add(toolBarAnimator);

            if (viewPager != null)
            {
                // The pager height shrinks from its current value to y in step with the slide,
                // through HeightAnimatorListener attached to the pager.
                ValueAnimator listAnimator = ValueAnimator.ofInt(
                        viewPager.getHeight(), y);

                listAnimator.addUpdateListener(
                        new HeightAnimatorListener(viewPager));

                animatorList.add(listAnimator);
            }

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorList);
            // Uses the system short animation time with a decelerating curve for the bar coming
            // in; the hide path uses an accelerating curve for the bar going out.
            animatorSet.setDuration(getResources().
                    getInteger(android.R.integer.config_shortAnimTime));
            animatorSet.setInterpolator(new DecelerateInterpolator());
            // Clearing the field on end tells a later show or hide that nothing needs cancelling;
            // this also runs when the set is cancelled.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    runningAnimator = null;
                }
            });
            animatorSet.start();

            runningAnimator = animatorSet;
        }
    }

    /**
     * Used only at creation to bring back the toolbar's saved items and visibility; it does not
     * move the bar or resize the pager. With no saved state the bar is hidden even when visible is
     * true.
     */
    private void updateEditToolBar(EditToolBar.ToolBarState state, boolean visible)
    {
        if (listContainer == null || editToolBar == null) { return; }

        if (visible && state != null)
        {
            editToolBar.restoreState(state);
            editToolBar.setVisibility(View.VISIBLE);
        }
        else
        {
            editToolBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds every tab from scratch for the given categories, in list order, tagging each tab
     * with its category and selecting the first; a null or empty list leaves the tab bar with no
     * tabs.
     */
    private void populateTabs(List<BrowseCategory> categoryList)
    {
        if (tabLayout == null) { return; }

        tabLayout.removeAllTabs();

        if (categoryList == null || categoryList.isEmpty())
        {
            return;
        }

        String title;
        TabLayout.Tab tab;
        BrowseCategory currentCategory;
        for (int i = 0 ; i < categoryList.size() ; i++)
        {
            currentCategory = categoryList.get(i);
            switch (currentCategory)
            {
                case SONGS:
                    title = getString(R.string.library_songs_l);
                    break;
                case ARTISTS:
                    title = getString(R.string.library_artists_l);
                    break;
                case ALBUMS:
                    title = getString(R.string.library_albums_l);
                    break;
                case PLAYLISTS:
                    title = getString(R.string.library_playlists_l);
                    break;
                default:
                    title = getString(R.string.label_unknown);
                    break;
            }

            tab = tabLayout.newTab().setText(title).setTag(currentCategory).
                    setCustomView(R.layout.search_tab_view_layout);
            tabLayout.addTab(tab, i == 0);
        }

        // Measured in scrollable mode with an unspecified spec (0) to get the tabs' natural total
        // width; for example, 600 px of tabs on a 1080 px screen switch to fixed mode, while 1400
        // px stay scrollable.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.measure(0, 0);

        // Tabs that fit on screen are laid out fixed and centered
        if (tabLayout.getMeasuredWidth() < DisplayUtils.getScreenWidth(this))
        {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        }
    }

    /**
     * Slides the bar down to the container's bottom edge (Y = listHeight, just out of view) and
     * gives the pager the full container height back. It returns early when the container is not
     * laid out yet or the bar is already GONE, and in that case it leaves editToolBarShown
     * unchanged.
     */
    private void hideEditToolBar(boolean animated)
    {
        if (listContainer == null || listContainer.getHeight() == 0 ||
                editToolBar == null ||
                editToolBar.getVisibility() == View.GONE)
        {
            return;
        }

        // A cancelled show only clears runningAnimator in its end listener, so cancelling it here
        // has no other side effect.
        if (runningAnimator != null)
        {
            runningAnimator.cancel();
            runningAnimator = null;
        }

        if (viewPager != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    viewPager.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
        }

        int listHeight = listContainer.getHeight();

        // Cleared before the animation runs so that enable/disable callbacks stop touching the bar
        // immediately.
        editToolBarShown = false;

        if (!animated)
        {
            editToolBar.setY(listHeight);
            editToolBar.setVisibility(View.GONE);

            if (viewPager != null)
            {
                ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                params.height = listHeight;
                viewPager.setLayoutParams(params);
            }

            return;
        }

        List<Animator> animatorList = new ArrayList<>();

        // Starts from wherever the bar is now, so hiding in the middle of a show slides down from
        // the partial position.
        Animator toolBarAnimator = ObjectAnimator.ofFloat(
                editToolBar, View.Y, editToolBar.getY(), listHeight);

        animatorList.add(toolBarAnimator);

        if (viewPager != null)
        {
            ValueAnimator listAnimator = ValueAnimator.ofInt(
                    viewPager.getHeight(), listHeight);

            listAnimator.addUpdateListener(
                    new HeightAnimatorListener(viewPager));

            animatorList.add(listAnimator);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        animatorSet.setDuration(getResources().
                getInteger(android.R.integer.config_shortAnimTime));
        animatorSet.setInterpolator(new AccelerateInterpolator());
        // GONE is set only once the slide ends, so the bar stays drawn while it moves out; a later
        // show that cancels this set makes the bar visible again after this runs.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                editToolBar.setVisibility(View.GONE);

                runningAnimator = null;
            }
        });
        animatorSet.start();

        runningAnimator = animatorSet;
    }

    /**
     * The hint shows the selected list's id, or the generic search title when no list is selected;
     * the text is cleared so that the hint is visible.
     */
    private void applySearchHint(Server2 targetList)
    {
        if (searchInput != null)
        {
            String hint = targetList != null ?
                    targetList.getId() :
                    getString(R.string.search_title_u);

            searchInput.setText("");
            searchInput.setHint(hint);
        }
    }

    /**
     * Shows the pages for the given non-null category list and jumps, without animation, to the
     * remembered category; indexOf gives -1 when it is absent, so with [ARTISTS, ALBUMS] and SONGS
     * selected, max(0, -1) opens page 0.
     */
    private void showResults(List<BrowseCategory> categoryList)
    {
        if (resultView != null && resultView.getVisibility() != View.VISIBLE)
        {
            resultView.setVisibility(View.VISIBLE);
        }

        if (pagerAdapter != null)
        {
            pagerAdapter.setCategories(categoryList);
            // getItemPosition returns POSITION_NONE, so this notification recreates every page for
            // the new categories.
            pagerAdapter.notifyDataSetChanged();
        }

        if (viewPager != null)
        {
            int index = Math.max(0, categoryList.indexOf(selectedCategory));
            viewPager.setCurrentItem(index, false);
        }
    }

    /**
     * Shows results the loader still holds from an earlier search, for instance after the activity
     * is recreated, and returns true only when the loader is loaded and at least one category has
     * items. If it is still loading, the spinner is shown and pendingSearch is set so the listener
     * finishes the work; otherwise it returns false and shows nothing.
     */
    private boolean restoreLibraryResults()
    {
        boolean result = false;
        ContentLoader library = AkConnectManager.getInstance().getContentLoader();
        if (library.isLoaded())
        {
            List<BrowseCategory> categoryList = new ArrayList<>();
            for (BrowseCategory category : BrowseCategory.values())
            {
                if (library.hasItems(category))
                {
                    categoryList.add(category);
                }
            }

            if (categoryList.size() > 0)
            {
                result = true;

                if (searchInput != null)
                {
                    // onCreate calls applySearchHint first, which empties the field, so after this
                    // append the field holds exactly the loader's query.
                    searchInput.getText().append(library.getQuery());
                }

                populateTabs(categoryList);

                if (resultView != null)
                {
                    resultView.setVisibility(View.VISIBLE);
                }

                if (viewPager != null)
                {
                    pagerAdapter.setCategories(categoryList);
                    pagerAdapter.notifyDataSetChanged();

                    int index = Math.max(0, categoryList.indexOf(selectedCategory));
                    viewPager.setCurrentItem(index, false);
                }
            }
        }
        else if (library.isLoading())
        {
            showLoading();
            pendingSearch = true;
        }

        return result;
    }

    /**
     * Registers for content-loader and list callbacks; onDestroy removes both through
     * unregisterLibraryListener.
     */
    private void registerLibraryListener()
    {
        AkConnectManager.getInstance().getContentLoader().addListener(libraryListener);
        AkConnectManager.getInstance().addListListener(this);
    }

    private void unregisterLibraryListener()
    {
        AkConnectManager.getInstance().getContentLoader().removeListener(libraryListener);
        AkConnectManager.getInstance().removeListListener(this);
    }

    /**
     * Starts a new search from the field's text; an empty field does nothing. Old results are
     * cleared first, and a true return from search(query) means results arrive later through the
     * listener, while false shows the empty view at once with nothing pending.
     */
    private void performSearch()
    {
        String query = null;
        if (searchInput != null)
        {
            query = searchInput.getText().toString();
        }

        if (query == null || query.isEmpty()) { return; }

        hideKeyboard();

        // resetResults records the current page's category into selectedCategory, so the new
        // results open on the same tab when it still exists.
        resetResults();

        if (AkConnectManager.
                getInstance().
                getContentLoader().
                search(query))
        {
            hideEmptyView();
            showLoading();
            pendingSearch = true;
        }
        else
        {
            hideLoading();
            showEmptyView();
        }
    }

    private void clearSearchInput()
    {
        if (searchInput != null)
        {
            searchInput.setText("");
        }
    }

    /**
     * Hides the results, removes all cached page fragments and hides the toolbar without
     * animation. It also remembers the primary page's category, falling back to SONGS when that
     * category is null.
     */
    private void resetResults()
    {
        if (resultView != null && resultView.getVisibility() != View.GONE)
        {
            resultView.setVisibility(View.GONE);
        }

        if (pagerAdapter != null)
        {
            // The fragments are removed before the current page is read; primaryFragment is a
            // separate reference held by the adapter, so it can still be asked for its category
            // after removal.
            pagerAdapter.removeAllFragments();

            SearchHostFragment hostFragment =
                    pagerAdapter.getCurrentFragment();

            if (hostFragment != null)
            {
                selectedCategory = hostFragment.getCategory();
                if (selectedCategory == null)
                {
                    selectedCategory = BrowseCategory.SONGS;
                }
            }
        }

        hideEditToolBar(false);
    }

    /**
     * The spin only starts when the view changes to visible, so repeated calls do not restart it;
     * the icon turns a full 360 degrees about its own centre (0.5, 0.5) every 500 ms, at a linear
     * rate, with no end.
     */
    private void showLoading()
    {
        if (loadingView != null &&
                loadingView.getVisibility() != View.VISIBLE)
        {
            loadingView.setVisibility(View.VISIBLE);

            if (loadingIcon != null)
            {
                RotateAnimation rotateAnimation = new RotateAnimation(
                        0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                );
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setDuration(500L);
                loadingIcon.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Acts only when the view is actually showing, which mirrors the guard in showLoading.
     */
    private void hideLoading()
    {
        if (loadingView != null && loadingView.getVisibility() != View.GONE)
        {
            loadingView.setVisibility(View.GONE);

            if (loadingIcon != null)
            {
                loadingIcon.setAnimation(null);
            }
        }
    }

    /**
     * Both empty-view helpers only change visibility when it differs, so they are safe to call
     * repeatedly.
     */
    private void showEmptyView()
    {
        if (emptyView != null && emptyView.getVisibility() != View.VISIBLE)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyView()
    {
        if (emptyView != null && emptyView.getVisibility() != View.GONE)
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Interface implementations
    //

    @Override
    public void showChildFragment(Fragment fragment)
    {
        // Forwards only while results are showing and a primary page exists; otherwise the request
        // is dropped.
        if (resultView != null &&
                resultView.getVisibility() != View.GONE &&
                pagerAdapter != null)
        {
            SearchHostFragment hostFragment =
                    pagerAdapter.getCurrentFragment();

            if (hostFragment != null)
            {
                hostFragment.showChildFragment(fragment);
            }
        }
    }

    @Override
    public void onListAdded(Server2 targetList)
    {
        // A list callback throws away the current results and points the hint at the new list's
        // id.
        resetResults();
        applySearchHint(targetList);
    }

    @Override
    public void onEditModeStarted(int items)
    {
        showEditToolBar(items, true);
    }

    @Override
    public void onEditItemsEnabled(int items)
    {
        // Ignored while the toolbar is logically hidden, so updates that arrive after a hide has
        // started do not reach the bar.
        if (editToolBar != null && editToolBarShown)
        {
            editToolBar.enableItems(items);
        }
    }

    @Override
    public void onEditItemsDisabled(int items)
    {
        if (editToolBar != null && editToolBarShown)
        {
            editToolBar.disableItems(items);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Returns true only when the current page used the back press; onBackPressed treats false
        // as a signal to leave the screen.
        if (resultView != null && resultView.getVisibility() != View.GONE &&
                pagerAdapter != null)
        {
            SearchHostFragment hostFragment =
                    pagerAdapter.getCurrentFragment();

            if (hostFragment != null)
            {
                return hostFragment.handleBackPress();
            }
        }

        return false;
    }

    @Override
    public void onAction(int action)
    {
        // Toolbar actions are handled by the page being shown, never by the activity itself.
        if (resultView != null && resultView.getVisibility() != View.GONE &&
                pagerAdapter != null)
        {
            SearchHostFragment hostFragment =
                    pagerAdapter.getCurrentFragment();

            if (hostFragment != null)
            {
                hostFragment.onAction(action);
            }
        }
    }

    @Override
    public boolean popToRoot()
    {
        // Returns false when no results are showing, because there is then no page stack to pop.
        if (resultView != null && resultView.getVisibility() != View.GONE &&
                pagerAdapter != null)
        {
            SearchHostFragment hostFragment =
                    pagerAdapter.getCurrentFragment();

            if (hostFragment != null)
            {
                return hostFragment.popToRoot();
            }
        }

        return false;
    }

    @Override
    public void onEditModeFinished()
    {
        // Leaving edit mode hides the bar at once, with no slide, while entering edit mode
        // animates.
        hideEditToolBar(false);
    }

    @Override
    public void onSavedEnabled()
    {
        // Same gate as the item callbacks: the saved control is only changed while the bar is
        // logically shown.
        if (editToolBar != null && editToolBarShown)
        {
            editToolBar.enableSaved();
        }
    }

    @Override
    public void onSavedDisabled()
    {
        if (editToolBar != null && editToolBarShown)
        {
            editToolBar.disableSaved();
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Click handlers
    //

    public void returnToMain()
    {
        // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front and removes
        // anything above it, reusing that instance rather than creating a new one.
        Intent newIntent = new Intent(getApplicationContext(), MainActivity.class);
        newIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(newIntent);
        finish();
        // Called right after finish so the exit uses these animations instead of the default
        // transition.
        overridePendingTransition(R.anim.no_change, R.anim.exit_dialog);

        // Runs on both exit paths, the back button and an unhandled back press, so the loader's
        // pending work is cancelled whenever the screen is left here.
        AkConnectManager.getInstance().getContentLoader().cancelPending();
    }

    public void hideKeyboard()
    {
        // The focused view is needed only for its window token; with no focus, the keyboard is
        // left as it is.
        View keyboardToken = this.getCurrentFocus();
        if (keyboardToken != null)
        {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(keyboardToken.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        if (!handleBackPress())
        {
            returnToMain();
        }
    }

    @Override
    public void onClick(View view)
    {
        // The clear button only empties the text; the text watcher then hides the button because
        // the text is now empty.
        switch (view.getId())
        {
            case R.id.search_back_button:
                returnToMain();
                break;
            case R.id.search_input_clear_button:
                clearSearchInput();
                break;
            case R.id.search_button:
                performSearch();
                break;
            default:
                break;
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Input listeners
    //

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
    {
        // The field's IME options are set to search in onCreate, so the keyboard's action key
        // arrives here; returning true consumes it.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            performSearch();
            return true;
        }

        return false;
    }

    /**
     * Shows the clear button only while the field has text; this also reacts to the programmatic
     * clears in clearSearchInput and applySearchHint.
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (clearButton != null)
            {
                if (s != null && s.length() > 0)
                {
                    clearButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    clearButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    // //////////////////////////////////////////////////////////////////////
    // Result view change listeners
    //

    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            if (LogUtil.isEnabled())
            {
                LogUtil.info(logTag, String.format(Locale.US,
                        "============= onPageSelected(%d) =============", position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if (LogUtil.isEnabled())
            {
                LogUtil.info(logTag, String.format(Locale.US,
                        "============= onPageScrollStateChanged(%d) =============", state));
            }

            // When the user starts dragging between pages, the keyboard is hidden and the current
            // page leaves edit mode, which through the delegate callbacks hides the toolbar.
            if (state == ViewPager.SCROLL_STATE_DRAGGING)
            {
                hideKeyboard();

                if (pagerAdapter != null)
                {
                    SearchHostFragment hostFragment = pagerAdapter.getCurrentFragment();
                    if (hostFragment != null)
                    {
                        hostFragment.applyEditMode(false);
                    }
                }
            }
        }
    };

    /**
     * Tab taps and page swipes stay in step: a tap moves the pager here, and the pager's
     * TabLayoutOnPageChangeListener selects the tab on a swipe.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener =
            new TabLayout.OnTabSelectedListener()
    {
        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            if (LogUtil.isEnabled())
            {
                LogUtil.info(SearchActivity.this.logTag, String.format(
                        Locale.US, "============= onTabSelected(%d-%s) =============",
                        tab.getPosition(), tab.getText()));
            }

            hideKeyboard();

            if (pagerAdapter != null)
            {
                SearchHostFragment hostFragment = pagerAdapter.getCurrentFragment();
                if (hostFragment != null)
                {
                    hostFragment.applyEditMode(false);
                }
            }

            if (viewPager != null)
            {
                // Without a duration this uses the pager's smooth scroll to the tab's page.
                viewPager.setCurrentItem(tab.getPosition());
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {
            if (LogUtil.isEnabled())
            {
                LogUtil.info(SearchActivity.this.logTag, String.format(
                        Locale.US, "============= onTabUnselected(%d-%s) =============",
                        tab.getPosition(), tab.getText()));
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {
            if (LogUtil.isEnabled())
            {
                LogUtil.info(SearchActivity.this.logTag, String.format(
                        Locale.US, "============= onTabReselected(%d-%s) =============",
                        tab.getPosition(), tab.getText()));
            }
        }
    };

    // ///////////////////////////////////////////////////////////////////////////////////
    // Content listener
    //

    private ContentLoader.Listener libraryListener =
            new ContentLoader.Listener() {
        // A failed category load is handled the same way as a finished one; what is shown depends
        // only on which categories end up with items.
        @Override
        public void onFailed(BrowseCategory category) {
            refreshResults();
        }

        @Override
        public void onLoaded(BrowseCategory category, List<ContentObject> objectList) {
            refreshResults();
        }

        // Acts only when a search is pending and the whole loader reports loaded, so earlier
        // per-category callbacks are ignored. runOnUiThread runs the block at once on the main
        // thread and posts it there otherwise, so views are touched only from the main thread.
        private void refreshResults()
        {
            if (pendingSearch)
            {
                final ContentLoader loader = AkConnectManager.getInstance().getContentLoader();
                if (loader.isLoaded())
                {
                    SearchActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<BrowseCategory> categoryList = new ArrayList<>();
                            for (BrowseCategory category : BrowseCategory.values())
                            {
                                if (loader.hasItems(category))
                                {
                                    categoryList.add(category);
                                }
                            }

                            SearchActivity.this.hideLoading();

                            // With no matching category the old results are cleared and the empty
                            // view replaces them; the spinner is hidden in both cases.
                            if (categoryList.size() > 0)
                            {
                                SearchActivity.this.hideEmptyView();
                                SearchActivity.this.populateTabs(categoryList);
                                SearchActivity.this.showResults(categoryList);
                            }
                            else
                            {
                                SearchActivity.this.resetResults();
                                SearchActivity.this.showEmptyView();
                            }
                        }
                    });

                    // Cleared right after posting, so later callbacks for the same search do not
                    // post the refresh again.
                    pendingSearch = false;
                }
            }
        }
    };

    /**
     * One SearchHostFragment page per category; instantiated pages are kept by position in
     * fragmentCache, and the page the pager treats as current is kept in primaryFragment for the
     * activity's forwarding.
     */
    private class SearchPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Categories in tab order; getCount and getItem read them, and setCategories replaces them
         * as a whole.
         */
        private final List<BrowseCategory> categories =
                Collections.synchronizedList(new ArrayList<BrowseCategory>());

        /**
         * Last SearchHostFragment passed to setPrimaryItem and the value getCurrentFragment
         * returns; removeAllFragments leaves it in place, so it changes only when another page
         * becomes primary.
         */
        private SearchHostFragment primaryFragment = null;
        private final SparseArrayCompat<SearchHostFragment>
                fragmentCache = new SparseArrayCompat<>();

        SearchPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        /**
         * Removes every cached page in one transaction; commitNowAllowingStateLoss finishes the
         * removal synchronously and does not fail when the state has already been saved.
         */
        void removeAllFragments()
        {
            int count = fragmentCache.size();

            if (count > 0)
            {
                FragmentManager fragmentManager =
                        SearchActivity.this.getSupportFragmentManager();

                FragmentTransaction transaction =
                        fragmentManager.beginTransaction();

                for (int i = 0 ; i < count ; i++)
                {
                    transaction.remove(fragmentCache.valueAt(i));
                }

                transaction.commitNowAllowingStateLoss();
            }
        }

        /**
         * A null or empty list leaves zero pages; the caller must notify the adapter afterwards
         * for the pager to rebuild.
         */
        void setCategories(List<BrowseCategory> targetCategories)
        {
            categories.clear();

            if (targetCategories != null && !targetCategories.isEmpty())
            {
                categories.addAll(targetCategories);
            }
        }

        SearchHostFragment getCurrentFragment()
        {
            return primaryFragment;
        }

        /**
         * The cache entry is dropped before the base class tears the page down, so fragmentCache
         * only holds pages that are still attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            if (LogUtil.isEnabled())
            {
                LogUtil.error(logTag, String.format(Locale.US,
                        "[SearchPagerAdapter] destroyItem(position: %d)", position));
            }

            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount()
        {
            return categories.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            if (LogUtil.isEnabled())
            {
                LogUtil.error(logTag, String.format(Locale.US,
                        "[SearchPagerAdapter] getItem(position: %d)", position));
            }

            // An out-of-range position gives null instead of throwing.
            return position >= 0 && position < categories.size() ?
                    SearchHostFragment.newInstance(categories.get(position)) :
                    null;
        }

        // Pages are always recreated when the data set changes
        @Override
        public int getItemPosition(Object object)
        {
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * The base class returns either a fragment restored by the fragment manager or a new one
         * from getItem; both are cached under this position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (LogUtil.isEnabled())
            {
                LogUtil.error(logTag, String.format(Locale.US,
                        "[SearchPagerAdapter] instantiateItem(position: %d)", position));
            }

            Object object = super.instantiateItem(container, position);
            if (object != null && object instanceof SearchHostFragment)
            {
                fragmentCache.put(position, (SearchHostFragment) object);
            }

            return object;
        }

        /**
         * The pager calls this on every layout pass; only a change of object is logged and stored,
         * and an object that is not a SearchHostFragment leaves the previous primary in place.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            if (primaryFragment != object)
            {
                if (LogUtil.isEnabled())
                {
                    LogUtil.error(logTag, String.format(Locale.US,
                            "[SearchPagerAdapter] setPrimaryItem(position: %d)", position));
                }

                if (object != null && object instanceof SearchHostFragment)
                {
                    primaryFragment = (SearchHostFragment) object;
                }
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Activity life cycle
    //

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        searchInput = (EditText) findViewById(R.id.search_input_view);
        if (searchInput != null)
        {
            searchInput.addTextChangedListener(textWatcher);
            // Sets the keyboard's action key to search so that pressing it reaches onEditorAction
            // as IME_ACTION_SEARCH.
            searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchInput.setOnEditorActionListener(this);
        }

        clearButton = (ImageButton) findViewById(R.id.search_input_clear_button);
        if (clearButton != null)
        {
            // Hidden at start; the text watcher shows it once the field has text.
            clearButton.setVisibility(View.GONE);
            clearButton.setOnClickListener(this);
        }

        resultView = (ViewGroup) findViewById(R.id.search_result_view);
        if (resultView != null)
        {
            // Kept hidden until results are shown, so the forwarding methods treat the screen as
            // having no pages.
            resultView.setVisibility(View.GONE);
        }

        tabLayout = (TabLayout) findViewById(R.id.search_tab_layout);
        if (tabLayout != null)
        {
            tabLayout.setSelectedTabIndicatorColor(
                    ContextCompat.getColor(this, R.color.searchSelectedTabIndicator)
            );
            tabLayout.setSelectedTabIndicatorHeight(
                    getResources().getDimensionPixelSize(R.dimen.search_tab_indicator_height));
            tabLayout.addOnTabSelectedListener(tabSelectedListener);
        }

        pagerAdapter =
                new SearchPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.search_viewpager);
        if (viewPager != null)
        {
            viewPager.setAdapter(pagerAdapter);
            // Keeps every category page alive once it is created: with four categories the limit
            // is 3, so all four pages stay loaded; the limit is never below 1.
            viewPager.setOffscreenPageLimit(Math.
                    max(1, BrowseCategory.values().length - 1));
            viewPager.addOnPageChangeListener(pageChangeListener);

            if (tabLayout != null)
            {
                viewPager.addOnPageChangeListener(
                        new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            }
        }

        editToolBar = (EditToolBar) findViewById(R.id.search_edit_tool_bar);
        if (editToolBar != null)
        {
            editToolBar.setDelegate(this);
        }

        listContainer = (ViewGroup) findViewById(R.id.search_list_container);

        loadingView = (ViewGroup) findViewById(R.id.search_loading_view);
        loadingIcon = (ImageView) findViewById(R.id.search_loading_icon_view);

        emptyView = (ViewGroup) findViewById(R.id.search_empty_view);

        ImageButton backButton = (ImageButton) findViewById(R.id.search_back_button);
        if (backButton != null)
        {
            backButton.setOnClickListener(this);
        }

        ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
        if (searchButton != null)
        {
            searchButton.setOnClickListener(this);
        }

        EditToolBar.ToolBarState toolBarState = null;

        if (savedInstanceState != null)
        {
            // A missing key falls back to SONGS's stored value, so a bundle without the category
            // still restores a valid one.
            selectedCategory = BrowseCategory.fromValue(savedInstanceState.
                    getInt(selectedCategoryKey, BrowseCategory.SONGS.getValue()));
            editToolBarShown = savedInstanceState.getBoolean(showEditToolBarKey);
            toolBarState = savedInstanceState.getParcelable(editToolBarStateKey);
        }

        // Must come before restoreLibraryResults: it empties the field, which
        // restoreLibraryResults then fills with the stored query.
        applySearchHint(AkConnectManager.getInstance().getSelectedList());

        boolean libraryPresent = restoreLibraryResults();

        // A restored toolbar flag is dropped when no results came back, since there is no page to
        // edit.
        if (editToolBarShown && !libraryPresent)
        {
            editToolBarShown = false;
        }

        updateEditToolBar(toolBarState, editToolBarShown);

        // Registered after the restore, so a load that was still running and finishes later
        // reaches refreshResults with pendingSearch already set.
        registerLibraryListener();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        unregisterLibraryListener();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Hides the keyboard whenever the screen goes to the background.
        hideKeyboard();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The category and the edit toolbar's shown flag and state are written here; restoring
        // on recreate falls back to defaults for anything not in the bundle.
        outState.putInt(selectedCategoryKey, selectedCategory.getValue());
        outState.putBoolean(showEditToolBarKey, editToolBarShown);
        if (editToolBar != null)
        {
            // Without a toolbar no state is written, so onCreate reads null and updateEditToolBar
            // hides the bar.
            outState.putParcelable(editToolBarStateKey, editToolBar.getSavedState());
        }
    }
}
