package com.pribenix.akconnect;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.ui.fragment.BackStackNavigator;
import com.pribenix.akconnect.ui.fragment.ContentActionListener;
import com.pribenix.akconnect.ui.fragment.NowPlayingFragment;
import com.pribenix.akconnect.ui.fragment.PlayerFragment;

/**
 * Play activity.
 */
public class PlayerActivity extends VolumeActivity implements View.OnClickListener, ServiceController.ItemListener, ContentActionListener, BackStackNavigator {
    /**
     * Content fragment tag.
     */
    private final String contentFragmentTag = PlayerFragment.class.getSimpleName();
    /**
     * Now playing fragment tag.
     */
    private final String nowPlayFragmentTag = NowPlayingFragment.class.getSimpleName();
    /**
     * Header title.
     */
    private TextView titleView = null;
    /**
     * Now playing fragment button (UI).
     */
    private ImageButton nowPlayButton = null;
    /**
     * Track playing fragment button (UI).
     */
    private ImageButton playButton = null;
    /**
     * True if the layout has a separate now playing container,
     * so both fragments are shown at once.
     */
    private boolean hasNowPlayContainer = false;
    /**
     * True to show now playing fragment.
     */
    private boolean showNowPlay = false;
    /**
     * True if back navigation should return to the player fragment.
     */
    private boolean backToPlayer = false;
    /**
     * show now playing fragment button.
     * show track playing fragment button.
     */
    private void showPlayButton(boolean showPlay) {
        // showPlay is true while now playing fills the content container. The visible button then
        // switches back to the player.
        if(showPlay) {
            if(nowPlayButton != null) {
                nowPlayButton.setVisibility(View.GONE);
            }
            if(playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
        } else {
            if(nowPlayButton != null) {
                nowPlayButton.setVisibility(View.VISIBLE);
            }
            if(playButton != null) {
                playButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Restore now playing and track play fragments.
     */
    private void restoreFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Content fragment
        Fragment contentFragment = fragmentManager.findFragmentByTag(contentFragmentTag);
        Fragment.SavedState contentState = null;
        if (contentFragment != null) {
            // Fragments are saved, removed and rebuilt as new instances so that a layout with a
            // different container set can place them again. The saved state carries their UI state
            // across. When no fragment exists yet, the state stays null and the new fragment
            // starts fresh.
            contentState = fragmentManager.saveFragmentInstanceState(contentFragment);
            fragmentTransaction.remove(contentFragment);
        }
        // Now play fragment
        Fragment nowPlayFragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        Fragment.SavedState nowPlayState = null;
        if (nowPlayFragment != null) {
            nowPlayState = fragmentManager.saveFragmentInstanceState(nowPlayFragment);
            fragmentTransaction.remove(nowPlayFragment);
        }
        // Create both containers.
        if (hasNowPlayContainer) {
            // Restore content fragment.
            contentFragment = new PlayerFragment();
            contentFragment.setInitialSavedState(contentState);
            fragmentTransaction.replace(R.id.player_content_container, contentFragment, contentFragmentTag);
            // Restore now play fragment.
            nowPlayFragment = new NowPlayingFragment();
            nowPlayFragment.setInitialSavedState(nowPlayState);
            fragmentTransaction.replace(R.id.player_nowplay_container, nowPlayFragment, nowPlayFragmentTag);
            // The flag is set here too so that, after switching to a single-container layout, back
            // from now playing still returns to the player.
            backToPlayer = true;
        } else if (showNowPlay) {
            // Create now playing fragment only
            nowPlayFragment = new NowPlayingFragment();
            nowPlayFragment.setInitialSavedState(nowPlayState);
            fragmentTransaction.replace(R.id.player_content_container, nowPlayFragment, nowPlayFragmentTag);
        } else {
            // Create content fragment only
            contentFragment = new PlayerFragment();
            contentFragment.setInitialSavedState(contentState);
            fragmentTransaction.replace(R.id.player_content_container, contentFragment, contentFragmentTag);
            // backToPlayer is set whenever the player fragment is created. The now-playing-only
            // branch keeps the restored value, which is false on a fresh launch.
            backToPlayer = true;
        }
        fragmentTransaction.commit();
    }
    /**
     * Registers this activity as a listener at the manager.
     */
    private void registerPlaybackListener() {
        AkConnectManager.getInstance().addItemListener(this);
    }
    /**
     * Unregisters this activity from the manager.
     */
    private void unregisterPlaybackListener() {
        AkConnectManager.getInstance().removeItemListener(this);
    }
    /**
     * Returns to content fragment if now playing fragment is shown.
     * @return True if returned to content fragment.
     */
    private boolean returnToPlayer() {
        boolean fragmentShown = false;
        // A two-container layout already shows the player. backToPlayer stays false when the
        // activity opened straight into now playing and the player was never shown, so back then
        // leaves for the main screen.
        if (!hasNowPlayContainer && backToPlayer) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.player_content_container);
            if (fragment.getTag().equals(nowPlayFragmentTag)) {
                showPlayerFragment();
                fragmentShown = true;
            }
        }
        return fragmentShown;
    }
    /**
     * Returns to main activity.
     */
    private void navigateToMain() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing main activity and drops the activities
        // above it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // The transition is overridden after finish so the exit animation applies to this close.
        finish();
        // Custom exit transition.
        overridePendingTransition(R.anim.no_change, R.anim.exit_to_bottom_dialog);
    }
    /**
     * Refresh title label.
     */
    private void refreshTitle() {
        // Manager callbacks such as onItemAdded may arrive off the UI thread. runOnUiThread runs
        // the block at once when already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleView != null) {
                    ServiceController manager = AkConnectManager.getInstance();
                    Renderer renderer = manager.getCurrentItem();
                    if (renderer != null) {
                        // Show renderer's name.
                        titleView.setText(renderer.getName());
                    } else {
                        // Show app name.
                        titleView.setText(R.string.app_name);
                    }
                }
            }
        });
    }
    /**
     * Shows now playing fragment.
     */
    private void showNowPlayFragment() {
        // Does nothing in a two-container layout, where both fragments are always visible.
        if (!hasNowPlayContainer) {
            // Container restricted to one fragment.
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment currFragment = fragmentManager.findFragmentById(R.id.player_content_container);
            if (!currFragment.getTag().equals(nowPlayFragmentTag)) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment nowPlayFragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
                // An existing instance is reused so its state is kept. It is detached first if
                // still attached, so the replace attaches it again.
                if (nowPlayFragment != null) {
                    if (!nowPlayFragment.isDetached()) {
                        fragmentTransaction.detach(nowPlayFragment);
                    }
                } else {
                    nowPlayFragment = new NowPlayingFragment();
                }
                fragmentTransaction.replace(R.id.player_content_container, nowPlayFragment, nowPlayFragmentTag);
                fragmentTransaction.commit();
                // true means now playing is shown, so the button back to the player becomes
                // visible and the now playing button is hidden.
                showPlayButton(true);
                showNowPlay = true;
            }
        }
    }
    /**
     * Shows content fragment.
     */
    private void showPlayerFragment() {
        // Does nothing in a two-container layout. showNowPlay and backToPlayer stay unchanged
        // there.
        if (!hasNowPlayContainer) {
            // Container restricted to one fragment.
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment currFragment = fragmentManager.findFragmentById(R.id.player_content_container);
            if (!currFragment.getTag().equals(contentFragmentTag)) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment contentFragment = fragmentManager.findFragmentByTag(contentFragmentTag);
                if (contentFragment != null) {
                    if (!contentFragment.isDetached()) {
                        fragmentTransaction.detach(contentFragment);
                    }
                } else {
                    contentFragment = new PlayerFragment();
                }
                fragmentTransaction.replace(R.id.player_content_container, contentFragment, contentFragmentTag);
                fragmentTransaction.commit();
                showPlayButton(false);
                showNowPlay = false;
                backToPlayer = true;
            }
        }
    }
    /**
     * Shows child fragment in the now playing fragment.
     * @param fragment Child fragment.
     */
    @Override
    public void showChildFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment nowPlayFragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        if (nowPlayFragment != null) {
            if (nowPlayFragment instanceof NowPlayingFragment) {
                ((NowPlayingFragment)nowPlayFragment).showChildFragment(fragment);
            }
        }
    }
    /**
     * Refreshes the title on a renderer notification.
     * @param renderer Notified renderer.
     */
    @Override
    public void onItemAdded(Renderer renderer) {
        refreshTitle();
    }
    /**
     * Forwards volume up to the player fragment if it is shown.
     */
    @Override
    protected void increaseVolume() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.player_content_container);
        // A matching tag means the content container holds the PlayerFragment, so the cast holds.
        // Otherwise the activity's own volume handling is used.
        if (fragment.getTag().equals(contentFragmentTag)) {
            ((PlayerFragment)fragment).volumeUp();
        } else {
            super.increaseVolume();
        }
    }
    /**
     * Forwards the action to the now playing fragment.
     * @param groupIndex Group position.
     */
    @Override
    public void onEditModeStarted(int groupIndex) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        if (fragment != null) {
            if (fragment instanceof NowPlayingFragment) {
                ((NowPlayingFragment)fragment).showToolBarAt(groupIndex);
            }
        }
    }
    /**
     * Forwards volume down to the player fragment if it is shown.
     */
    @Override
    protected void decreaseVolume() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.player_content_container);
        // Same routing as increaseVolume: the player fragment gets the key only while it fills the
        // content container.
        if (fragment.getTag().equals(contentFragmentTag)) {
            ((PlayerFragment)fragment).volumeDown();
        } else {
            super.decreaseVolume();
        }
    }
    /**
     * Forwards the action to the now playing fragment.
     * @param pos Position.
     */
    @Override
    public void onEditItemsEnabled(int pos) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        if (fragment != null) {
            if (fragment instanceof NowPlayingFragment) {
                ((NowPlayingFragment)fragment).toggleToolBarItem(pos);
            }
        }
    }
    /**
     * Forwards the action to the now playing fragment.
     * @param pos Position.
     */
    @Override
    public void onEditItemsDisabled(int pos) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        if (fragment != null) {
            if (fragment instanceof NowPlayingFragment) {
                ((NowPlayingFragment)fragment).setToolBarItemState(pos);
            }
        }
    }
    /**
     * Handles back stack operation.
     * @return True if back navigation handled.
     */
    @Override
    public boolean handleBackPress() {
        boolean handled = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        if (fragment != null) {
            if (fragment instanceof NowPlayingFragment) {
                // Returns false when no now playing fragment exists, so back falls through to the
                // next step.
                handled = ((NowPlayingFragment)fragment).handleBackPress();
            }
        }
        return handled;
    }
    /**
     * Pops back stack to root.
     * @return Result of the now playing fragment, false if it is missing.
     */
    @Override
    public boolean popToRoot() {
        boolean rootReached = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        if (fragment != null) {
            if (fragment instanceof NowPlayingFragment) {
                // False when the now playing fragment is missing, the same as not reaching the
                // root.
                rootReached = ((NowPlayingFragment)fragment).popToRoot();
            }
        }
        return rootReached;
    }
    /**
     * Forwards the action to the now playing fragment.
     */
    @Override
    public void onEditModeFinished() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        if (fragment != null) {
            if (fragment instanceof NowPlayingFragment) {
                ((NowPlayingFragment)fragment).hideToolBar();
            }
        }
    }
    /**
     * Forwards the action to the now playing fragment.
     */
    @Override
    public void onSavedEnabled() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        if (fragment != null) {
            if (fragment instanceof NowPlayingFragment) {
                ((NowPlayingFragment)fragment).clearToolBarSelection();
            }
        }
    }
    /**
    * Forwards the action to the now playing fragment.
    */
    @Override
    public void onSavedDisabled() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(nowPlayFragmentTag);
        if (fragment != null) {
            if (fragment instanceof NowPlayingFragment) {
                ((NowPlayingFragment)fragment).selectAllToolBarItems();
            }
        }
    }
    /**
     * Handles back navigation.
     */
    @Override
    public void onBackPressed() {
        // Back first unwinds the now playing fragment's own stack, then returns to the player, and
        // only then leaves. super.onBackPressed is never called.
        if (!handleBackPress()) {
            // Return to player.
            if(!returnToPlayer()){
                // Return to main screen.
                navigateToMain();
            }
        }
    }
    /**
     * Gets called when a view of this activity is clicked.
     * @param view Clicked view.
     */
    @Override
    public void onClick(View view) {
        // Clicks from views not listed here are ignored.
        switch (view.getId()) {
            case R.id.player_close_button: {
                navigateToMain();
                break;
            }
            case R.id.player_nowplay_button: {
                showNowPlayFragment();
                break;
            }
            case R.id.player_button: {
                showPlayerFragment();
                break;
            }
        }
    }
    /**
     * Gets called when this activity is created.
     * @param savedInstanceState Saved state.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Close button
        ImageButton closeButton = (ImageButton)findViewById(R.id.player_close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        // Title label
        titleView = (TextView)findViewById(R.id.player_title);
        // Now play button
        nowPlayButton = (ImageButton)findViewById(R.id.player_nowplay_button);
        if (nowPlayButton != null) {
            nowPlayButton.setOnClickListener(this);
        }
        // Track play button
        playButton = (ImageButton)findViewById(R.id.player_button);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Show now play if it's being shown
        if (savedInstanceState == null) {
            // The intent extra is read only on first creation. After recreation the saved flag
            // wins, so the view the user last chose is kept.
            showNowPlay = getIntent().getBooleanExtra("ShowNowplay", false);
        } else {
            showNowPlay = savedInstanceState.getBoolean("ShowNowplay");
            // backToPlayer comes only from saved state; a fresh launch starts with false.
            backToPlayer = savedInstanceState.getBoolean("BackToPlayer");
        }
        // Restore fragments.
        hasNowPlayContainer = (findViewById(R.id.player_nowplay_container) != null);
        // Must run after hasNowPlayContainer, showNowPlay and backToPlayer are set above, because
        // restoreFragments picks the fragment layout from all three.
        restoreFragments();
        // Toggle now playing / player buttons.
        showPlayButton(showNowPlay);
    }
    /**
     * Gets called when this activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the listener is held only while the activity
        // is in the foreground.
        unregisterPlaybackListener();
    }
    /**
     * Gets called when this activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // set application title
        refreshTitle();
        registerPlaybackListener();
    }
    /**
     * Saves the activity state.
     * @param outState Saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both flags must be saved, because onCreate restores them before rebuilding the
        // fragments.
        outState.putBoolean("ShowNowplay", showNowPlay);
        outState.putBoolean("BackToPlayer", backToPlayer);
    }
}
