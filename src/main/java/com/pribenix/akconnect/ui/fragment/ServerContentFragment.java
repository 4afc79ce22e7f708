/*
 * Shows one server's browse hierarchy. newInstance stores the server ID as an argument, and the
 * first onCreate commits a root ContainerBrowseFragment without a back-stack entry. Later children
 * pushed by showChildFragment stack above it, and popToRoot returns to it.
 */
package com.pribenix.akconnect.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.pribenix.akconnect.R;

public class ServerContentFragment extends BaseContentFragment {

    /**
     * Argument key for the server ID. The value may be null when MainContentFragment has no
     * selected list.
     */
    private static String SERVER_ID_KEY = "ArgServerId";

    public static ServerContentFragment newInstance(String serverId) {
        Bundle args = new Bundle();
        args.putString(SERVER_ID_KEY, serverId);
        ServerContentFragment contentFragment = new ServerContentFragment();
        contentFragment.setArguments(args);
        return contentFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serverId = null;
        Bundle args = getArguments();
        if (args != null) {
            serverId = args.getString(SERVER_ID_KEY);
        }
        // After recreation the child fragment manager restores the existing children, so adding a
        // root again would duplicate it.
        if (savedInstanceState == null) {

            ContainerBrowseFragment destFragment = ContainerBrowseFragment.newRootInstance(serverId);
            // Zero enter/exit resources mean no animation when the root first appears; only the
            // pop pair applies, when the root returns after a child is popped.
            destFragment.setAnimationResources(0, 0, R.anim.enter_from_left, R.anim.exit_to_right);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_list, destFragment)
                    .commit();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
