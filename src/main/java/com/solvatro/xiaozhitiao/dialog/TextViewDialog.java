/*
 * Shows a one-shot AlertDialog from the textviewdialog layout with a title, a message, cancel and
 * confirm buttons and an optional checkbox row. The result goes to the caller's Handler: cancel
 * sends a Message with what 0 and confirm sends one with what 1, then the dialog closes. Checkbox
 * clicks go to the listener set by addOnSureClickListener. A constructor and an optional listener
 * call must come before showDialog, which reads every field to build a fresh view and Item each
 * time.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;

public class TextViewDialog {

    private Context context;
    private String title, content;
    /**
     * A null value hides the cancel button and makes both buttons close the dialog without sending
     * anything.
     */
    private Handler handler;
    private boolean isCheck = false;
    private Item item;
    private boolean isHide = false;
    /**
     * Left true by the five- and six-argument constructors, so only the four-argument one can hide
     * cancel through this flag.
     */
    private boolean isshowcancel=true;

    private OnSelectClickListener mListener;

    public interface OnSelectClickListener {
        String onCheck(boolean s);
    }

    public TextViewDialog(Context context, String title,
                          String content,boolean isshowcancel) {
        this.context = context;
        this.content = content;
        this.title = title;
        isCheck = false;
        // With handler null, showDialog hides cancel and confirm sends no message, e.g. new
        // TextViewDialog(ctx, t, c, true) still shows no cancel button.
        handler = null;
        isHide = false;
        this.isshowcancel=isshowcancel;
    }
    public TextViewDialog(Context context, String title,
                          String content, boolean isCheck, Handler handler) {
        this.context = context;
        this.content = content;
        this.title = title;
        this.isCheck = isCheck;
        this.handler = handler;
    }

    public TextViewDialog(Context context, String title,
                          String content, boolean isCheck, boolean isHide,
                          Handler handler) {
        this.context = context;
        this.content = content;
        this.title = title;
        this.isCheck = isCheck;
        this.handler = handler;
        this.isHide = isHide;
    }

    /**
     * Read at click time, so it may be set before or after showDialog; the String that onCheck
     * returns is discarded.
     */
    public void addOnSureClickListener(OnSelectClickListener sureClickListener) {
        this.mListener = sureClickListener;
    }

    public void showDialog() {
        AlertDialog alert = new AlertDialog.Builder(context).create();
        item = new Item();

        LayoutInflater myInflater = LayoutInflater.from(context);
        View layout = myInflater.inflate(R.layout.textviewdialog, null);

        item.textviewdialog_title = (TextView) layout
                .findViewById(R.id.textviewdialog_title);
        item.textviewdialog_content = (TextView) layout
                .findViewById(R.id.textviewdialog_content);
        item.textviewdialog_quxiao = (TextView) layout
                .findViewById(R.id.textviewdialog_quxiao);
        item.textviewdialog_queding = (TextView) layout
                .findViewById(R.id.textviewdialog_queding);
        item.ll_notixiang = (LinearLayout) layout.findViewById(R.id.ll_notixiang);
        item.cb_notixing = (CheckBox) layout.findViewById(R.id.cb_notixing);

        item.textviewdialog_title.setText(title);
        item.textviewdialog_content.setText(content);
        // Every visibility step for the cancel button sets GONE and none sets VISIBLE, so any one
        // hiding condition wins.
        if (handler == null) {
            item.textviewdialog_quxiao.setVisibility(View.GONE);
        }

        // Hides both buttons and blocks back-press and outside-touch cancelling, so nothing on
        // screen can close this dialog.
        if (isHide) {
            item.textviewdialog_quxiao.setVisibility(View.GONE);
            item.textviewdialog_queding.setVisibility(View.GONE);
            alert.setCanceledOnTouchOutside(false);
            alert.setCancelable(false);
        }

        if (isCheck) {
            item.ll_notixiang.setVisibility(View.VISIBLE);

            item.cb_notixing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if (mListener != null) {
                        mListener.onCheck(cb.isChecked());
                    }
                }
            });
        } else {
            item.ll_notixiang.setVisibility(View.GONE);
        }

        item.textviewdialog_quxiao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
                alert.cancel();
            }
        });
        item.textviewdialog_queding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The what code tells the Handler which button was pressed: 1 here, 0 for cancel.
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
                alert.cancel();
            }
        });
        if(!isshowcancel){
            item.textviewdialog_quxiao.setVisibility(View.GONE);
        }
        alert.setView(layout, 0, 0, 0, 0);
        alert.show();
    }

    public class Item {
        TextView textviewdialog_title;
        TextView textviewdialog_content;
        TextView textviewdialog_quxiao;
        TextView textviewdialog_queding;
        LinearLayout ll_notixiang;
        CheckBox cb_notixing;
    }
}
