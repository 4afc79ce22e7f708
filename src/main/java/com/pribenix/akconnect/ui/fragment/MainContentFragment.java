/*
 * Top-level container that shows a ServerContentFragment for the list currently selected in
 * AkConnectManager and swaps it when a new list is announced through onListAdded. Swaps happen
 * only on the UI thread while the fragment is resumed. Otherwise the initialized flag is cleared,
 * and onResume performs the swap, so no transaction is committed after state is saved. The flag is
 * saved and restored across recreation. Navigation, edit-mode and toolbar calls are passed through
 * to the child in content_list, and storage permissions are requested whenever an active list is
 * found.
 */
package com.pribenix.akconnect.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.ui.view.EditToolBar;
import com.pribenix.akconnect.util.PermissionUtils;
import com.pribenix.upnp.log.LogUtil;

public class MainContentFragment extends Fragment implements ServiceController.ListListener,
                                    EditModeListener, BackStackNavigator, EditToolBar.ToolBarDelegate {

    private final String logTag = LogUtil.getTag(this.getClass());
    /**
     * Bundle key under which initialized survives recreation.
     */
    private final String initState = "Initialized";
    /**
     * True when the child in content_list already matches the selected list; false means onResume
     * must build a new ServerContentFragment.
     */
    private boolean initialized = false;

    private void registerListener() {
        // Registered in onCreate and removed in onDestroy, so list events arrive even while paused
        // or without a view. That is why onListAdded and showServerFragment check isResumed.
        AkConnectManager.getInstance().addListListener(this);
    }

    private void unregisterListener() {
        AkConnectManager.getInstance().removeListListener(this);
    }

    @Override
    public void showChildFragment(Fragment f) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.content_list);
        // Needs a child that is itself a BackStackNavigator, normally the BaseContentFragment
        // subclass placed by showServerFragment; otherwise the fragment is dropped.
        if (fragment != null && fragment instanceof BackStackNavigator) {
            ((BackStackNavigator) fragment).showChildFragment(f);
        }
    }

    @Override
    public void onListAdded(Server2 list) {
        if (list != null && list.isActive()) {
            requestStoragePermissions();
        }
        // When resumed, the swap happens now. When not resumed and already initialized, clearing
        // the flag makes the next onResume reload. When already uninitialized, onResume will
        // reload anyway.
        if (isResumed()) {
            showServerFragment(list);
        } else if (initialized) {
            // Server selection changed: show fragment on next resume.
            initialized = false;
        }
    }

    private void showServerFragment(final Server2 list) {
        final Activity a = getActivity();
        if (a != null) {
            // Posting to the UI thread lets this run whatever thread delivered the list event; the
            // resumed check inside the runnable covers a pause between posting and running.
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have paused before this task ran. Defer the swap to
                    // onResume instead of committing after state is saved.
                    if (!isResumed()) {
                        initialized = false;
                        return;
                    }
                    // A null list still yields a ServerContentFragment, with a null server ID and
                    // a null tag.
                    String serverId = (list != null) ? list.getName() : null;
                    Fragment contentFragment = ServerContentFragment.newInstance(serverId);

                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.content_list, contentFragment, serverId)
                            .commit();

                    // Set after commit() queues the transaction; the replace itself runs later,
                    // asynchronously.
                    initialized = true;
                }
            });
        }
    }

    private void requestStoragePermissions() {
        // No request is made while AppPreferences says the tutorial or permission screen should
        // still be shown, or when both storage permissions are already granted.
        if (!AppPreferences.shouldShowTutorialOrPermission(getContext())) {

            if (!PermissionUtils.hasStoragePermissions(this.getContext())) {
                // When a rationale is due, the code only logs a warning and still requests the
                // permissions right after.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    LogUtil.warn(logTag, "Show an explanation to the user *asynchronously* -- don't block\n" +
                            "this thread waiting for the user's response! After the user\n" +
                            "sees the explanation, try again to request the permission.");
                }

                // Requesting through the activity with request code 1 sends the result to the
                // activity's onRequestPermissionsResult, not to this fragment.
                ActivityCompat.requestPermissions(this.getActivity(),
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    @Override
    public void setEditMode(boolean enable) {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.content_list);
        if (f != null && f instanceof EditModeListener) {
            ((EditModeListener) f).setEditMode(enable);
        }
    }

    @Override
    public boolean handleBackPress() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.content_list);
        // Returns false when there is no navigating child, so the activity handles back itself.
        return f != null && f instanceof BackStackNavigator && ((BackStackNavigator) f).handleBackPress();
    }

    @Override
    public void onAction(int action) {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.content_list);
        if (f != null && f instanceof EditToolBar.ToolBarDelegate) {
            // Forward the callback to the contained fragment.
            ((EditToolBar.ToolBarDelegate) f).onAction(action);
        }
    }

    @Override
    public boolean popToRoot() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.content_list);
        // Same fallback as handleBackPress: false with no navigating child, otherwise the child's
        // own popToRoot result.
        return f != null && f instanceof BackStackNavigator && ((BackStackNavigator) f).popToRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onActivityCreated " + this.getClass().getSimpleName() + " - " + savedInstanceState);
        }

        // Covers a list that was already selected and active before this fragment existed, since
        // onListAdded fires only for later changes.
        Server2 list = AkConnectManager.getInstance().getSelectedList();
        if (list != null && list.isActive()) {
            requestStoragePermissions();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onAttach " + this.getClass().getSimpleName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onCreate " + this.getClass().getSimpleName() + " - " + savedInstanceState);
        }

        if (savedInstanceState != null) {
            // When true, the child fragment manager restores the previous ServerContentFragment
            // itself, so onResume skips rebuilding it.
            initialized = savedInstanceState.getBoolean(initState);
        }

        registerListener();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onCreateView " + this.getClass().getSimpleName() + " - " + savedInstanceState);
        }
        return inflater.inflate(R.layout.fragment_content_top, container, /*attachedToRoot*/false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onDestroy " + this.getClass().getSimpleName());
        }

        unregisterListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onDestroyView " + this.getClass().getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onDetach " + this.getClass().getSimpleName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onPause " + this.getClass().getSimpleName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onResume " + this.getClass().getSimpleName());
        }

        // Builds the child on first start and after any selection change that arrived while the
        // fragment was not resumed.
        if (!initialized) {
            showServerFragment(AkConnectManager.getInstance().getSelectedList());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(initState, initialized);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onViewCreated " + this.getClass().getSimpleName() + " - " + savedInstanceState);
        }
    }
}
