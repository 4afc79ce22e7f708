/*
 * Hosts a stack of child fragments in the content_list container and routes edit-mode, toolbar and
 * back-navigation calls to whichever child currently sits there. showChildFragment pushes a child
 * with slide animations and a back-stack entry. handleBackPress first takes the visible list
 * fragment out of edit mode and only otherwise pops that stack, while popToRoot empties it. The
 * lifecycle overrides only log, and subclasses such as NowPlayingFragment and
 * ServerContentFragment supply the root child and, where needed, their own layout.
 */
package com.pribenix.akconnect.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.ui.view.EditToolBar;
import com.pribenix.upnp.log.LogUtil;

public class BaseContentFragment extends Fragment implements EditModeListener, BackStackNavigator, EditToolBar.ToolBarDelegate {

    /**
     * Protected so subclasses log under the same tag, which LogUtil derives from the runtime
     * class, not from BaseContentFragment.
     */
    protected final String logTag = LogUtil.getTag(getClass());

    @Override
    public void showChildFragment(Fragment fragment) {
        // A null fragment is silently ignored. For a BaseListFragment the same four animation
        // resources given to the transaction are also handed to the fragment itself, so both sides
        // of a push and a pop use matching slides.
        if (fragment != null) {
            if (fragment instanceof BaseListFragment) {
                ((BaseListFragment)fragment).setAnimationResources(R.anim.enter_from_right, R.anim.exit_to_left,
                                                                    R.anim.enter_from_left, R.anim.exit_to_right);
            }
            // Show the fragment and add to back stack
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The first pair plays when this push runs (new child enters from the right, old one
            // exits left); the second pair plays when the entry is popped, reversing the
            // direction.
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(R.id.content_list, fragment);
            // A null name keeps entries anonymous, so popToRoot can only clear the whole stack
            // rather than pop to a named point.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void setEditMode(boolean enabled) {
        // Only a child that implements EditModeListener receives the flag; any other child, or an
        // empty container, makes this a no-op.
        Fragment f = getChildFragmentManager().findFragmentById(R.id.content_list);
        if (f != null && f instanceof EditModeListener) {
            ((EditModeListener) f).setEditMode(enabled);
        }
    }

    @Override
    public boolean handleBackPress() {
        boolean handled = false;

        // Leaving edit mode counts as the whole back action: for example, pressing back while a
        // list is in edit mode exits edit mode but keeps the same list on screen.
        Fragment f = getChildFragmentManager().findFragmentById(R.id.content_list);
        if (f != null && f instanceof BaseListFragment) {
            if (((BaseListFragment)f).isEditMode()) {
                ((BaseListFragment) f).enterEditMode(false);
                handled = true;
            }
        }
        if (!handled) {
            // popBackStackImmediate returns false when the stack is empty, so the caller learns
            // that the root is showing and can handle back itself.
            return getChildFragmentManager().popBackStackImmediate();
        }
        return handled;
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
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving whatever was
        // committed without addToBackStack, such as the root added by ServerContentFragment. The
        // result is false when nothing was popped.
        return getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onActivityCreated " + this.getClass().getSimpleName() + " - " + savedInstanceState);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onCreate " + this.getClass().getSimpleName() + " - " + savedInstanceState);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onCreateView " + this.getClass().getSimpleName() + " - " + savedInstanceState);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_content_top, container, /*attachedToRoot*/false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onDestroy " + this.getClass().getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onDestroyView " + this.getClass().getSimpleName());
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
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (LogUtil.isEnabled()) {
            LogUtil.info(logTag, "===== onViewCreated " + this.getClass().getSimpleName() + " - " + savedInstanceState);
        }
    }
}
