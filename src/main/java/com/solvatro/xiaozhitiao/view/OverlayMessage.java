/*
 * Shows a short text in an unfocusable, untouchable overlay window that hides itself 900 ms after
 * the latest show call. Everything except the hide runnable is static. Each getInstance stores the
 * context and inflates a fresh text view through init. ShowMessage makes the view visible and
 * restarts the hide timer. destroy detaches the view and clears the static state, so the next
 * getInstance attaches a new view.
 */
package com.solvatro.xiaozhitiao.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;

public class OverlayMessage {
	private static WindowManager mWindowManager;
	private static TextView mDialogText;
	private static Handler mHandler;
	private static boolean mReady;
	/**
	 * Its identity is the token for removeCallbacks, so each show cancels the hide that is still
	 * pending.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	/**
	 * Created when the class loads; both getInstance overloads return this one object.
	 */
	private static OverlayMessage INSTANCE = new OverlayMessage();
	private static Context mcontext = null;

	private OverlayMessage() {
	};

	/**
	 * Places the overlay at the centre with no offset.
	 */
	public static OverlayMessage getInstance(Context context) {
		mcontext = context;
		init(0, 0, Gravity.CENTER);
		return OverlayMessage.INSTANCE;
	}

	public static OverlayMessage getInstance(Context context, int x, int y,
			int gravity) {
		mcontext = context;
		init(x, y, gravity);
		return OverlayMessage.INSTANCE;
	}

	/**
	 * mcontext must already be set, which both getInstance overloads do before calling this.
	 */
	public static void init(final int x, final int y, final int gravity) {
		mWindowManager = (WindowManager) mcontext
				.getSystemService(Context.WINDOW_SERVICE);
		mDialogText = (TextView) ((LayoutInflater) mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_overlay_message, null);
		mDialogText.setVisibility(View.INVISIBLE);

		// The view is added to the window only when mHandler is null: on the first call and after
		// destroy().
		if (mHandler == null) {
			// A Handler built without arguments binds to the calling thread's Looper, so init must
			// run on a thread that has one; addView is posted to that thread.
			mHandler = new Handler();

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mReady = true;
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_APPLICATION,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
									| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
							PixelFormat.TRANSLUCENT);
					if (mcontext != null) {
						lp.packageName = mcontext.getPackageName();
					}
					lp.x = x;
					lp.y = y;
					lp.gravity = gravity;
					if (mDialogText != null) {
						mWindowManager.addView(mDialogText, lp);
					}

				}
			});
		}
	}

	public void ShowMessage(String sMessage) {

		// Does nothing after destroy, because mDialogText and mHandler are null then.
		if (mDialogText != null && mHandler != null && mRemoveWindow != null) {
			mDialogText.setVisibility(View.VISIBLE);
			mDialogText.setText(sMessage);
			mHandler.removeCallbacks(mRemoveWindow);
			// Removing and then re-posting restarts the countdown, so rapid calls keep the text up
			// until 900 ms after the last one.
			mHandler.postDelayed(mRemoveWindow, 900);
			return;
		}

	}

	public void ShowMessage(String sMessage, int x, int y, int gravity) {

		if (mDialogText != null && mHandler != null && mRemoveWindow != null) {
			mDialogText.setVisibility(View.VISIBLE);
			mDialogText.setText(sMessage);
			// These are the params that WindowManager attached; while they are null the text
			// changes, but the position is not updated and no hide is scheduled.
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) mDialogText
					.getLayoutParams();
			if (p != null) {
				p.x = x;
				p.y = y;
				p.gravity = gravity;
				mWindowManager.updateViewLayout(mDialogText, p);

				mHandler.removeCallbacks(mRemoveWindow);
				mHandler.postDelayed(mRemoveWindow, 900);
			}
		}
	}

	/**
	 * Hides rather than removes the view, so it can be shown again without being re-added.
	 */
	private void removeWindow() {
		if (mDialogText != null) {
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	private final class RemoveWindow implements Runnable {
		@Override
		public void run() {
			removeWindow();
		}
	}

	/**
	 * Any exception from removeView is swallowed, e.g. when the view was never attached, and the
	 * static references are then cleared.
	 */
	public void destroy() {
		try {

			if (mWindowManager != null && mDialogText != null) {
				if (mDialogText != null) {
					mWindowManager.removeView(mDialogText);
				}
			}
		} catch (Exception e) {

		}
		mDialogText = null;
		mWindowManager = null;
		mReady = false;
		mHandler = null;
		mcontext = null;
	}
}
