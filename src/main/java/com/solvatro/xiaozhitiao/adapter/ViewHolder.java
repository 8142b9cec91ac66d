/*
 * Package-private holder that groups the widget references of one card view: avatar, name, sex,
 * image area, text, time, address, comment, comfort, private message, more, doodle, plus an edit
 * field and an extra layout.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.view.TuYa;

/**
 * @ClassName: ViewHolder
 */
class ViewHolder {

    RelativeLayout headImageView;// 头像显示器
    TextView nameTextView;// 名字显示器
    ImageView sexImageView;// 性别显示器
    RelativeLayout layout;// 图片显示器
    /**
     * This layout and contentTextView2 form a second content area alongside layout and
     * contentTextView.
     */
    LinearLayout layout2;
    TextView contentTextView2;
    TextView timeTextView;// 时间显示器
    ImageView addressImageView;// 位置显示器
    TextView addressTextView;// 位置显示器
    ImageView commentImageView;// 评论
    TextView commentTextView;
    ImageView anweiImageView;// 安慰
    TextView anweiTextView;
    ImageView sixinImageView;// 私信
    ImageView moreImageView;// 更多
    TextView contentTextView;
    TuYa v_tuya;

    EditText editText;
    LinearLayout layout3;
}
