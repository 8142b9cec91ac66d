/*
 * Shows a list of the eight labels in times inside a dialog through the inner MyAdepter. Rows are
 * display only: no click listener is set and nothing is sent back.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;

public class SetTimeDialog {

	private Context context;

	/**
	 * One adapter is built in the constructor and reused by every showDialog call.
	 */
	private MyAdepter adapter = null;
	
	/**
	 * Scratch reference that each getView call overwrites; it holds only the label view of the
	 * last row bound.
	 */
	private TextView time;

	private String[] times = { "1秒", "2秒", "3秒", "4秒", "5秒", "6秒", "7秒",
			"8秒" };

	private Item item;

	public SetTimeDialog(Context context) {
		this.context = context;
		adapter = new MyAdepter();
	}

	private Handler handler;

	public void showDialog() {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		// A new dialog and Item on each call, sharing the one adapter.
		item = new Item();
		View view = LayoutInflater.from(context).inflate(
				R.layout.settime_dialog, null);
		item.listView = (ListView) view.findViewById(R.id.fenshaolist);
		item.listView.setAdapter(adapter);
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	public class Item {
		
		ListView listView;

	}

	class MyAdepter extends BaseAdapter {

		@Override
		public int getCount() {
			return times.length;
		}

		public MyAdepter() {

		}

		@Override
		public Object getItem(int position) {
			return times[position];
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// New row views are inflated with the application context and no parent; recycled
				// ones are reused as passed in.
				convertView = View.inflate(context.getApplicationContext(),
						R.layout.settime_dialog_list, null);
			}
			// recycled views must get the text of their new position too
			time = (TextView) convertView
					.findViewById(R.id.set_time);
			time.setText(times[position]);
			return convertView;
		}
	}
}
