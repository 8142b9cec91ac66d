/*
 * Adds up the full content height of a ListView, for example so that a list placed inside a scroll
 * view can be given a fixed height.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewHeight {

	/**
	 * Height the list needs to show all its rows: every row measured (the list may not be laid
	 * out yet) plus the dividers between them.
	 */
	public static int getHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		int count = adapter.getCount();
		int height = 0;
		for (int i = 0; i < count; i++) {
			// A null convertView makes the adapter build a fresh row, so nothing is reused between
			// measurements.
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		if (count > 1) {
			// Dividers sit only between rows. For example, three 100 px rows with a 2 px divider
			// give 304 px, and an empty adapter gives 0.
			height += listView.getDividerHeight() * (count - 1);
		}
		return height;
	}
}
