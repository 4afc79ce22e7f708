/*
 * Shows a three-page tutorial in a notice dialog of fixed size. The dialog's view holds a
 * ViewPager whose adapter creates one page fragment per layout, plus a pager indicator tied to
 * that pager. Each page inflates the layout passed in its arguments. It fills whichever
 * description views that layout contains with a bold section name followed by its description. A
 * tap on the start button is forwarded to the host activity when that activity implements
 * TutorialListener.
 */
package com.pribenix.akconnect.ui.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.ui.view.PagerIndicator;

public class TutorialFragment extends NoticeDialog {
    /**
     * Implemented by the host activity to learn that the user pressed the tutorial's start button.
     */
    public interface TutorialListener {
        public void onStartClicked();
    }

    /**
     * One tutorial page; the same class serves every page, and pages differ only in the layout id
     * kept in their arguments.
     */
    public static class TutorialPageFragment extends Fragment implements View.OnClickListener {
        /**
         * Keeps the layout id in the arguments, so a page recreated by the pager inflates the same
         * layout again.
         */
        static TutorialPageFragment newInstance(int layoutId) {
            Bundle args = new Bundle();
            args.putInt("LayoutId", layoutId);
            TutorialPageFragment result = new TutorialPageFragment();
            result.setArguments(args);
            return result;
        }

        //Private Member Variables
        private final String separator = "   ";

        /**
         * Set only when the host activity implements TutorialListener; otherwise taps on the start
         * button do nothing.
         */
        private TutorialListener listener = null;

        //Private Methods
        private SpannableStringBuilder highlightMatch(String origin, String matchValue) {
            // Returns an empty builder when either string is null. When the match is empty or only
            // whitespace, it returns the text unchanged with no bold span.
            SpannableStringBuilder result = new SpannableStringBuilder();
            if ((origin != null) && (matchValue != null)) {
                result.append(origin);
                if ((matchValue.length() > 0) && (!matchValue.trim().isEmpty())) {
                    // Only the first occurrence is made bold: matching Library in "Library
                    // Browse" bolds characters 0 to 7. When the match is absent, indexOf gives -1
                    // and the start check stops the span.
                    int highlightStart = origin.indexOf(matchValue);
                    int highlightEnd = matchValue.length() + highlightStart;
                    if ((highlightStart >= 0) && (highlightEnd >= 0)) {
                        result.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            highlightStart,
                            highlightEnd,
                            0
                        );
                    }
                }
            }
            return result;
        }

        //<editor-fold desc="Fragment Members">
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (activity instanceof TutorialListener) {
                    listener = (TutorialListener) activity;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Only the start button's id triggers the listener; clicks on any other view are
            // ignored.
            switch (v.getId()) {
                case R.id.tutorial_start_button: {
                    if (listener != null) {
                        listener.onStartClicked();
                    }
                    break;
                }
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view;

            // Stays 0 when the page has no arguments.
            int layoutId = 0;
            Bundle args = getArguments();
            if (args != null) {
                layoutId = args.getInt("LayoutId", 0);
            }

            view = inflater.inflate(layoutId, container, false);
            return view;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Each description view is optional, so a page fills only the ones its layout
            // contains. All five blocks build the text the same way: title, separator and
            // description, with the title made bold.
            TextView libDesc = (TextView) view.findViewById(R.id.tutorial_library_desc_view);
            if (libDesc != null) {
                String title = getString(R.string.menu_library_l);
                String desc = getString(R.string.tutorial_library_desc);
                // With a null or empty title, the description is shown alone, without a separator.
                desc = (title != null) && (!title.isEmpty()) ? title + separator + desc : desc;
                libDesc.setText(highlightMatch(desc, title));
            }

            TextView speakerDesc = (TextView) view.findViewById(R.id.tutorial_speaker_desc_view);
            if (speakerDesc != null) {
                String title = getString(R.string.menu_speaker_l);
                String desc = getString(R.string.tutorial_speaker_desc);
                desc = (title != null) && (!title.isEmpty()) ? title + separator + desc : desc;
                speakerDesc.setText(highlightMatch(desc, title));
            }

            TextView playlistDesc = (TextView) view.findViewById(R.id.tutorial_playlist_desc_view);
            if (playlistDesc != null) {
                String title = getString(R.string.menu_playlist_l);
                String desc = getString(R.string.tutorial_playlist_desc);
                desc = (title != null) && (!title.isEmpty()) ? title + separator + desc : desc;
                playlistDesc.setText(highlightMatch(desc, title));
            }

            TextView playerDesc = (TextView) view.findViewById(R.id.tutorial_player_desc_view);
            if (playerDesc != null) {
                String title = getString(R.string.player_title_l);
                String desc = getString(R.string.tutorial_player_desc);
                desc = (title != null) && (!title.isEmpty()) ? title + separator + desc : desc;
                playerDesc.setText(highlightMatch(desc, title));
            }

            TextView nowPlayDesc = (TextView) view.findViewById(R.id.tutorial_nowplay_desc_view);
            if (nowPlayDesc != null) {
                String title = getString(R.string.player_nowplay_title_l);
                String desc = getString(R.string.tutorial_nowplay_desc);
                desc = (title != null) && (!title.isEmpty()) ? title + separator + desc : desc;
                nowPlayDesc.setText(highlightMatch(desc, title));
            }

            // The start button exists only on pages whose layout includes it; its clicks go to
            // onClick.
            Button startButton = (Button) view.findViewById(R.id.tutorial_start_button);
            if (startButton != null) {
                startButton.setOnClickListener(this);
            }
        }
        //</editor-fold>
    }

    /**
     * Supplies the tutorial pages to the ViewPager; FragmentPagerAdapter calls getItem when it
     * needs a page fragment it does not already hold.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {
        //Constructors
        TutorialPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        //<editor-fold desc="PagerAdapter Members">
        @Override
        public int getCount() {
            // Fixed count matching the three layouts handled in getItem.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            int layoutId = 0;
            // Positions 0, 1 and 2 map to the three page layouts. Any other position leaves
            // layoutId at 0, so the method returns null.
            switch (position) {
                case 0: {
                    layoutId = R.layout.fragment_tutorial_page1;
                    break;
                }

                case 1: {
                    layoutId = R.layout.fragment_tutorial_page2;
                    break;
                }

                case 2: {
                    layoutId = R.layout.fragment_tutorial_page3;
                    break;
                }
            }

            if (layoutId != 0) {
                result = TutorialPageFragment.newInstance(layoutId);
            }

            return result;
        }
        //</editor-fold>
    }

    //<editor-fold desc="DialogFragment Members">
    @Override
    protected int getDialogWidth() {
        // The dialog's width and height come from dimension resources in pixels, not from its
        // content.
        return getResources().getDimensionPixelSize(R.dimen.tutorial_width);
    }

    @Override
    protected int getDialogHeight() {
        return getResources().getDimensionPixelSize(R.dimen.tutorial_height);
    }
    //</editor-fold>

    //<editor-fold desc="Fragment Members">
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.tutorial_viewpager);
        if (viewPager != null) {
            // Uses the child fragment manager so the page fragments are nested inside this
            // dialog's fragment.
            viewPager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager()));

            // The indicator is wired only when both it and the pager are found.
            PagerIndicator pagerIndicator = (PagerIndicator) view.findViewById(R.id.tutorial_pager_indicator);
            if (pagerIndicator != null) {
                pagerIndicator.setViewPager(viewPager);
            }
        }
    }
    //</editor-fold>
}
