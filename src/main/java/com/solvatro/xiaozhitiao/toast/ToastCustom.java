package com.solvatro.xiaozhitiao.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A plain Toast shown for a given number of seconds. Used as
 * new ToastCustom().makeText(context, text, seconds, yOffset).show(); show() may be called from
 * any thread, the toast itself is always made and shown on the main looper.
 */
public class ToastCustom {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private Context context;
	private String text;
	private double seconds;
	private int yOffset;

	/**
	 * @param seconds how long the toast stays, in seconds (callers pass 1, 2 or 2.0)
	 * @param yOffset distance in px from the bottom edge; 0 keeps the system's place
	 */
	public ToastCustom makeText(Context context, String text, double seconds, int yOffset) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.text = text;
		this.seconds = seconds;
		this.yOffset = yOffset;
		return this;
	}

	public void show() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showNow();
		} else {
			MAIN.post(new Runnable() {
				@Override
				public void run() {
					showNow();
				}
			});
		}
	}

	private void showNow() {
		final long millis = (long) (seconds * 1000);
		// The system knows only two lengths: the long one is shown and cut short when shorter.
		final Toast toast = Toast.makeText(context, text,
				millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if (yOffset != 0) {
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
		}
		toast.show();
		if (millis > 0 && millis < 2000) {
			MAIN.postDelayed(new Runnable() {
				@Override
				public void run() {
					toast.cancel();
				}
			}, millis);
		}
	}
}
