/*
 * Turns a collection of card models into adapter items for CardContainer and passes each view to
 * getCardView along with the model at that position. Item ids are the positions themselves.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solvatro.xiaozhitiao.entity.BaseCardModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the card adapters shown by CardContainer: item p is the p-th model of the list, and
 * CardContainer puts item 0 on top of the stack.
 */
public abstract class CardStackAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<BaseCardModel> mData;

	public CardStackAdapter(Context context, Collection<? extends BaseCardModel> items) {
		mContext = context;
		// The caller's list is kept as it is (SimpleCardStackAdapter binds from the same list).
		if (items instanceof List) {
			@SuppressWarnings("unchecked")
			List<BaseCardModel> list = (List<BaseCardModel>) items;
			mData = list;
		} else {
			mData = new ArrayList<BaseCardModel>(items);
		}
	}

	/**
	 * Fills the card for the model at position. convertView is null or a view this method
	 * returned before.
	 */
	public abstract View getCardView(int position, BaseCardModel model, View convertView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because the constructor only accepts collections of BaseCardModel or its
		// subtypes.
		return getCardView(position, (BaseCardModel) getItem(position), convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Context getContext() {
		return mContext;
	}
}
