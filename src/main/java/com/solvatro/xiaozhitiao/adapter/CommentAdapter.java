/*
 * Binds a list of Comment objects to list rows. Each row shows the commenter's name, converted
 * content and formatted time, plus one inflated sub-row for each Reply. Tapping a name does
 * nothing locally: it posts a Message to the Handler passed in, with obj set to a String array of
 * user id, real name and comment id, so the Handler's owner decides how to start a reply.
 * Reply-row names send what 1, and the top-level commenter's name sends what 2.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.entity.Comment;
import com.solvatro.xiaozhitiao.entity.Reply;
import com.solvatro.xiaozhitiao.uitl.FaceConversionUtil;
import com.solvatro.xiaozhitiao.uitl.TimeUitl;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

    /**
     * Held by reference as given to the constructor, and read directly by getCount and getView, so
     * the caller's later changes to this list are what the adapter reports.
     */
    public List<Comment> comments;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Scratch references reassigned for every reply sub-row inside getView, so after a call they
     * point only at the views of the last reply inflated.
     */
    private TextView content, replyTime;
    /**
     * Receives every name tap from the rows, so it must be non-null before any name is clicked,
     * because the listeners call sendMessage on it.
     */
    private Handler handler;

    public CommentAdapter(Context context, List<Comment> comments,
                          Handler handler) {
        this.context = context;
        this.comments = comments;
        mInflater = LayoutInflater.from(context);
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The outer comment views are cached in a holder on the row's tag, so a recycled
        // convertView skips findViewById. Reply sub-rows are not cached and are rebuilt on every
        // bind.
        ViewHoder hoder;
        final Comment comment = comments.get(position);
        if (convertView == null) {
            hoder = new ViewHoder();
            convertView = mInflater.inflate(R.layout.comment_list, null);
            hoder.name = (TextView) convertView
                    .findViewById(R.id.comment_username);
            hoder.time = (TextView) convertView.findViewById(R.id.comment_time);
            hoder.content = (TextView) convertView
                    .findViewById(R.id.comment_content);
            hoder.reply = (LinearLayout) convertView.findViewById(R.id.reply);
            hoder.reply_parent = (RelativeLayout) convertView
                    .findViewById(R.id.ly_reply_parent);

            convertView.setTag(hoder);
        } else {
            hoder = (ViewHoder) convertView.getTag();
        }
        // A recycled row still carries the reply views of the comment it showed before, so they
        // are cleared first. Without this, replies from earlier positions would pile up under this
        // comment.
        hoder.reply.removeAllViews();
        // 添加子评论
        if (!comment.getReplies().isEmpty()) {
            for (int i = 0; i < comment.getReplies().size(); i++) {

                View v = mInflater.inflate(R.layout.comment_reply_list, null);
                final Reply reply = comment.getReplies().get(i);
                // 用户名
                final TextView comeName = (TextView) v.findViewById(R.id.reply_comename);
                comeName.setText(reply.getRealName());
                // Array order is user id, real name, comment id, the same order the top-level name
                // click builds, so the Handler can read what 1 and what 2 payloads alike. For this
                // name the user is the reply's author.
                final String[] comeNameStr = {reply.getUserCom(),
                        reply.getRealName(), reply.getCommentId()};
                comeName.setTag(comeNameStr);
                comeName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String[] replyTarget = (String[]) comeName.getTag();

                        doReply(replyTarget);

                    }
                });

                final TextView toName = (TextView) v
                        .findViewById(R.id.reply_parentname);
                toName.setText(reply.getToRealName());
                // Same layout as the author's array, but the user is the one the reply was
                // addressed to, so tapping this name targets that person instead.
                final String[] toNameStr = {reply.getUserTo(),
                        reply.getToRealName(), reply.getCommentId()};

                toName.setTag(toNameStr);
                toName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String[] replyTarget = (String[]) toName.getTag();
                        doReply(replyTarget);

                    }
                });

                content = (TextView) v.findViewById(R.id.reply_content);
                replyTime = (TextView) v.findViewById(R.id.reply_time);
                // The raw text goes through FaceConversionUtil, and the returned SpannableString
                // is shown instead of plain text.
                SpannableString spannableString = FaceConversionUtil
                        .getInstace().getExpressionString(context,
                                reply.getContent());
                content.setText(spannableString);

                // The stored time is first turned into a string by DataToString, then passed to
                // getTimeFormatText for the text the row displays.
                String time = TimeUitl.DataToString(reply.getTime());
                replyTime.setText(TimeUitl.getTimeFormatText(time));

                hoder.reply.addView(v);
            }
        }
        // 添加评论
        hoder.name.setText(comment.getRealName());
        // The listener is replaced on every bind and captures this position's final comment, so a
        // recycled row reports the comment it currently shows.
        hoder.name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message message = new Message();
                message.what = 2;
                String[] replyTarget = {comment.getUserId(),
                        comment.getRealName(), comment.getId()};
                message.obj = replyTarget;
                handler.sendMessage(message);
            }
        });
        SpannableString spannableString = FaceConversionUtil.getInstace()
                .getExpressionString(context, comment.getContent());
        hoder.content.setText(spannableString);

        String time = TimeUitl.DataToString(comment.getTime());
        hoder.time.setText(TimeUitl.getTimeFormatText(time));
        return convertView;
    }

    /**
     * Shared by both reply-name listeners. Each call builds a fresh Message, because a Message
     * handed to sendMessage belongs to the queue until it is handled.
     */
    private void doReply(String[] replyTarget) {
        Message message = new Message();
        message.what = 1;
        message.obj = replyTarget;
        handler.sendMessage(message);
    }

    /**
     * Cached child views of one comment row, stored as that row's tag.
     */
    static class ViewHoder {
        public TextView name;
        public TextView time;
        public TextView content;
        public LinearLayout reply;
        public RelativeLayout reply_parent;
    }
}
