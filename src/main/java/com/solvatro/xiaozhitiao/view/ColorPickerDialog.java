/*
 * Shows a colour chooser in a dialog: a custom-drawn hue ring added into layoutColorPicker, plus a
 * row of grey swatches built in code. Both feed setColor, which stores the pick in mColor and
 * redraws the ring's centre disc in that colour. Nothing reaches the caller until OK, which passes
 * mColor to the listener if one was given. Cancel and OK both dismiss. setColor relies on mRing,
 * which is only set in onCreate.
 */
package com.solvatro.xiaozhitiao.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvatro.xiaozhitiao.R;

/**
 * Picks a pen colour: a ring of hues (touch it) and a row of greys (linear_color), the choice
 * shown in the ring's middle. OK hands it to the listener, both buttons close the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/** Colours the hue ring cannot give. */
	private static final int[] SWATCHES = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE };

	private final OnColorChangedListener mListener;
	/**
	 * Current pick. It starts as initialColor, so the centre disc shows that colour before any
	 * touch, and it is the value OK reports.
	 */
	private int mColor;
	private View mRing;

	public ColorPickerDialog(Context context, int theme, int initialColor, OnColorChangedListener listener) {
		super(context, theme);
		mListener = listener;
		mColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colorpickerdialog);
		mRing = new HueRing(getContext());
		// A 200 dp square, for example 400 px at density 2. HueRing derives all of its geometry
		// from this size.
		int size = dp(200);
		((ViewGroup) findViewById(R.id.layoutColorPicker)).addView(mRing,
				new FrameLayout.LayoutParams(size, size, Gravity.CENTER_HORIZONTAL));
		LinearLayout swatches = (LinearLayout) findViewById(R.id.linear_color);
		for (final int c : SWATCHES) {
			View swatch = new View(getContext());
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(c);
			// The 1 px grey border gives the white and light grey swatches a visible edge.
			bg.setStroke(1, Color.GRAY);
			swatch.setBackgroundDrawable(bg);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setColor(c);
				}
			});
			// Width 0 with weight 1 makes the five swatches share the row equally, each 32 dp tall
			// with 4 dp margins.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(32), 1);
			lp.setMargins(dp(4), dp(4), dp(4), dp(4));
			swatches.addView(swatch, lp);
		}
		findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.colorChanged(mColor);
				}
				dismiss();
			}
		});
	}

	private void setColor(int color) {
		mColor = color;
		// Only the centre disc shows the pick, so redrawing the ring is all a change needs.
		mRing.invalidate();
	}

	private int dp(int dp) {
		// Converts dp to px with the display density and truncates the result: 32 dp at density
		// 1.5 gives 48 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources()
				.getDisplayMetrics());
	}

	/** The hue ring: angle a (clockwise from 3 o'clock) is hue a at full saturation and value. */
	private class HueRing extends View {
		private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		HueRing(Context context) {
			super(context);
			mRingPaint.setStyle(Paint.Style.STROKE);
		}

		private float radius() {
			// Half the shorter side, so the ring still fits a view that is not square.
			return Math.min(getWidth(), getHeight()) / 2f;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			int[] hues = new int[7];
			for (int i = 0; i < hues.length; i++) {
				// Hues 0, 60, ..., 360. The last equals the first (red), so the sweep closes
				// without a seam at 3 o'clock.
				hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
			}
			mRingPaint.setShader(new SweepGradient(w / 2f, h / 2f, hues, null));
			// The ring is a third of the radius thick: at r = 200 px the stroke is about 66.7 px
			// and covers distances 133.3 to 200 from the centre.
			mRingPaint.setStrokeWidth(radius() / 3f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
			// A stroke is centred on its path, so radius r minus half the width puts the outer
			// edge exactly at r.
			canvas.drawCircle(cx, cy, r - mRingPaint.getStrokeWidth() / 2, mRingPaint);
			mCenterPaint.setColor(mColor);
			// The disc of radius r/3 leaves a gap inside the ring's inner edge at 2r/3.
			canvas.drawCircle(cx, cy, r / 3f, mCenterPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
			double dist = Math.hypot(dx, dy);
			float r = radius();
			// Only touches on the ring pick a hue.
			if (dist < r - mRingPaint.getStrokeWidth() || dist > r) {
				// Returning false for ACTION_DOWN off the ring means this view does not take the
				// gesture at all. Other actions report handled.
				return event.getAction() != MotionEvent.ACTION_DOWN;
			}
			// Screen y grows downwards, so atan2 runs clockwise like the sweep gradient. Adding
			// 360 and taking the remainder maps (-180, 180] onto [0, 360). Example: a touch
			// straight above the centre has dx 0 and dy negative, so atan2 gives -90° and the hue
			// is 270.
			float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
			setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
			return true;
		}
	}
}
