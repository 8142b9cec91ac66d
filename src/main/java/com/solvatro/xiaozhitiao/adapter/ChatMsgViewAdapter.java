/*
 * Turns chat messages into list rows. getView picks the left or right row layout from isComing and
 * caches the three child views in a ViewHolder tag. It then fills in the send time, the message
 * text with its expression images, and the head image loaded by Picasso. Because the list is
 * shared with the caller, the rows follow whatever it holds at the next notifyDataSetChanged.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.pushBean.ChatMessage;
import com.solvatro.xiaozhitiao.uitl.FaceConversionUtil;
import com.solvatro.xiaozhitiao.uitl.TimeUitl;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 聊天界面消息adapter
 *
 * Keeps the very list it is given in mDatas; the chat screen adds to it and calls
 * notifyDataSetChanged. Received messages show on the left, sent ones on the right.
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private static final int TYPE_COMING = 0;
	private static final int TYPE_SEND = 1;

	private Context context;
	/**
	 * Public and shared by reference; each change must be followed by notifyDataSetChanged before
	 * the list draws again.
	 */
	public List<ChatMessage> mDatas;
	private LayoutInflater mInflater;
	/** 对方的头像地址 */
	private String photo;

	public ChatMsgViewAdapter(Context context, List<ChatMessage> mDatas, String photo) {
		this.context = context;
		this.mDatas = mDatas;
		this.photo = photo;
		mInflater = LayoutInflater.from(context);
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
	public int getItemViewType(int position) {
		// With two view types, the list only hands back a convertView of the same type, so a
		// reused row always has the right layout for its holder.
		return mDatas.get(position).isComing() ? TYPE_COMING : TYPE_SEND;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of values getItemViewType returns, here 0 and 1.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage msg = mDatas.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(msg.isComing() ? R.layout.chatting_item_msg_text_left
					: R.layout.chatting_item_msg_text_right, parent, false);
			holder = new ViewHolder();
			holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			holder.ivUserHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvSendTime.setText(TimeUitl.DataToString(msg.getDate()));
		holder.tvContent.setText(FaceConversionUtil.getInstace().getExpressionString(context, msg.getMessage()));
		// 收到的消息用消息里的头像,没有时用对方的头像;发出的用自己的头像
		String url = msg.getPhoto();
		// Example: an incoming message with an empty photo shows the partner's photo, while a sent
		// message with an empty photo gets no fallback.
		if (msg.isComing() && TextUtils.isEmpty(url)) {
			url = photo;
		}
		// An empty address is passed as null rather than as an empty string.
		Picasso.with(context).load(TextUtils.isEmpty(url) ? null : url).placeholder(R.drawable.icon_photo)
				.error(R.drawable.icon_photo).into(holder.ivUserHead);
		return convertView;
	}

	private final class ViewHolder {
		TextView tvSendTime;
		ImageView ivUserHead;
		TextView tvContent;
	}
}
