/*
 * Hosts the main screen: a toolbar, a start-side navigation drawer, a bottom player bar and a
 * content area that swaps a library or playlist fragment by menu tag. On creation it runs a
 * startup chain: the permission notice (Korean locale only), then the tutorial, then the current
 * menu screen, and each confirmation callback resumes that chain. Drawer callbacks select
 * renderers, servers and menu types on the shared AkConnectManager, and onMenuChanged swaps the
 * screen. Back, logo and edit-toolbar actions go to the resumed content fragment, and a confirmed
 * exit stops the service, then finishes the activity through a delayed handler message.
 */
package com.pribenix.akconnect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.MainMenu;
import com.pribenix.akconnect.model.NetworkMonitor;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.akconnect.model.device.BaseDevice;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.ui.dialog.AlertDialogFragment;
import com.pribenix.akconnect.ui.dialog.BaseDialogFragment;
import com.pribenix.akconnect.ui.dialog.NoticeDialog;
import com.pribenix.akconnect.ui.dialog.PermissionDialog;
import com.pribenix.akconnect.ui.dialog.TutorialFragment;
import com.pribenix.akconnect.ui.fragment.BackStackNavigator;
import com.pribenix.akconnect.ui.fragment.BottomBarFragment;
import com.pribenix.akconnect.ui.fragment.ContentActionListener;
import com.pribenix.akconnect.ui.fragment.EditModeListener;
import com.pribenix.akconnect.ui.fragment.MainContentFragment;
import com.pribenix.akconnect.ui.fragment.MenuFragment;
import com.pribenix.akconnect.ui.fragment.PlaylistMembersHostFragment;
import com.pribenix.akconnect.ui.view.CustomToast;
import com.pribenix.akconnect.ui.view.EditToolBar;
import com.pribenix.upnp.ServiceLifecycleListener;
import com.pribenix.upnp.log.LogUtil;

import java.util.Arrays;
import java.util.Locale;

/**
 * <div>Main Activity<br></div>
 */
