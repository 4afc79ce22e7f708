/*
 * Drives a view's layout width from a ValueAnimator. On each frame the animated integer becomes
 * the width in pixels, and the params are reapplied so the view lays out again.
 */
package com.pribenix.akconnect.resize;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class WidthAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

	private final View view;

	public WidthAnimatorListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		if (view != null) {
			// Expects Integer animated values, as produced by ValueAnimator.ofInt.
			final int margin = ((Integer) animation.getAnimatedValue()).intValue();

			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.width = margin;
			view.setLayoutParams(layoutParams);
		}
	}
}
