/*
 * Shows a list of titles, each in a TextView that may carry an icon on its left from a parallel
 * array of drawable resource ids. Row views are reused through the Item holder stored in each
 * view's tag.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;

public class PaperChangeAdapter extends BaseAdapter {

    private Context context;
    private String[] titles;
    /**
     * Resource ids indexed like titles; null means no icons, and when set it needs at least as
     * many entries as titles.
     */
    private int[] drawable;
    private LayoutInflater inflater;

    public PaperChangeAdapter(String[] titles,int[] drawable,Context context){
        this.context = context;
        this.titles = titles;
        this.drawable = drawable;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = null;
        if(convertView == null){
            item = new Item();
            // Inflated with a null parent, so layout parameters on the item's root are not
            // applied.
            convertView = inflater.inflate(R.layout.note_change_item, null);
            item.note_change_item_title = (TextView) convertView.findViewById(R.id.note_change_item_title);
            convertView.setTag(item);
        }else{
            item = (Item) convertView.getTag();
        }
        item.note_change_item_title.setText(titles[position]);
        if(drawable != null){
            Drawable db = context.getResources().getDrawable(drawable[position]);
            // setCompoundDrawables needs explicit bounds; the drawable's minimum size is used,
            // e.g. a 48x48 icon gets bounds 0,0,48,48.
            db.setBounds(0, 0, db.getMinimumWidth(), db.getMinimumHeight());
            item.note_change_item_title.setCompoundDrawables(db, null, null, null);
        }
        return convertView;
    }
    public class Item{
        TextView note_change_item_title;
    }
}
