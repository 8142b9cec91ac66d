/*
 * Feeds a fixed array of strings into a dialog's list, one title per row, with an optional radio
 * button that marks a single chosen row. The choice is held in the public pos field. In radio
 * mode, getView checks the button only on the row whose position equals pos, so setting pos and
 * refreshing the list moves the check.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;

public class ListViewDailogAdapter extends BaseAdapter {

    private String[] list;
    private LayoutInflater inflater;
    private Activity context;
    private boolean isShowRedio;

    /**
     * A negative value, like this default, matches no row, so no button is checked. The
     * constructor always overwrites this default with the caller's value.
     */
    public int pos = -1;

    public ListViewDailogAdapter(Activity context, String[] list, int pos,
                                 boolean isShowRedio) {
        this.context = context;
        this.list = list;
        this.pos = pos;
        this.isShowRedio = isShowRedio;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.length;
    }

    @Override
    public Object getItem(int position) {
        return list[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item;
        if (convertView == null) {
            item = new Item();
            convertView = inflater.inflate(R.layout.listviewdialog_item, null);
            item.listviewdialog_item_title = (TextView) convertView
                    .findViewById(R.id.listviewdialog_item_title);
            item.listviewdialog_item_radiobtn = (RadioButton) convertView
                    .findViewById(R.id.listviewdialog_item_radiobtn);

            convertView.setTag(item);
        } else {
            item = (Item) convertView.getTag();
        }

        if (isShowRedio) {
            item.listviewdialog_item_radiobtn.setVisibility(View.VISIBLE);
            // Both states are set explicitly because a recycled row keeps the checked state of the
            // row it showed before. Example: with pos 2, row 2 is checked and rows 0, 1 and 3 are
            // cleared.
            if (pos == position) {
                item.listviewdialog_item_radiobtn.setChecked(true);
            } else {
                item.listviewdialog_item_radiobtn.setChecked(false);
            }
        } else {
            // GONE takes the button out of the layout entirely, not just out of sight.
            item.listviewdialog_item_radiobtn.setVisibility(View.GONE);
        }

        item.listviewdialog_item_title.setText(list[position]);

        return convertView;
    }

    public class Item {
        TextView listviewdialog_item_title;
        RadioButton listviewdialog_item_radiobtn;
    }

}
