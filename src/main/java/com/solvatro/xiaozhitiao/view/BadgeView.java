/*
 * A TextView styled as a count badge, hidden until given a positive count. Its FrameLayout params
 * place it top-right by default; the gravity and margin setters edit those same params.
 * setTargetView then places the badge in a FrameLayout together with the target, so that it draws
 * over the target.
 */
package com.solvatro.xiaozhitiao.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red count badge laid over another view. setTargetView puts the badge in a FrameLayout with the
 * target (the target's parent if it is one, else a new FrameLayout that takes the target's place).
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// addView(this) keeps these params, which is what allows the setters to cast them to
		// FrameLayout.LayoutParams.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		setPadding(dp(5), dp(1), dp(5), dp(1));
		setMinWidth(dp(18));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.parseColor("#E84E40"));
		// The radius is half the 18 dp minimum width, so a narrow badge has round ends.
		bg.setCornerRadius(dp(9));
		setBackgroundDrawable(bg);
		setVisibility(View.GONE);
	}

	private int dp(int dp) {
		// dp(5) on a 2.0 density screen gives 10 px, truncated to an int.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/** Shows the count; 0 or less hides the badge. */
	public void setBadgeCount(int count) {
		if (count <= 0) {
			setVisibility(View.GONE);
		} else {
			setText(String.valueOf(count));
			setVisibility(View.VISIBLE);
		}
	}

	/** Where the badge sits over the target, e.g. Gravity.RIGHT | Gravity.CENTER_VERTICAL. */
	public void setBadgeGravity(int gravity) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.gravity = gravity;
		setLayoutParams(params);
	}

	/** Margins in dp. */
	public void setBadgeMargin(int left, int top, int right, int bottom) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
		setLayoutParams(params);
	}

	public void setTargetView(View target) {
		ViewParent old = getParent();
		// When the target is already wrapped, its parent is the box holding this badge, so calling
		// again with the same target does nothing.
		if (old != null && old == target.getParent()) {
			return; // already over this target
		}
		if (old instanceof ViewGroup) {
			((ViewGroup) old).removeView(this);
		}
		ViewParent parent = target.getParent();
		// Added last, so it draws above the target.
		if (parent instanceof FrameLayout) {
			((FrameLayout) parent).addView(this);
		} else if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			// The index and params are taken before removing the target, so the box can take its
			// exact place in the layout.
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			group.removeView(target);
			FrameLayout box = new FrameLayout(getContext());
			box.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			box.addView(this);
			// A target with no parent leaves the badge detached.
			group.addView(box, index, lp);
		}
	}
}
