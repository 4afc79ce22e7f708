/*
 * Base fragment for every settings page. It inflates a shared layout with a title, back button,
 * loading spinner and content container. On first creation it places the subclass's
 * createContentFragment into that container. If the hosting activity implements
 * SettingsHostListener, it is picked up in onActivityCreated and then receives page-change and
 * pop-to-root requests. Before that, or with any other activity, those requests are dropped.
 * Subclasses must set title in onCreate so it is present when onViewCreated writes the header. The
 * lifecycle overrides besides these only log.
 */
package com.pribenix.akconnect.ui.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.upnp.log.LogUtil;

/**
 * Root fragment of settings whole menus.
 * Manages the settings sequences
 */
public abstract class SettingsHostFragment extends Fragment implements View.OnClickListener {
    //////////////////////////////////////////////////////
    //  Abstract methods
    //
    protected abstract Fragment createContentFragment();

    //////////////////////////////////////////////////////
    //  Attributes
    //
    protected final String tag = LogUtil.getTag(getClass());

    /**
     * Read once in onViewCreated. Changing it afterwards does not update the shown header.
     */
    protected String title = null;

    /**
     * Bound in onViewCreated. Until then showLoading and hideLoading do nothing.
     */
    private ImageView loadingView = null;
    /**
     * Set only when the activity implements SettingsHostListener; otherwise it stays null.
     */
    private SettingsHostListener listener = null;

    /**
     * Settings host View.
     */
    public interface SettingsHostListener {
        /**
         * Handle when the content is changed.
         *
         * @param child child fragment of the settings
         */
        void onContentChanged(@NonNull Fragment child);

        /**
         * Pop to the root child
         */
        void popToRoot();
    }

    //////////////////////////////////////////////////////
    //  Utils for child fragment
    //
    protected void notifyContentChanged(@NonNull Fragment child) {
        // With no listener yet, for example before onActivityCreated, the new page is silently
        // dropped.
        if (listener != null) {
            listener.onContentChanged(child);
        }
    }

    /**
     * Check if the fragment can go back
     *
     * @return true if can go back
     */
    public boolean canGoBack() {
        // Base pages report that they cannot go back; subclasses may override this.
        return false;
    }

    protected Fragment getContentFragment() {
        // Null until the transaction committed in onCreateView has executed, or when
        // createContentFragment returned null.
        return getChildFragmentManager().findFragmentById(R.id.content_container);
    }

    protected void showLoading() {
        // The visibility check keeps a repeated call from restarting a spin that is already
        // running.
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);

            // One full turn around the view's centre (0.5 of its width and height) every 500 ms,
            // at constant speed and repeating without end.
            RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnim.setInterpolator(new LinearInterpolator());
            rotateAnim.setRepeatCount(Animation.INFINITE);
            rotateAnim.setDuration(500);
            loadingView.startAnimation(rotateAnim);
        }
    }

    protected void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            // Clears the rotation attached by showLoading along with hiding the view.
            loadingView.setAnimation(null);
        }
    }

    /*************************************************************
     View event handlers
     *************************************************************/
    protected void onBackButtonPressed() {
        if (listener != null) {
            // The header back button asks the host to return to the root page, not one level up.
            listener.popToRoot();
        }
    }

    /*************************************************************
     Fragment life-cycles
     *************************************************************/
    @Override
    public void onActivityCreated(@Nullable Bundle saved) {
        super.onActivityCreated(saved);
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onActivityCreated " + getClass().getSimpleName() + " - " + saved);
        }

        // Activity should be host
        FragmentActivity activity = getActivity();
        // instanceof already fails for null. Any activity that does not implement the interface
        // leaves listener null.
        if (activity != null && activity instanceof SettingsHostListener) {
            listener = (SettingsHostListener)activity;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this click listener, in onViewCreated.
        switch (v.getId()) {
            case R.id.settings_back_button:
                onBackButtonPressed();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved) {
        if (LogUtil.isEnabled()) {
            if (LogUtil.isEnabled()) LogUtil.debug(tag, "===== onCreateView " + getClass().getSimpleName() + " - " + saved);
        }

        // Construct the root view: fragment_settings.xml
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        // On recreation the child fragment manager restores the earlier content fragment itself,
        // so adding a new one here would place a second copy in the container.
        if (saved == null) {
            // Add the content children
            Fragment f = createContentFragment();
            // A null from createContentFragment leaves the container empty.
            if (f != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.content_container, f);
                transaction.commit();
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onDestroyView " + getClass().getSimpleName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onPause " + getClass().getSimpleName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onResume " + getClass().getSimpleName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onStart " + getClass().getSimpleName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onStop " + getClass().getSimpleName());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle saved) {
        super.onViewCreated(view, saved);
        if (LogUtil.isEnabled()) {
            LogUtil.debug(tag, "===== onViewCreated " + getClass().getSimpleName() + " - " + saved);
        }

        // title
        TextView titleView = (TextView)view.findViewById(R.id.settings_title);
        // The header views are looked up with null checks, so a layout without them does not
        // crash.
        if (titleView != null) {
            titleView.setText(title);
        }

        // back button
        ImageButton backButton = (ImageButton)view.findViewById(R.id.settings_back_button);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        // loading view
        loadingView = (ImageView)view.findViewById(R.id.loading_view);
    }
}