public class MainActivity extends VolumeActivity implements View.OnClickListener, ServiceController.DeviceListener,
        NoticeDialog.NoticeListener, PermissionDialog.PermissionListener, TutorialFragment.TutorialListener,
        BottomBarFragment.BottomBarListener, MenuFragment.MenuListener, ContentActionListener, BackStackNavigator,
        EditToolBar.ToolBarDelegate {

    /**
     * Every open, close and isDrawerOpen call uses this side, so they all act on the same drawer.
     */
    private final int drawerGravity = Gravity.START;
    /**
     * Message code for MainHandler; it is a constant variable, which handleMessage needs to use it
     * as a switch case label.
     */
    private final int exitMessage = 3;

    /**
     * Delay in milliseconds between telling the service to stop and finishing the activity.
     */
    private final int exitDelayMs = 300;

    /**
     * Fragment tags let each dialog be found again after recreation and keep a second copy from
     * opening while one is shown.
     */
    private final String permissionTag = "PermissionDialog";
    private final String tutorialTag = "TutorialDialog";

    private final String networkErrorTag = "NetworkErrorDialog";
    private final String exitTag = "ExitDialog";

    private MainHandler handler;
    /**
     * Set once exit is confirmed; confirmExit checks it so the exit dialog cannot reopen during
     * the shutdown delay.
     */
    private boolean exitRequested = false;

    /**
     * When true, the permission notice or tutorial is shown even if preferences say it was already
     * seen.
     */
    private boolean permissionRequested = false;
    private boolean tutorialRequested = false;

    /**
     * Pending cancellable work; onDestroy cancels it so it does not outlive the activity.
     */
    private Cancellable activeTask = null;

    private DrawerLayout drawerLayout;
    private BottomBarFragment bottomBar;
    /**
     * Flags for the staged search-button response handled in onClick.
     */
    private boolean searchReady = false;
    private boolean searchHintShown = false;

    private boolean serverNotSupportedShown = false;
    private boolean searchLoadingShown = false;

    /**
     * Closes the tutorial if it is showing and records it as seen, so showTutorialIfNeeded skips
     * it later unless tutorialRequested is set.
     */
    private void dismissTutorialDialog() {
        TutorialFragment fragment = (TutorialFragment) getSupportFragmentManager().findFragmentByTag(tutorialTag);
        if (fragment != null) {
            fragment.dismiss();
        }
        AppPreferences.setTutorialShowed(this);
    }

    /**
     * Shared by the exit dialog from confirmExit and by one restored in setupViews. Only the
     * positive button acts: it registers a shutdown hook, stops the service, schedules finish()
     * and blocks further exit dialogs.
     */
    private AlertDialogFragment.AlertActionListener exitListener =
            new AlertDialogFragment.AlertActionListener() {

                @Override
                public boolean onItemClick(AlertDialogFragment dialog, int position) {
                    return false;
                }

                @Override
                public boolean onButtonClick(AlertDialogFragment dialog, BaseDialogFragment.ButtonType type) {
                    if (type == BaseDialogFragment.ButtonType.POSITIVE_BUTTON) {
                        ServiceController controller = AkConnectManager.getInstance();

                        // Registered before stop() so it is already in place when shutdown
                        // completes; the process is then killed unless the splash screen is
                        // running.
                        controller.getControlPointAccess().addLifecycleListener(new ServiceLifecycleListener() {
                            @Override
                            public void onStart2() {

                            }

                            @Override
                            public void onConnected() {

                            }

                            @Override
                            public void onStopping() {

                            }

                            @Override
                            public void onShutdown() {
                                if (!SplashActivity.isRunning()) {
                                    Process.killProcess(Process.myPid());
                                }

                            }
                        });

                        controller.stop();
                        // finish() arrives through MainHandler after exitDelayMs; onDestroy
                        // removes the message if the activity goes away first.
                        handler.sendEmptyMessageDelayed(exitMessage, exitDelayMs);
                        exitRequested = true;
                    }
                    return false;
                }
            };

    /**
     * Each row holds string resources in order: the message, the first button, then an optional
     * second button. showDialogStep needs at least two entries per row.
     */
    private final int[][] dialogSequences = new int[][] {
            //message1, button1, ...
            {R.string.player_volume_warning_message, R.string.label_add, R.string.label_cancel},
            {R.string.edit_confirm_delete, R.string.label_delete, R.string.label_cancel},
            {R.string.label_exit_message, R.string.label_confirm, R.string.label_cancel},
            {R.string.label_server_disconnected, R.string.label_rename, R.string.label_cancel},
            {R.string.label_renderer_disconnected, R.string.label_confirm},
            {R.string.label_renderer_file_not_found, R.string.label_confirm},
            {R.string.label_renderer_server_not_respond, R.string.label_confirm},
            {R.string.label_renderer_media_unsupported, R.string.label_confirm},
            {R.string.label_renderer_error_occurred, R.string.label_confirm},
    };

    /**
     * Starts the chained dialogs at row 0; each later row appears only after the previous dialog
     * reports a click.
     */
    private void showDialogSequence() {
        showDialogStep(0);
    }

    /**
     * Shows the fragment for screen in the content area. A transaction runs only when candroid is
     * true, the area is empty, or the current fragment's tag differs from the screen name;
     * otherwise nothing changes. For example, going from LIBRARY to PLAYLIST for the first time
     * detaches the library fragment and puts a new PlaylistMembersHostFragment tagged PLAYLIST in
     * the content area.
     */
    private void showScreen(MainMenu screen, boolean candroid) {
        String tag = screen.name();
        final FragmentManager manager = getSupportFragmentManager();
        Fragment lastFragment = manager.findFragmentById(R.id.content_layout);

        if (candroid || lastFragment == null || !lastFragment.getTag().equals(tag)) {
            FragmentTransaction transaction = manager.beginTransaction();

            if (lastFragment != null && !lastFragment.isDetached()) {
                // Edit mode is switched off so the fragment is not left mid-edit while detached.
                if (lastFragment instanceof EditModeListener) {
                    ((EditModeListener) lastFragment).setEditMode(false);
                }
                transaction.detach(lastFragment);
            }

            // A fragment already known under this tag is reattached instead of being created
            // again.
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment != null) {
                transaction.attach(fragment);
            } else {
                if (screen == MainMenu.LIBRARY) {
                    fragment = new MainContentFragment();
                } else if (screen == MainMenu.PLAYLIST) {
                    fragment = new PlaylistMembersHostFragment();
                }

                // Menus other than LIBRARY and PLAYLIST have no fragment here, so the commit then
                // only detaches the old one.
                if (fragment != null) {
                    transaction.replace(R.id.content_layout, fragment, tag);
                }
            }

            transaction.commit();
        }
    }

    /**
     * Only closes the drawer, and only if it is open; true gives an animated close (after a
     * selection), false an immediate one (in onStop).
     */
    private void setEditMode(boolean checked) {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerGravity)) {
            drawerLayout.closeDrawer(drawerGravity, checked);
        }
    }

    private void navigateTo(MainMenu menu) {
        showScreen(menu, false);
    }

    /**
     * Shows row step of dialogSequences and moves on to step + 1 once any item or button is
     * clicked. Rows with fewer than two entries are skipped, and the chain ends when step reaches
     * the array length. Each dialog is tagged with its step number, e.g. "0", then "1".
     */
    private void showDialogStep(final int step) {
        if (step < dialogSequences.length) {
            int[] models = dialogSequences[step];

            if (models != null && models.length > 1) {
                String message1 = getString(models[0]);
                // Row length decides the buttons: a row of three gets two buttons, and a row of
                // two, such as the renderer error rows, gets a single confirm button.
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(models[1]),
                        models.length > 2 ? getString(models[2]) : null, models.length > 3 ? getString(models[3]) : null);
                dialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT, new String[] {message1});
                dialog.setListener(new AlertDialogFragment.AlertActionListener() {

                    @Override
                    public boolean onItemClick(AlertDialogFragment dialog, int position) {
                        showDialogStep(step + 1);
                        return false;
                    }

                    @Override
                    public boolean onButtonClick(AlertDialogFragment dialog, BaseDialogFragment.ButtonType type) {
                        showDialogStep(step + 1);
                        return false;
                    }
                });

                dialog.show(getSupportFragmentManager(), String.valueOf(step));
            } else {
                showDialogStep(step + 1);
            }
        }
    }

    /**
     * Must run after setContentView, since every lookup here reads the inflated layout; each view
     * is null-checked so a layout without it still starts.
     */
    private void setupViews() {
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (mainToolbar != null) {
            setSupportActionBar(mainToolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ImageButton logoButton = (ImageButton) findViewById(R.id.toolbar_logo_button);
        if (logoButton != null) {
            logoButton.setOnClickListener(this);
        }

        ImageButton menuButton = (ImageButton) findViewById(R.id.toolbar_menu_button);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        ImageButton searchButton = (ImageButton) findViewById(R.id.toolbar_search_button);
        if (searchButton != null) {
            searchButton.setOnClickListener(this);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // A zero colour is fully transparent, so the content behind an open drawer is not
            // dimmed.
            drawerLayout.setScrimColor(0);
        }

        FragmentManager fm = getSupportFragmentManager();
        bottomBar = (BottomBarFragment) fm.findFragmentById(R.id.bottom_bar);

        // A restored exit dialog is pointed at this instance's exitListener so its confirm button
        // still drives the shutdown.
        AlertDialogFragment exitDialog = (AlertDialogFragment) fm.findFragmentByTag(exitTag);
        if (exitDialog != null) {
            exitDialog.setListener(exitListener);
        }
    }

    private void cancelActiveTask() {
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }
    }

    /**
     * Paired with unregisterModelListener in onDestroy; both do nothing when the manager returns
     * no instance.
     */
    private void registerModelListener() {
        ServiceController controller = AkConnectManager.getInstance();
        if (controller != null) {
            controller.addDeviceListener(this);
        }
    }

    private void unregisterModelListener() {
        ServiceController controller = AkConnectManager.getInstance();
        if (controller != null) {
            controller.removeDeviceListener(this);
        }
    }

    private void toggleDrawer() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(drawerGravity)) {
                drawerLayout.closeDrawer(drawerGravity);
            } else {
                drawerLayout.openDrawer(drawerGravity);
            }
        }
    }

    private void onScreenChanged() {
        setEditMode(true);
    }

    /**
     * isSearchable has three states: null means search support is still being fetched (loading
     * toast), TRUE opens SearchActivity, and FALSE or no selected server shows the not-supported
     * toast. The null test comes first so the Boolean is never unboxed while null.
     */
    private void openSearch() {
        Intent intent;
        Server2 server = AkConnectManager.getInstance().getSelectedList();
        if (server != null) {
            if (server.isSearchable() == null || server.isSearchable()) {
                if (server.isSearchable() == null) {
                    CustomToast.showMessage(this, getString(R.string.search_loading_search_info), Toast.LENGTH_LONG);
                } else {
                    if (LogUtil.isEnabled()) {
                        LogUtil.error(logTag, "##### Show Search!!! #####");
                    }

                    intent = new Intent(this, SearchActivity.class);
                    // If a SearchActivity is already in the task, the activities above it are
                    // cleared and it receives this intent instead of a new copy being created; the
                    // settings and player launches use the same flags.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_dialog, R.anim.no_change);
                }
            } else {
                CustomToast.showMessage(this, getString(R.string.search_server_not_support), Toast.LENGTH_LONG);
            }
        } else {
            CustomToast.showMessage(this, getString(R.string.search_server_not_support), Toast.LENGTH_LONG);
        }
    }

    private void openSettings() {
        Intent intent;
        if (LogUtil.isEnabled()) {
            LogUtil.error(logTag, "##### Show Settings!!! #####");
        }
        intent = new Intent(MainActivity.this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_dialog, R.anim.no_change);
    }

    /**
     * Shows the exit dialog unless exit is already under way or a dialog tagged exitTag is open,
     * so repeated back presses do not stack dialogs.
     */
    private void confirmExit() {
        if (!exitRequested) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(exitTag);

            if (fragment == null) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.label_confirm),
                        getString(R.string.label_cancel));
                dialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT,
                        new String[] {getString(R.string.label_exit_message)});
                dialog.setListener(exitListener);
                dialog.show(fm, exitTag);
            }
        }
    }

    /**
     * Returns true only when the permission notice is due (forced, or not yet agreed) and the
     * default locale is exactly Korean (ko_KR); the dialog is then shown or already open. For any
     * other locale the notice is recorded as shown and false lets startup continue; for example,
     * en_US stores the flag and onCreate moves on to the tutorial.
     */
    private boolean checkPermissions() {
        boolean ret = (permissionRequested || AppPreferences.shouldShowPermissionAgreement(this));
        if (ret) {
            ret = false;
            //Decide Country
            if (Locale.KOREA.equals(Locale.getDefault())) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentByTag(permissionTag);
                if (fragment == null) {
                    new PermissionDialog().show(fm, permissionTag);
                }
                ret = true;
            } else {
                AppPreferences.setPermissionAgreementShowed(this);
            }
        }

        return ret;
    }

    private void dismissPermissionDialog() {
        FragmentManager fm = getSupportFragmentManager();
        PermissionDialog fragment = (PermissionDialog) fm.findFragmentByTag(permissionTag);
        if (fragment != null) {
            fragment.dismiss();
        }

        AppPreferences.setPermissionAgreementShowed(this);
    }

    /**
     * Returns whether the tutorial is due, not whether it was just created: it is also true when a
     * tutorial dialog is already open, which tells callers to wait for onStartClicked before
     * navigating.
     */
    private boolean showTutorialIfNeeded() {
        boolean ret = (tutorialRequested || AppPreferences.shouldShowTutorial(this));
        if (ret) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(tutorialTag);
            if (fragment == null) {
                new TutorialFragment().show(fm, tutorialTag);
            }
        }

        return ret;
    }

    /**
     * Forwards only when the current content fragment is resumed and is itself a
     * BackStackNavigator; otherwise the child fragment is dropped.
     */
    @Override
    public void showChildFragment(Fragment fragment) {
        Fragment lastFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);

        if (lastFragment != null && lastFragment.isResumed()) {
            if (lastFragment instanceof BackStackNavigator) {
                ((BackStackNavigator) lastFragment).showChildFragment(fragment);
            }
        }
    }

    @Override
    public void onSpeakerSelected(Renderer renderer) {
        // The renderer choice is stored on the shared manager, then onScreenChanged closes the
        // drawer with animation.
        AkConnectManager.getInstance().setCurrentRenderer(renderer);
        onScreenChanged();
    }

    @Override
    public void onLibrarySelected(Server2 server) {
        ServiceController controller = AkConnectManager.getInstance();

        NetworkMonitor monitor = controller.getNetworkMonitor();
        // Selection goes ahead when no monitor exists, the network is up, or the server is already
        // active; only an inactive server with no network gets the connectivity dialog.
        if (monitor == null || monitor.hasNetwork() || server.isActive()) {
            // b is true only when the server is a BaseDevice and isLoggedIn() returns false.
            boolean b = server instanceof BaseDevice && !((BaseDevice) server).isLoggedIn();

            controller.setCurrentMenu(MainMenu.LIBRARY);
            controller.selectList(server, b);
            onScreenChanged();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(networkErrorTag);
            // The tag lookup keeps a second connectivity dialog from opening while one is shown.
            if (fragment == null) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.label_confirm));
                dialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT,
                                  new String[] {getString(R.string.label_check_connectivity_message)});
                dialog.show(fm, networkErrorTag);
            }
        }
    }

    @Override
    public void onTypeSelected(MainMenu type) {
        // Only PLAYLIST, SETTINGS and EXIT are handled; other values do nothing. PLAYLIST only
        // sets the menu on the controller; the screen swap happens in onMenuChanged.
        switch (type) {
            case PLAYLIST:
                ServiceController controller = AkConnectManager.getInstance();
                controller.setCurrentMenu(type);
                onScreenChanged();
                break;
            case SETTINGS:
                openSettings();
                break;
            case EXIT:
                onScreenChanged();
                confirmExit();
                break;
        }
    }

    @Override
    public void onMenuChanged(MainMenu state) {
        navigateTo(state);
    }

    /**
     * The edit-mode callbacks from content fragments drive the bottom bar's edit toolbar, and each
     * is ignored if the bottom bar fragment was not found in the layout.
     */
    @Override
    public void onEditModeStarted(int position) {
        if (bottomBar != null) {
            bottomBar.showToolBarMode(position);
        }
    }

    @Override
    public void onEditItemsEnabled(int position) {
        if (bottomBar != null) {
            bottomBar.setToolBarState(position);
        }
    }

    @Override
    public void onEditItemsDisabled(int position) {
        if (bottomBar != null) {
            bottomBar.updateToolBarCount(position);
        }
    }

    /**
     * Returns true when the resumed content fragment handled the back press; false makes
     * onBackPressed fall back to the exit dialog.
     */
    @Override
    public boolean handleBackPress() {
        boolean ret = false;
        FragmentManager fm = getSupportFragmentManager();
        Fragment lastFragment = fm.findFragmentById(R.id.content_layout);
        if (lastFragment != null && lastFragment.isResumed()) {
            if (lastFragment instanceof BackStackNavigator) {
                ret = ((BackStackNavigator) lastFragment).handleBackPress();
            }
        }

        return ret;
    }

    /**
     * Edit toolbar actions go to the resumed content fragment when it implements ToolBarDelegate;
     * otherwise they are ignored.
     */
    @Override
    public void onAction(int action) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment lastFragment = fm.findFragmentById(R.id.content_layout);
        if (lastFragment != null && lastFragment.isResumed()) {
            if (lastFragment instanceof EditToolBar.ToolBarDelegate) {
                ((EditToolBar.ToolBarDelegate) lastFragment).onAction(action);
            }
        }
    }

    /**
     * Triggered by the toolbar logo; returns false when no resumed BackStackNavigator fragment is
     * showing.
     */
    @Override
    public boolean popToRoot() {
        boolean ret = false;
        FragmentManager fm = getSupportFragmentManager();
        Fragment lastFragment = fm.findFragmentById(R.id.content_layout);
        if (lastFragment != null && lastFragment.isResumed()) {
            if (lastFragment instanceof BackStackNavigator) {
                ret = ((BackStackNavigator) lastFragment).popToRoot();
            }
        }

        return ret;
    }

    @Override
    public void onEditModeFinished() {
        if (bottomBar != null) {
            bottomBar.hideToolBarAnimated();
        }
    }

    @Override
    public void onSavedEnabled() {
        if (bottomBar != null) {
            bottomBar.resetToolBar();
        }
    }

    @Override
    public void onSavedDisabled() {
        if (bottomBar != null) {
            bottomBar.clearToolBar();
        }
    }

    /**
     * Both bottom-bar gestures open PlayerActivity; the collapse path differs only by the boolean
     * ShowNowplay extra.
     */
    @Override
    public void onBottomBarExpand() {
        if (LogUtil.isEnabled()) {
            LogUtil.error(logTag, "##### Show Player!!! #####");
        }

        Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);

        overridePendingTransition(R.anim.enter_from_bottom_dialog, R.anim.no_change);
    }

    @Override
    public void onBottomBarCollapse() {
        if (LogUtil.isEnabled()) {
            LogUtil.error(logTag, "##### Show Nowplay!!! #####");
        }

        Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
        intent.putExtra("ShowNowplay", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);

        overridePendingTransition(R.anim.enter_from_bottom_dialog, R.anim.no_change);
    }

    /**
     * Shared confirm callback: if the permission dialog is still registered, the confirmation
     * belongs to it; otherwise it belongs to the tutorial.
     */
    @Override
    public void onNoticeConfirmed() {
        if (getSupportFragmentManager().findFragmentByTag(permissionTag) != null) {
            onPermissionConfirmed();
        } else {
            onStartClicked();
        }
    }

    /**
     * Moves the startup chain on: after the permission notice, show the tutorial if due, otherwise
     * go straight to the current menu screen.
     */
    @Override
    public void onPermissionConfirmed() {
        dismissPermissionDialog();

        if (!showTutorialIfNeeded()) {
            navigateTo(AkConnectManager.getInstance().getCurrentMenu());
        }
    }

    /**
     * Last step of the startup chain: the tutorial is marked seen before the saved menu screen is
     * shown.
     */
    @Override
    public void onStartClicked() {
        dismissTutorialDialog();
        navigateTo(AkConnectManager.getInstance().getCurrentMenu());
    }

    /**
     * Back closes an open drawer first, then lets the content fragment pop its own stack, and asks
     * to exit only when nothing handled it.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerGravity)) {
            drawerLayout.closeDrawer(drawerGravity);
        } else {
            if (!handleBackPress()) {
                confirmExit();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_logo_button:
                popToRoot();
                break;
            case R.id.toolbar_menu_button:
                toggleDrawer();
                break;
            case  R.id.toolbar_search_button:
                    // With searchReady set, each tap moves one stage on: tap 1 runs the dialog
                    // sequence, tap 2 shows the not-supported toast, tap 3 the loading toast, and
                    // tap 4 onward open search. Without it, every tap goes straight to openSearch.
                    if (searchReady == true) {
                        if (searchHintShown == false) {
                            showDialogSequence();
                            searchHintShown = true;
                        } else if(serverNotSupportedShown == false){
                            CustomToast.showMessage(this, getString(R.string.search_server_not_support), Toast.LENGTH_LONG);
                            serverNotSupportedShown = true;
                        } else if(searchLoadingShown == false){
                            CustomToast.showMessage(this, getString(R.string.search_loading_search_info), Toast.LENGTH_LONG);
                            searchLoadingShown = true;
                        }else {
                            openSearch();
                        }
                    }else {
                        openSearch();
                    }
                break;
        }
    }

    /**
     * Views are bound before the startup chain because the chain may show dialogs and fill the
     * content area. The screen is shown here only when neither the permission notice nor the
     * tutorial is pending, and the device listener is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Created on the main thread's looper, so the delayed exit message runs finish() on the UI
        // thread.
        handler = new MainHandler(Looper.myLooper());

        setupViews();
        if (!checkPermissions()) {
            if (!showTutorialIfNeeded()) {
                navigateTo(AkConnectManager.getInstance().getCurrentMenu());
            }
        }

        registerModelListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelActiveTask();
        unregisterModelListener();

        // A null token removes every pending message, including a queued exit message, so finish()
        // is not run after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (LogUtil.isEnabled()) {
            LogUtil.warn(logTag, "##### onNewIntent MainActivity(" + (intent != null ? intent.toString() : "(null)")
                    + " #####");
        }

        // Any new intent reaching this running instance dismisses an open exit dialog, so
        // returning to the app does not land on an old exit prompt.
        AlertDialogFragment exitFragment =
                (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(exitTag);
        if (exitFragment != null) {
            exitFragment.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // 1: external storage permission request
        if (requestCode == 1) {
            if (LogUtil.isEnabled()) {
                LogUtil.warn(logTag, String.format(Locale.US, "onRequestPermissionsResult: REQUEST_EXTERNAL_STORAGE\n"
                        + "permissions:%s\ngrantResults:%s", Arrays.toString(permissions), Arrays.toString(grantResults)));
            }

            // Passing true rebuilds the current screen even when its tag matches, so the content
            // reloads after the storage permission result, whatever was granted.
            showScreen(AkConnectManager.getInstance().getCurrentMenu(), true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes an open drawer without animation when the activity leaves the screen.
        setEditMode(false);
    }

    /**
     * Handles messages on the looper given at construction; only exitMessage is handled, and it
     * finishes the activity.
     */
    private class MainHandler extends Handler {

        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case exitMessage:
                    finish();
                    break;
            }
        }
    }
}
