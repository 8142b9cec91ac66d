/*
 * Shows a one-shot AlertDialog from the dialog_list layout with a title, a message and two
 * buttons, and reports the choice through the caller's Handler. Cancel sends a Message with what 0
 * and confirm sends one with what 1; either then closes the dialog. With a null handler, both
 * buttons only close it. Each showDialog call inflates a fresh view and Item.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;

public class TextViewAddDialog {

    private Context context;
    private String title, content;
    private Handler handler;
    private Item item;


    public interface OnSelectClickListener {
        String onCheck(boolean s);
    }

    public TextViewAddDialog(Context context, String title,
                               String content,Handler handler) {
        this.context = context;
        this.content = content;
        this.title = title;
        this.handler=handler;

    }

    public void showDialog() {
        AlertDialog alert = new AlertDialog.Builder(context).create();
        item = new Item();

        LayoutInflater myInflater = LayoutInflater.from(context);
        View layout = myInflater.inflate(R.layout.dialog_list, null);

        item.textviewdialog_title = (TextView) layout
                .findViewById(R.id.textviewdialog_title);
        item.textviewdialog_content = (TextView) layout
                .findViewById(R.id.textviewdialog_content);
        item.textviewdialog_quxiao = (TextView) layout
                .findViewById(R.id.textviewdialog_quxiao);
        item.textviewdialog_queding = (TextView) layout
                .findViewById(R.id.textviewdialog_queding);

        item.textviewdialog_title.setText(title);
        item.textviewdialog_content.setText(content);

        item.textviewdialog_quxiao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(handler!=null){
                    Message msg=new Message();
                    msg.what=0;
                    handler.sendMessage(msg);
                }
                alert.cancel();
            }
        });
        item.textviewdialog_queding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // sendMessage only queues the message, so the Handler reacts after this click
                // returns and the dialog is already cancelled.
                if(handler!=null){
                    Message msg=new Message();
                    msg.what=1;
                    handler.sendMessage(msg);
                }
                alert.cancel();
            }
        });
        alert.setView(layout, 0, 0, 0, 0);
        alert.show();
    }

    /**
     * Holds the four views found in the inflated layout so setup and click code reach them by
     * field.
     */
    public class Item {
        TextView textviewdialog_title;
        TextView textviewdialog_content;
        TextView textviewdialog_quxiao;
        TextView textviewdialog_queding;
    }
}
