/*
 * Shows and hides a centred loading dialog that touching outside cannot dismiss, and shares one
 * static latest dialog across screens. createDialog builds the dialog and records it in the static
 * field. The instance methods go through target, which picks that recorded dialog or builds a
 * fresh one for this instance's activity, and reapplies any cancelable flag. startProgressDialog
 * remembers what it showed, so that stopProgressDialog dismisses that same dialog.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;

/**
 * The loading dialog. Screens keep one instance and call CustomProgressDialog.createDialog(ctx)
 * beside it; the instance's setMessage/startProgressDialog/stopProgressDialog then act on the
 * dialog made by the latest createDialog when that one belongs to the same activity (or when the
 * instance was made on a context without an activity, as SuggestionActivity does). Otherwise a
 * dialog is made for the instance's own activity first.
 */
public class CustomProgressDialog extends Dialog {

	/** The dialog made by the latest createDialog. */
	private static CustomProgressDialog customProgressDialog = null;

	/**
	 * The context given at construction; target and startProgressDialog unwrap it to its activity.
	 */
	private Context context;
	/** The dialog this instance last showed, so stop dismisses that one. */
	private CustomProgressDialog shown;
	/** What the caller asked for with setCancelable/setCencelAble; null = left as it is. */
	private Boolean cancelable;

	public CustomProgressDialog(Context context) {
		this(context, R.style.CustomProgressDialog);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.activity_custom_progress_mypage_indeter);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setCanceledOnTouchOutside(false);
		// Replaces the shared dialog; an older instance tied to a different activity builds its
		// own on its next call.
		customProgressDialog = dialog;
		return dialog;
	}

	/** The activity a context stands for, or null. */
	private static Activity activityOf(Context c) {
		// Unwraps ContextWrapper layers until an Activity turns up; a chain that ends without one,
		// such as an application context, yields null.
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) {
				return (Activity) c;
			}
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/** The dialog the instance methods act on. */
	private CustomProgressDialog target() {
		// A dialog from createDialog that is still the latest acts on itself.
		if (customProgressDialog == this) {
			return this;
		}
		Activity mine = activityOf(context);
		CustomProgressDialog d = customProgressDialog;
		// Builds a new dialog when none exists or the latest belongs to another activity; an
		// instance with no activity uses the latest whatever its owner.
		if (d == null || (mine != null && activityOf(d.context) != mine)) {
			d = createDialog(mine != null ? mine : context);
		}
		// Carries this instance's flag over to whichever dialog is acted on, which may be a
		// different object.
		if (cancelable != null) {
			d.setCancelable(cancelable);
		}
		return d;
	}

	public CustomProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) target().findViewById(R.id.tv_showprogress);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return this;
	}

	public void startProgressDialog() {
		CustomProgressDialog d = target();
		Activity owner = activityOf(d.context);
		// Nothing is shown for a finishing activity, and shown stays as it was.
		if (owner != null && owner.isFinishing()) {
			return;
		}
		if (!d.isShowing()) {
			d.show();
		}
		shown = d;
	}

	public void stopProgressDialog() {
		// With nothing recorded it falls back to this instance, which dismisses nothing if this
		// one was never shown.
		CustomProgressDialog d = shown != null ? shown : this;
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
		shown = null;
	}

	/** Whether back closes the loading dialog. */
	public void setCencelAble(boolean flag) {
		setCancelable(flag);
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		cancelable = flag;
		// Pushes the flag at once to the dialog target resolves to, which may build a new one;
		// this is skipped when this is the latest itself, since super already applied the flag.
		if (customProgressDialog != null && customProgressDialog != this) {
			target();
		}
	}
}
