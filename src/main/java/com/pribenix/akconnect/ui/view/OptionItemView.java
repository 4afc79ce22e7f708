/*
 * Builds one row for each OptionItem inside a single LinearLayout child, and rebuilds all rows
 * whenever setOptionItems is called. On tablets the rows run horizontally with a thin divider
 * after each one; on phones they run vertically with no dividers. Each row is tagged with its
 * index in the list, and onClick looks that index up again in the current list and passes it to
 * the listener.
 */
package com.pribenix.akconnect.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.util.DisplayUtils;

import java.util.List;

public class OptionItemView extends FrameLayout implements View.OnClickListener {
    private LinearLayout container = null;
    private List<OptionItem> options = null;
    private OptionItemListener listener = null;

    public OptionItemView(Context context) {
        this(context, null);
    }

    public OptionItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OptionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        container = new LinearLayout(context);
        container.setLayoutParams(params);

        addView(container);
    }

    /**
     * Clears all rows first, so a null or empty list leaves the container empty.
     */
    private void rebuildItems() {
        final Context context = getContext();
        if (context != null) {
            container.removeAllViews();

            if (options != null && options.isEmpty() == false) {
                final Resources res = context.getResources();

                int itemLayout = 0;
                int dividerWidth = 0;
                int dividerHeight = 0;

                if (DisplayUtils.isTablet(context)) {
                    // If the device is a tablet, use horizontal list
                    container.setOrientation(LinearLayout.HORIZONTAL);
                    dividerWidth = res.getDimensionPixelSize(R.dimen.list_item_divider_height);
                    dividerHeight = res.getDimensionPixelSize(R.dimen.option_dialog_item_divider_height);
                    itemLayout = R.layout.option_list_horizontal_item;
                }
                else {
                    // If the device is a phone, show vertical list
                    container.setOrientation(LinearLayout.VERTICAL);
                    itemLayout = R.layout.option_list_vertical_item;
                }

                LayoutInflater inflater = LayoutInflater.from(context);
                // Null entries are skipped, but the tag still uses i, so tags follow list
                // positions, e.g. [A, null, B] gives tags 0 and 2. index counts every child
                // including dividers, so with dividers the items sit at 0, 2, 4.
                final int size = options.size();
                int index = 0;
                for (int i = 0; i < size; i++) {
                    OptionItem option = options.get(i);
                    if (option == null) {
                        continue;
                    }

                    View item = inflater.inflate(itemLayout, container, false);

                    bindItem(item, option, i);
                    container.addView(item, index++);

                    // Only the tablet branch gives these non-zero values, so phones never get
                    // dividers; on tablets a divider also follows the last item.
                    if (dividerWidth > 0 && dividerHeight > 0) {
                        View divider = new View(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dividerWidth, dividerHeight);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        divider.setLayoutParams(params);
                        divider.setBackgroundResource(R.color.listDivider);
                        container.addView(divider, index++);
                    }
                }
            }
        }
    }

    /**
     * The position set as the tag is what onClick reads back to find the item.
     */
    private void bindItem(@NonNull View view, @NonNull OptionItem item, int position) {
        ImageView icon = (ImageView)view.findViewById(R.id.option_item_icon_view);
        if (icon != null) {
            icon.setImageResource(item.getIconRes());
        }

        TextView title = (TextView)view.findViewById(R.id.option_item_title_view);
        if (title != null) {
            title.setText(item.getTitle());
        }

        view.setTag(position);
        view.setOnClickListener(this);
        view.setActivated(item.isActivated());
    }

    @Override
    public void onClick(View v) {
        if (options != null && listener != null) {
            // The bounds check keeps a stale tag from indexing past the end if the list has shrunk
            // since the rows were built.
            int position = (Integer)v.getTag();
            if (position >= 0 && position < options.size()) {
                listener.onItemClick(position, v, options.get(position));
            }
        }
    }

    public void setListener(OptionItemListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept by reference and the rows are built immediately; later changes to the list
     * are not drawn until this is called again.
     */
    public void setOptionItems(List<OptionItem> items) {
        this.options = items;
        rebuildItems();
    }

    public interface OptionItemListener {
        void onItemClick(int position, View view, OptionItem item);
    }

    /**
     * The view itself never reads id; it travels with the item to the listener. activated is
     * applied to the row's activated state.
     */
    public static class OptionItem {
        private int id = 0;
        private int iconRes = 0;
        private String title = null;
        private boolean activated = false;

        public OptionItem(int id, int iconRes, String title, boolean activated) {
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
            this.activated = activated;
        }

        public int getId() {
            return id;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTitle() {
            return title;
        }

        public boolean isActivated() {
            return activated;
        }
    }
}
