/*
 * Adds a PlaylistFragment to the content_list frame of this container on first creation only;
 * after recreation the child fragment manager restores the existing child, so no second copy is
 * added.
 */
package com.pribenix.akconnect.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.pribenix.akconnect.R;

/**
 * 플레이리스트 멤버리스트를 보여주는 Fragment들을 관리하는 Container Fragment
 */
public class PlaylistMembersHostFragment extends BaseContentFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // Create PlaylistFragment and attach to the targeted FrameLayout
            PlaylistFragment childFragment = PlaylistFragment.newInstance(null, true);
            childFragment.setAnimationResources(0, 0,
                    R.anim.enter_from_left, R.anim.exit_to_right);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_list, childFragment).commit();
        }
    }
}
