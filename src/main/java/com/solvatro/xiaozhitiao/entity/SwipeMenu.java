/*
 * Collects one row's swipe buttons in insertion order.
 */
package com.solvatro.xiaozhitiao.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons one row of a SwipeMenuListView shows when swiped left, in the order they were
 * added (that order is the index passed to onMenuItemClick).
 */
public class SwipeMenu {

	/**
	 * getMenuItems returns this list itself, so callers see and can change the live list.
	 */
	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
