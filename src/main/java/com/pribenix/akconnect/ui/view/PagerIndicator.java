/*
 * Row of dot views that mirrors a ViewPager's pages. setViewPager builds one dot per adapter page
 * and subscribes to page changes, and onPageSelected then marks only the dot at the selected
 * index. Dots are built only in setViewPager, so a later change in page count shows only after it
 * is called again.
 */
package com.pribenix.akconnect.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pribenix.akconnect.R;

import java.util.ArrayList;
import java.util.List;

public class PagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager = null;
	private List<View> indicators = new ArrayList<>();
	
	public PagerIndicator(Context context) {
		this(context, null);
	}

	public PagerIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Replaces every child; each dot's look comes from its background drawable's selected state.
	 */
	private void addIndicators(int count, int selectedPosition) {
		removeAllViews();
		indicators.clear();
		
		ImageView imageView = null;

		for (int i = 0; i < count; i++) {
			imageView = new ImageView(getContext());

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(params);
			imageView.setBackgroundResource(R.drawable.pager_indicator_bg);
			imageView.setSelected(i == selectedPosition);

			addView(imageView);
			indicators.add(imageView);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		int loop = 0;
		for (View view : indicators) {
			view.setSelected(loop++ == position);
		}
	}

	/**
	 * Unsubscribes from the previous pager first; passing null only detaches and leaves the
	 * existing dots, as does a pager without an adapter.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(this);
		}
		
		this.viewPager = viewPager;
		if (this.viewPager != null) {
			this.viewPager.addOnPageChangeListener(this);
			
			PagerAdapter adapter = viewPager.getAdapter();
			if (adapter != null) {
				int count = adapter.getCount();
				
				int current = viewPager.getCurrentItem();
				if (current < 0) {
					current = 0;
				}
				// A negative index becomes 0 and a larger one is capped at count.
				current = Math.min(current, count);
				
				addIndicators(count, current);
			}
		}
	}
}
