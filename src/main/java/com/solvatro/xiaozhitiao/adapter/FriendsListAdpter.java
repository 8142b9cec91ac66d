/*
 * Shows one row per Users entry in the private-message friend list: a Picasso-loaded avatar, the
 * nickname, the last message after FaceConversionUtil conversion, and a formatted time. An unread
 * badge is drawn on a row when the map passed in holds that user's id, using the map value as the
 * count. Rows whose id is absent hide any badge left over from recycling. Both the list and the
 * map are public and read on every bind, so callers change them and refresh the view to update the
 * rows.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.activity.PushApplication;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.uitl.FaceConversionUtil;
import com.solvatro.xiaozhitiao.uitl.TimeUitl;
import com.solvatro.xiaozhitiao.view.BadgeView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

/**
 * 好友列表消息adapter
 *
 */
public class FriendsListAdpter extends BaseAdapter {

    private Activity context;
    public List<Users> mDatas;
    private LayoutInflater mInflater;
    /**
     * Keyed by user id. A present key means the row shows a badge with the mapped count, and an
     * absent key hides the badge.
     */
    public Map<String, Integer> mUserMessages;
    private PushApplication mApplication;

    public FriendsListAdpter(List<Users> mDatas, Activity context, Map<String, Integer> mUserMessages) {
        this.mDatas = mDatas;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // The cast requires the Activity's Application to be a PushApplication; any other
        // Application class makes this constructor throw ClassCastException.
        mApplication = (PushApplication) this.context.getApplication();
        this.mUserMessages = mUserMessages;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Users user = mDatas.get(position);
        String userId = user.getUserId();
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.sixin_info_item, parent, false);
            holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.header_icon);
            holder.mNickname = (TextView) convertView.findViewById(R.id.id_nickname);
            holder.mMessage = (TextView) convertView.findViewById(R.id.id_message);
            holder.mWapper = (RelativeLayout) convertView.findViewById(R.id.id_item_ly);
            holder.time = (TextView) convertView.findViewById(R.id.friendlisttime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (mUserMessages.containsKey(userId)) {
            // The BadgeView is created lazily, once per holder, and kept with it, so a recycled
            // row reuses the same badge instead of stacking new ones on the wrapper.
            if (holder.mBadgeView == null)
                holder.mBadgeView = new BadgeView(mApplication);
            holder.mBadgeView.setTargetView(holder.mWapper);
            // 右侧垂直居中
            holder.mBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            holder.mBadgeView.setBadgeMargin(0, 0, 8, 0);
            //设置角标数量
            holder.mBadgeView.setBadgeCount(mUserMessages.get(userId));
        } else {
            // The badge is only hidden, not dropped, so the holder keeps it for reuse when this
            // row later binds a user with unread messages.
            if (holder.mBadgeView != null)
                holder.mBadgeView.setVisibility(View.GONE);
        }
        //添加时间数据
        String time = TimeUitl.getTimeFormatText(mDatas.get(position).getTime());
        holder.time.setText(time);
        //添加用户名
        holder.mNickname.setText(mDatas.get(position).getNick());
        //添加消息内容
        SpannableString spannableString = FaceConversionUtil.getInstace()
                .getExpressionString(context, mDatas.get(position).getContent());
        holder.mMessage.setText(spannableString);
        //添加用户头像
        Picasso.with(context).load(mDatas.get(position).getPhoto()).error(R.drawable.icon_photo).into(holder.mIcon);
        return convertView;
    }

    private final class ViewHolder {
        ImageView mIcon;
        TextView mNickname, mMessage;
        BadgeView mBadgeView;
        RelativeLayout mWapper;
        TextView time;
    }

    /**
     * Returns the same item as getItem, but typed as Users, so callers need no cast.
     */
    public Users getCurrUser(int position) {
        return mDatas.get(position);
    }

}
