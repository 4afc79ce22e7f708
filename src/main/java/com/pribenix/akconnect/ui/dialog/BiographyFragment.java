/*
 * Shows an artist's name and biography in an info dialog, fetching the biography from the Tidal
 * device's client when it is not already known. onResume adds the name row, then either renders
 * the stored text or calls loadBiography. The callback stores the text and source, and then on the
 * UI thread calls showBiography and refresh. bioText and bioSource go into the saved instance
 * state, so a recreated dialog can render them without a new request. onPause cancels any pending
 * request.
 */
package com.pribenix.akconnect.ui.dialog;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.streaming.tidal.items.ArtistItem;
import com.pribenix.akconnect.streaming.tidal.service.TidalBiography;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BiographyFragment extends InfoDialog {
    private final String bioTextKey = "BioText";
    private final String bioSourceKey = "BioSource";
    private ArtistItem artistContainer = null;
    private String bioText = null;
    private String bioSource = null;
    /**
     * Holds only the newest pending request. The callback compares against it to ignore older
     * requests, and cancelRequest clears it.
     */
    private Cancellable request = null;
    /**
     * Set in onCreate and used for the spans that mark link text in the biography.
     */
    private int highlightColor;

    public static BiographyFragment newInstance(ArtistItem container) {
        Bundle args = new Bundle();

        args.putParcelable("ArgArtistContainer", container);
        BiographyFragment f = new BiographyFragment();

        f.setArguments(args);

        return f;
    }

    /**
     * The two-argument Html.fromHtml exists only from API level 24, so older devices use the
     * one-argument form.
     */
    private Spanned toSpanned(String html) {
        return Build.VERSION.SDK_INT < 24 ? Html.fromHtml(html) : Html.fromHtml(html, 0);
    }

    /**
     * Any earlier request is cancelled first, so only the newest callback can pass the identity
     * check. With no Tidal device found, nothing is requested and no biography section is added.
     */
    private void loadBiography() {
        this.cancelRequest();
        TidalDevice device = (TidalDevice) AkConnectManager.getInstance().findDevice(DeviceType.TIDAL);
        if (null != device) {
            this.request = device.getClient().getBiography(this.artistContainer, new Callback2<TidalBiography>() {
                // The success result is only held here. It is copied into the fragment when
                // onError runs, which this callback treats as the end of the request.
                private TidalBiography biography = null;

                @Override
                public void onSuccess(Cancellable<TidalBiography> task, TidalBiography result, Object context) {
                    this.biography = result;
                }

                @Override
                public void onError(Cancellable<TidalBiography> task, ApiError error, Object context) {
                    // A callback from a cancelled or superseded request no longer matches
                    // this.request, and it changes nothing.
                    if (BiographyFragment.this.request == task) {
                        BiographyFragment.this.request = null;
                        if (this.biography != null) {
                            BiographyFragment.this.bioText = this.biography.getText();
                            BiographyFragment.this.bioSource = this.biography.getSource();
                        }

                        // Empty strings rather than null mark the biography as loaded. onResume
                        // then shows it instead of requesting again, and showBiography shows the
                        // no-biography text.
                        if (BiographyFragment.this.bioText == null) {
                            BiographyFragment.this.bioText = "";
                        }

                        if (BiographyFragment.this.bioSource == null) {
                            BiographyFragment.this.bioSource = "";
                        }

                        // The adapter is updated through runOnUiThread. Without an activity the
                        // strings stay stored but nothing is shown until the next onResume, which
                        // renders them because bioText is no longer null.
                        Activity activity = BiographyFragment.this.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BiographyFragment.this.showBiography();
                                    BiographyFragment.this.refresh();
                                }
                            });
                        }
                    }

                }
            }, null);
        }
    }

    /**
     * Adds a header, then either the formatted biography or the no-biography message. The caller
     * must refresh or already be laying out the list.
     */
    private void showBiography() {
        this.addHeader(this.getString(R.string.tidal_info_biography));
        if (this.bioText != null && !this.bioText.isEmpty()) {
            SpannableStringBuilder content = new SpannableStringBuilder(this.toSpanned(this.bioText));
            // Group 3 is the visible link text; the kind and numeric id in groups 1 and 2 are not
            // used. For example, [wimpLink artistId="12"]Name[/wimpLink] becomes "Name".
            String p = "\\[wimpLink (track|album|artist|playlist)Id=\"(\\d+)\"\\](.*?)\\[/wimpLink\\]";
            Pattern link = Pattern.compile(p, 34);
            // The matcher reads a copy, so its positions stay those of the original text, which the
            // offset below turns into positions in the shortened content.
            Matcher m = link.matcher(content.toString());
            int offStart = content.length();
            int color = this.highlightColor;

            // Replace each link markup with its plain text and highlight it
            while (m.find()) {
                String linkText = m.group(3);
                // Each replacement shortens content by the markup's extra length, and offset is
                // the total removed so far. Example: a first match spanning 10–40 with 4-character
                // text removes 26 characters, so a later match starting at 50 starts at 24 in
                // content.
                int offset = offStart - content.length();
                int linkStart = m.start() - offset;
                content.replace(linkStart, m.end() - offset, linkText);
                content.setSpan(new ForegroundColorSpan(color), linkStart, linkStart + linkText.length(), 32);
            }

            // The source line is appended after the link pass, so it is never scanned or
            // highlighted.
            if (this.bioSource != null && !this.bioSource.isEmpty()) {
                content.append("\n\n");
                content.append(this.getString(R.string.tidal_info_biography_source, new Object[]{this.bioSource}));
            }

            this.addDescriptionSpan(content);
        } else {
            this.addDescription(this.getString(R.string.tidal_info_no_artist_biography));
        }

    }

    private void cancelRequest() {
        if (this.request != null) {
            this.request.cancel();
            this.request = null;
        }

    }

    /**
     * Returns false to the base dialog. The biography rows are rebuilt in onResume from bioText
     * and bioSource instead.
     */
    @Override
    protected boolean shouldPersistItems() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.title = this.getString(R.string.tidal_info_biography);
        this.highlightColor = ContextCompat.getColor(this.getContext(), R.color.infoHighlightColor);
        Bundle args = this.getArguments();
        if (args != null) {
            this.artistContainer = (ArtistItem)args.getParcelable("ArgArtistContainer");
        }

        // A restored bioText lets onResume render at once. A null saved value means the biography
        // had not arrived yet, and a new request is made.
        if (savedInstanceState != null) {
            this.bioText = savedInstanceState.getString("BioText");
            this.bioSource = savedInstanceState.getString("BioSource");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // A biography that has not arrived is dropped here. bioText stays null, so onResume
        // requests it again.
        this.cancelRequest();
    }

    @Override
    public void onResume() {
        super.onResume();
        InfoDialog.InfoAdapter adapter = this.getAdapter();
        if (this.artistContainer != null && adapter != null) {
            // A count of 0 means the name row is missing. A count of at most 1 means only the name
            // row exists and the biography still has to be added. After that the count exceeds 1,
            // so later resumes add nothing.
            if (adapter.getItemCount() <= 0) {
                this.addItem(this.getString(R.string.tidal_info_name), this.artistContainer.getTitle(), true);
            }

            if (adapter.getItemCount() <= 1) {
                if (this.bioText != null) {
                    this.showBiography();
                } else {
                    this.loadBiography();
                }
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("BioText", this.bioText);
        outState.putString("BioSource", this.bioSource);
    }
}
