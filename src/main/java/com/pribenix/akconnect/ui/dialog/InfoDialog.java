/*
 * Shows a full-screen, frameless list of typed rows: title-and-summary items, section headers and
 * descriptions. Subclasses fill it through the protected add methods. Each one wraps its text in
 * an InfoItem tagged 0, 1 or 2 and appends it to the adapter. The adapter uses that tag both as
 * the view type, which picks the row layout, and as the switch when binding. The adapter exists
 * only from onViewCreated onward, so earlier add calls are silently dropped. Adding rows does not
 * notify the RecyclerView; refresh does that. On save, the item list goes into the Bundle as
 * Parcelables and is handed back to a new adapter when the view is recreated.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.ui.fragment.ClickableAdapter;

import java.util.ArrayList;

/**
 * A custom dialog that shows information about items.
 *
 */
public class InfoDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * One holder class serves all three row layouts. findViewById returns null for an id the
     * inflated layout lacks, so every setter checks its view first.
     */
    private class InfoViewHolder extends ClickableAdapter.ClickableViewHolder {

        private TextView titleView = null;
        private TextView summaryView = null;
        private TextView headerView = null;
        private TextView descView = null;
        private View divider = null;

        InfoViewHolder(final View itemView, final ClickableAdapter.ItemClickListener listener) {
            super(itemView, listener);
            titleView = itemView.findViewById(R.id.title_view);
            summaryView = itemView.findViewById(R.id.summary_view);
            headerView = itemView.findViewById(R.id.header_view);
            descView = itemView.findViewById(R.id.desc_view);
            divider = itemView.findViewById(R.id.divider);
        }

        /**
         * Blanks every text view for a row of unknown type. The divider is not touched here;
         * bindItem sets it afterwards for every row.
         */
        void clearViews() {
            setTitle(null);
            setSummary(null);
            setHeader(null);
            setDesc((CharSequence) null);
        }

        /**
         * A Spannable is set with BufferType.SPANNABLE so the TextView keeps a spannable buffer.
         * Plain text and null go through the default setText.
         */
        void setDesc(final CharSequence seq) {
            if (descView != null) {
                if (seq instanceof Spannable)
                    descView.setText(seq, TextView.BufferType.SPANNABLE);
                else
                    descView.setText(seq);
            }
        }

        void setTitle(final String title) {
            if (titleView != null)
                titleView.setText(title);
        }

        /**
         * INVISIBLE rather than GONE keeps the divider's space, so a row has the same height
         * whether or not its divider shows.
         */
        void setDividerVisible(final boolean show) {
            if (divider != null)
                divider.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        void setSummary(final String summary) {
            if (summaryView != null)
                summaryView.setText(summary);
        }

        void setHeader(final String header) {
            if (headerView != null)
                headerView.setText(header);
        }

    }

    /**
     * Row record. Type 0 uses texts[0] as title and texts[1] as summary, type 1 uses texts[0] as
     * header, and type 2 uses the sequence or else texts[0].
     */
    private static class InfoItem implements Parcelable {

        private int type = 0;
        private String[] texts = null;
        private CharSequence sequence = null;
        private boolean showDivider = false;

        /**
         * Because the parameter is varargs, new InfoItem(2) gets an empty array rather than null.
         */
        InfoItem(final int type, final String... texts) {
            this.type = type;
            this.texts = texts;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them (int, string array, byte).
         * Changing one side without the other corrupts restored items.
         */
        private InfoItem(final Parcel src) {
            type = src.readInt();
            texts = src.createStringArray();
            showDivider = src.readByte() != 0;
        }

        int getType() {
            return type;
        }

        InfoItem setSequence(final CharSequence sequence) {
            this.sequence = sequence;
            return this;
        }

        InfoItem setDivider(final boolean show) {
            showDivider = show;
            return this;
        }

        String[] getTexts() {
            return texts;
        }

        CharSequence getSequence() {
            return sequence;
        }

        boolean hasDivider() {
            return showDivider;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Only the type, the texts and the divider flag are written. The CharSequence in sequence
         * is not part of the parcel.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeStringArray(texts);
            dest.writeByte((byte) (showDivider ? 1 : 0));
        }

        /**
         * Required by Parcelable so getParcelableArrayList can rebuild InfoItems from the saved
         * Bundle.
         */
        public static final Parcelable.Creator<InfoItem> CREATOR = new Parcelable.Creator<InfoItem>() {
            public InfoItem createFromParcel(final Parcel src) {
                return new InfoItem(src);
            }

            public InfoItem[] newArray(final int size) {
                return new InfoItem[size];
            }
        };

    }

    /**
     * The item's type doubles as the view type, so the holder built for a position always matches
     * the fields bindItem sets.
     */
    class InfoAdapter extends ClickableAdapter {

        private final ArrayList<InfoItem> items;

        InfoAdapter(ArrayList<InfoItem> items) {
            // With nothing restored, a null list becomes a fresh empty list. A non-null list is
            // used directly as the adapter's backing list.
            this.items = (items != null ? items : new ArrayList<>());
        }

        /**
         * Returns the live backing list, which onSaveInstanceState writes out as is.
         */
        ArrayList<InfoItem> getItems() {
            return items;
        }

        void addItem(@NonNull final InfoItem item) {
            items.add(item);
        }

        /**
         * viewType 0, 1 and 2 pick the list, header and description layouts. Any other value
         * returns a null holder. Holders get no click listener, so rows do not react to taps.
         */
        public InfoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View itemView = null;
            if (viewType == 0)
                itemView = inflater.inflate(R.layout.info_list_item, parent, false);
            else if (viewType == 1)
                itemView = inflater.inflate(R.layout.info_header_item, parent, false);
            else if (viewType == 2)
                itemView = inflater.inflate(R.layout.info_desc_item, parent, false);
            if (itemView != null)
                return new InfoViewHolder(itemView, null);
            return null;
        }

        /**
         * Missing array entries bind as null text. For example, addItem("Name", "Value") gives
         * texts {"Name", "Value"}, so the title is "Name" and the summary is "Value". An item with
         * one text leaves the summary blank.
         */
        public void bindItem(InfoViewHolder viewHolder, int position) {
            if (position < 0 || position >= items.size())
                return;
            InfoItem item = items.get(position);
            if (item == null)
                return;
            int type = item.getType();
            String[] texts = item.getTexts();
            if (type == 0) {
                String title = (texts != null && texts.length > 0 ? texts[0] : null);
                String summary = (texts != null && texts.length > 1 ? texts[1] : null);
                viewHolder.setTitle(title);
                viewHolder.setSummary(summary);
            } else if (type == 1) {
                String header = (texts != null && texts.length > 0 ? texts[0] : null);
                viewHolder.setHeader(header);
            } else if (type == 2) {
                // A span sequence wins over plain text. An item from addDescriptionSpan has an
                // empty texts array, so without its sequence it binds null.
                CharSequence desc = item.getSequence();
                if (desc != null)
                    viewHolder.setDesc(desc);
                else
                    viewHolder.setDesc(texts != null && texts.length > 0 ? texts[0] : null);
            } else {
                viewHolder.clearViews(); // should never happen
            }
            // Applied after the text for every type, including the cleared fallback.
            viewHolder.setDividerVisible(item.hasDivider());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions and null entries report type 0, so they get the list layout.
            if (position < 0 || position >= items.size())
                return 0;
            InfoItem item = items.get(position);
            if (item == null)
                return 0;
            return item.getType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((InfoViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

    }

    /**
     * Bundle key under which the item list is saved and looked up.
     */
    public final String itemsKey = "InfoItems";

    /**
     * Read once in onViewCreated, so it has to be set before the view is created to appear.
     */
    protected String title = null;
    protected InfoAdapter adapter = null;

    protected void addHeader(final String header) {
        if (adapter != null)
            adapter.addItem(new InfoItem(1, header));
    }

    protected void addItem(final String text, final String accent) {
        addItem(text, accent, false);
    }

    /**
     * The accent string becomes texts[1], which bindItem shows as the summary.
     */
    protected void addItem(final String text, final String accent, final boolean divider) {
        if (adapter != null)
            adapter.addItem(new InfoItem(0, text, accent).setDivider(divider));
    }

    protected void addDescription(final String desc) {
        if (adapter != null)
            adapter.addItem(new InfoItem(2, desc));
    }

    /**
     * Creates a type-2 item with no texts and carries the CharSequence with its spans in sequence.
     */
    protected void addDescriptionSpan(final CharSequence desc) {
        if (adapter != null)
            adapter.addItem(new InfoItem(2).setSequence(desc));
    }

    /**
     * Returning false keeps the items out of the saved state, so a recreated dialog starts with an
     * empty list.
     */
    protected boolean shouldPersistItems() {
        return true;
    }

    protected InfoAdapter getAdapter() {
        return adapter;
    }

    /**
     * The add methods only append to the list, so this full rebind is what makes newly added rows
     * appear.
     */
    protected void refresh() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info_back_button:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the frameless full-screen style is in place before the dialog window
        // is built.
        setStyle(STYLE_NO_FRAME, R.style.DialogNoFrameStyle_FullScreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_dialog, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also skipped when the view was never created, since the adapter is then still null.
        if (adapter != null && shouldPersistItems())
            outState.putParcelableArrayList(itemsKey, adapter.getItems());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.info_title_view);
        if (titleView != null)
            titleView.setText(title);
        ImageButton backButton = view.findViewById(R.id.info_back_button);
        if (backButton != null)
            backButton.setOnClickListener(this);
        // restore items if available
        ArrayList<InfoItem> items = (savedInstanceState != null ? savedInstanceState.getParcelableArrayList(itemsKey) : null);
        // The adapter is created only here, so add calls only take effect once this has run.
        adapter = new InfoAdapter(items);
        RecyclerView recyclerView = view.findViewById(R.id.info_recycler_view);
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
            // Not fixed, since rows can be appended after the list is first shown.
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

}
