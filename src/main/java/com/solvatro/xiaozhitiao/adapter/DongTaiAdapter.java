/*
 * Fills list rows from MyPaper records, each holding a head image URL plus name, time, address,
 * content and two counters kept as strings. getView inflates mywrite_list_item only for new rows
 * and caches the child views in a ViewHolder set as the tag. On every bind it copies the record's
 * fields into those views. The head image comes from ImageCacheUtil when a URL exists; otherwise
 * the launcher icon is used.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.uitl.ImageCacheUtil;

import java.util.List;

public class DongTaiAdapter extends BaseAdapter {

    private List<MyPaper> myPaper;

    private Context context;

    public DongTaiAdapter(List<MyPaper> myPaper, Context context) {
        this.myPaper = myPaper;
        this.context = context;
    }

    @Override
    public int getCount() {
        return myPaper.size();
    }


    @Override
    public Object getItem(int position) {
        return myPaper.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.mywrite_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.headImage = (ImageView) view.findViewById(R.id.headImage);
            holder.nameText = (TextView) view.findViewById(R.id.username);
            holder.timeText = (TextView) view.findViewById(R.id.fabutime);
            holder.addressText = (TextView) view.findViewById(R.id.address);
            holder.contentText = (TextView) view.findViewById(R.id.content);
            holder.anweiText = (TextView) view.findViewById(R.id.anweinumber);
            holder.commentText = (TextView) view.findViewById(R.id.commentnumber);
            view.setTag(holder);
        } else {
            view = convertView;
        }
        // Read back from the tag in both branches, since a freshly inflated row has just had its
        // holder attached.
        ViewHolder holder = (ViewHolder) view.getTag();
        MyPaper myPaper = (MyPaper) getItem(position);
        holder.nameText.setText(myPaper.name);
        holder.timeText.setText(myPaper.time);
        holder.addressText.setText(myPaper.address);
        holder.contentText.setText(myPaper.content);
        // anweiNum and commentNum are Strings, so setText shows them as text; an int passed here
        // would be taken as a string resource id instead.
        holder.anweiText.setText(myPaper.anweiNum);
        holder.commentText.setText(myPaper.commentNum);
        // A null URL falls back to a fixed drawable. A non-null URL is wrapped in a BitmapDrawable
        // from whatever ImageCacheUtil.getHeadBitmap returns, fetched inside getView itself.
        if(myPaper.headImageUrl==null){
            holder.headImage.setBackgroundResource(R.drawable.ic_launcher);
        } else {
            holder.headImage.setBackgroundDrawable(new BitmapDrawable(ImageCacheUtil.getHeadBitmap(context, myPaper.headImageUrl, null)));
        }
        return view;
    }

    class ViewHolder {
        ImageView headImage;
        TextView nameText;
        TextView timeText;
        TextView addressText;
        TextView contentText;
        TextView anweiText;
        TextView commentText;
    }

    /**
     * Plain field holder; getView reads these fields directly, and a null name, time or counter
     * simply shows as empty text.
     */
    class MyPaper {
        String headImageUrl;
        String name;
        String time;
        String address;
        String content;
        String anweiNum;
        String commentNum;

    }
}
