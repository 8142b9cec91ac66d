/*
 * Shows a dialog for picking a font color option and a thickness, with a sample view whose height
 * follows the slider. The slider callback posts to the change handler, which stores the new value
 * in cuxi and resizes the sample, while the radio group writes pos. Only the confirm button
 * reports to the caller's handler, with both values in a Bundle. Cancel just closes, yet pos and
 * cuxi keep the edited values for the next showDialog on the same instance.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.uitl.DataUtil;

/**
 * 
 * 字体设置用的dialog
 * 
 */
public class NoteTextDialog {

	private Context context;

	private Handler handler;

	private Item item;

	private String title;

	/**
	 * Index of the checked radio button; it is also the value reported under color.
	 */
	private int pos = 0;

	/**
	 * Thickness, used directly as the sample view's height; slider progress is this value minus 5.
	 */
	private int cuxi = 15;

	/**
	 * 
	 * @param context
	 * @param handler
	 * @param title
	 *            标题
	 * @param pos
	 *            字体颜色选项
	 * @param cuxi
	 *            字体粗细
	 */
	public NoteTextDialog(Context context, Handler handler, String title,
			int pos, int cuxi) {
		this.handler = handler;
		this.title = title;
		this.context = context;
		this.pos = pos;
		this.cuxi = cuxi;
		// Out-of-range input is replaced: pos 5 becomes 0, cuxi 3 or 25 becomes 10, so
		// getChildAt(pos) later gets an index from 0 to 2.
		if (this.pos > 2 || this.pos < 0)
			this.pos = 0;
		if (this.cuxi < 5 || this.cuxi > 20)
			this.cuxi = 10;
	}

	public void showDialog() {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(
				R.layout.note_text_dialog, null);
		item.notetextdialog_title = (TextView) view
				.findViewById(R.id.notetextdialog_title);
		item.notetextdialog_quxiao = (TextView) view
				.findViewById(R.id.notetextdialog_quxiao);
		item.notetextdialog_queding = (TextView) view
				.findViewById(R.id.notetextdialog_queding);
		item.note_text_dialog_color = (RadioGroup) view
				.findViewById(R.id.note_text_dialog_color);
		item.notetextdialog_progress = (SeekBar) view
				.findViewById(R.id.notetextdialog_progress);
		item.rl = (RelativeLayout) view.findViewById(R.id.rl);
		item.shili = (TextView) view.findViewById(R.id.shili);
		// The sample's color stays on the first entry whatever pos is; only its height changes.
		item.shili.setBackgroundColor(DataUtil.NOTE_COLOR_VALUES[0]);
		LayoutParams pp = (LayoutParams) item.shili.getLayoutParams();
		// LayoutParams height is in pixels, so cuxi 12 gives a 12-pixel-high sample.
		pp.height = cuxi;
		item.shili.setLayoutParams(pp);
		item.rl.invalidate();
		item.notetextdialog_title.setText(title);
		// Progress is offset by 5: cuxi 12 sets progress 7, and onProgressChanged adds the 5 back.
		// This and the radio check below run before the listeners are attached, so they trigger no
		// callbacks.
		item.notetextdialog_progress.setProgress(cuxi - 5);
		((RadioButton) item.note_text_dialog_color.getChildAt(pos))
				.setChecked(true);
		item.notetextdialog_progress
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						Message msg = new Message();
						// Sends the thickness, not the raw progress, through what; progress 0
						// gives 5.
						msg.what = progress + 5;
						change.sendMessage(msg);
					}
				});
		item.note_text_dialog_color
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Maps the three radio ids to pos 0, 1 and 2; any other id leaves pos
						// unchanged.
						switch (checkedId) {
						case R.id.notetextdialog_heise:
							pos = 0;
							break;
						case R.id.notetextdialog_hongse:
							pos = 1;
							break;
						case R.id.notetextdialog_lanse:
							pos = 2;
							break;
						}
					}
				});
		item.notetextdialog_quxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		item.notetextdialog_queding.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller reads color and cuxi from the Bundle; what = FONT_SET tells it which
				// message this is.
				Bundle bd = new Bundle();
				bd.putInt("color", pos);
				bd.putInt("cuxi", cuxi);
				Message msg = new Message();
				msg.setData(bd);
				msg.what = DataUtil.FONT_SET;
				handler.sendMessage(msg);
				alert.dismiss();
			}
		});
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	/**
	 * Bound to the Looper of the thread that creates the dialog. It uses item from showDialog,
	 * which is always set by then, since only that dialog's slider posts here.
	 */
	Handler change = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int progress = msg.what;
			cuxi = progress;
			LayoutParams pp = (LayoutParams) item.shili.getLayoutParams();
			pp.height = progress;
			item.shili.setLayoutParams(pp);
			item.rl.invalidate();
		};
	};

	public class Item {
		TextView notetextdialog_title;

		TextView notetextdialog_quxiao;

		TextView notetextdialog_queding;

		SeekBar notetextdialog_progress;

		RadioGroup note_text_dialog_color;

		TextView shili;

		RelativeLayout rl;

	}

}
