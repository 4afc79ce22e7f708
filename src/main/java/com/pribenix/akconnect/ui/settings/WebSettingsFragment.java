/*
 * Shows a web page inside the settings screens. The outer fragment reads a title resource id and a
 * URL from its arguments and creates a WebViewFragment as its content. Back navigation goes
 * through the web view's history first. The inner fragment loads the URL and shows a scroll-to-top
 * button whenever the page is scrolled away from the top.
 */
package com.pribenix.akconnect.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.ui.widget.WebViewCompat;

public class WebSettingsFragment extends SettingsHostFragment {
    private String url = null;

    /**
     * Stores both values under the keys that onCreate reads back.
     */
    public static WebSettingsFragment newInstance(int titleResId, String url) {
        Bundle arguments = new Bundle();
        arguments.putInt("ArgTitleResId", titleResId);
        arguments.putString("ArgUrl", url);

        WebSettingsFragment instance = new WebSettingsFragment();
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    protected Fragment createContentFragment() {
        // Passes the url field, which stays null unless onCreate found an ArgUrl argument.
        return WebViewFragment.newInstance(url);
    }

    @Override
    public boolean canGoBack() {
        // let the web view handle back navigation first
        Fragment fragment = getContentFragment();
        // When the content is a WebViewFragment, the result is whether its web view stepped back
        // in history, and super is not consulted. For example, with no history left it returns
        // false. super.canGoBack is used only for other content.
        return fragment != null && fragment instanceof WebViewFragment
                ? ((WebViewFragment)fragment).goBack() : super.canGoBack();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            int titleResId = arguments.getInt("ArgTitleResId", 0);
            // The default of 0, or any non-positive id, leaves the title unchanged.
            if (titleResId > 0) {
                title = getString(titleResId);
            }
            url = arguments.getString("ArgUrl");
        }

    }

    public static class WebViewFragment extends Fragment
            implements View.OnClickListener, WebViewCompat.OnScrollChangedListener {

        private WebViewCompat webView = null;
        private ImageButton scrollToTopButton = null;

        public static WebViewFragment newInstance(String url) {
            Bundle arguments = new Bundle();
            arguments.putString("ArgUrl", url);

            WebViewFragment instance = new WebViewFragment();
            instance.setArguments(arguments);

            return instance;
        }

        /**
         * Visibility is set only when it actually changes: VISIBLE when scrollable, GONE
         * otherwise.
         */
        private void updateScrollToTopVisibility(boolean scrollable) {
            if (scrollToTopButton != null) {
                int viewVisibility = scrollToTopButton.getVisibility();
                if (scrollable && viewVisibility != View.VISIBLE) {
                    scrollToTopButton.setVisibility(View.VISIBLE);
                } else if (!scrollable && viewVisibility != View.GONE){
                    scrollToTopButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onScrollChanged2(View v, int l, int t, int oldl, int oldt) {
            // t is the new vertical scroll offset. Any offset above 0 shows the button, and t = 0
            // hides it.
            updateScrollToTopVisibility(t > 0);
        }

        /**
         * Returns true only if the web view had history and moved back one page.
         */
        boolean goBack() {
            boolean success = false;
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                success = true;
            }
            return success;
        }

        @Override
        public void onClick(View v) {
            if (webView != null) {
                // Called by the scroll-to-top button and scrolls the page to its origin.
                webView.scrollTo(0, 0);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_settings_web_view, container, false);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pausing is forwarded to the web view after super.onPause. Resuming, below, is
            // forwarded before super.onResume.
            webView.onPause();
        }

        @Override
        public void onResume() {
            webView.onResume();
            super.onResume();
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            webView = (WebViewCompat) view.findViewById(R.id.settings_web_view);
            if (webView != null) {
                // Setting a plain WebViewClient makes followed links load inside this view rather
                // than in an external browser.
                webView.setWebViewClient(new WebViewClient());
                webView.setOnScrollChangedListener(this);

                Bundle arguments = getArguments();
                if (arguments != null) {
                    String url = arguments.getString("ArgUrl");
                    // A null or empty URL leaves the web view blank.
                    if (url != null && !url.isEmpty()) {
                        webView.loadUrl(url);
                    }
                }
            }

            scrollToTopButton = (ImageButton)view.findViewById(R.id.settings_scroll_to_top_button);
            if (scrollToTopButton != null) {
                // Hidden at first; it appears after the first scroll below the top.
                scrollToTopButton.setVisibility(View.GONE);
                scrollToTopButton.setOnClickListener(this);
            }
        }

    }
}
