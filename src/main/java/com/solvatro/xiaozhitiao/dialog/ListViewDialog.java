/*
 * Shows a titled single-choice list built from list through ListViewDailogAdapter, starting with
 * the row at position marked. A tap records the row index, updates the adapter, posts a Message
 * whose what is that index to the caller's handler and closes the dialog, so the caller maps what
 * back into its own array. Closing by touching outside the dialog sends nothing.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.adapter.ListViewDailogAdapter;

/**
 * 显示列表选项的dialog
 */
public class ListViewDialog {

	private Activity context;

	private String[] list;

	private ListViewDailogAdapter adapter;

	private Handler handler;

	private String title;

	private Item item;

	/**
	 * Index of the chosen row; the -1 default is always replaced by position in the constructor,
	 * and a tap then sets it to the tapped index.
	 */
	private int choosepos = -1;

	private int position;

	private boolean isShowRedio = true;

	/**
	 * @param context
	 * @param title
	 *            标题
	 * @param list
	 *            選項數據
	 * @param position
	 *            列表索引
	 * @param handler
	 */
	public ListViewDialog(Activity context, String title, String[] list,
			int position, Handler handler, boolean isShowRedio) {
		this.context = context;
		this.list = list;
		this.position = position;
		this.handler = handler;
		this.title = title;
		this.isShowRedio = isShowRedio;
		choosepos = position;
	}

	@SuppressLint("NewApi")
	public void showDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(true);
		View view = LayoutInflater.from(context).inflate(
				R.layout.listviewdialog, null);
		item = new Item();
		item.listviewdialog_lv = (ListView) view
				.findViewById(R.id.listviewdialog_lv);
		item.listviewdialog_title = (TextView) view
				.findViewById(R.id.listviewdialog_title);
		item.listviewdialog_title.setText(title);
		// The adapter gets the starting row and whether to show radio buttons.
		adapter = new ListViewDailogAdapter(context, list, position,
				isShowRedio);

		item.listviewdialog_lv.setAdapter(adapter);
		item.listviewdialog_lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		item.listviewdialog_lv.getViewTreeObserver();
		item.listviewdialog_lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position parameter here is the tapped row and shadows the field: tapping the
				// third row gives 2 here and what = 2 below.
				choosepos = position;
				// The adapter's pos is set before notifyDataSetChanged so the redraw marks the new
				// row.
				adapter.pos = position;
				adapter.notifyDataSetChanged();
				Message msg = new Message();
				msg.what = choosepos;
				// handler is used without a null check, so the caller must supply one.
				handler.sendMessage(msg);
				dialog.cancel();
			};
		});

		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	public class Item {
		TextView listviewdialog_title;
		ListView listviewdialog_lv;
	}
}
