/*
 * Wraps the editor's input connection so that committed text, Enter and Space are inserted into a
 * BaseNote only while its content count stays within 1500, and the wrapped target is never called
 * for them. Full inserts run on short daemon threads that call insertIntoEditText and then post
 * message 670 with the new cursor offset to the supplied Handler. Going over the limit posts 980,
 * and a Delete key-up posts 1500. Other key-ups are reported as handled without being forwarded. A
 * static weak reference exposes the newest connection through getConnection.
 */
package com.solvatro.xiaozhitiao.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
public class LimitInputConnection extends InputConnectionWrapper implements
		InputConnection {
	/**
	 * Receives every status message this connection posts, both from the input thread and from the
	 * insert threads.
	 */
	private Handler handler;
	/**
	 * Refers to the most recently constructed connection, which getConnection returns while it
	 * is still in use; weakly, so a closed editor screen is not kept alive.
	 */
	private static WeakReference<LimitInputConnection> instanceConnection;
	private BaseNote baseNote;
	private Context context;

	/**
	 * Each construction replaces the static reference, so getConnection returns only the latest
	 * instance.
	 */
	public LimitInputConnection(InputConnection target, boolean mutable,
			BaseNote baseNote, Handler handler, Context context) {
		super(target, mutable);
		this.baseNote = baseNote;
		this.handler = handler;
		instanceConnection = new WeakReference<LimitInputConnection>(this);
		this.context = context;
	}

	public static LimitInputConnection getConnection() {
		return instanceConnection == null ? null : instanceConnection.get();
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		// The count is taken before the new text is added, so the limit is checked as beforecount
		// plus text.length().
		int beforecount = baseNote.calContentCount(baseNote.getEditableText()
				.toString());
		final int jianpanIndex = baseNote.getSelectionStart();
		if (jianpanIndex >= 0) {// 判断是否获取光标位置

			if (beforecount > 1500) {// 如果超过1500个字，禁止所有的输入功能

				handler.sendEmptyMessage(980);
			} else {// 小于1500个字，计算还差多少字到1500，如果超出就截取差额个数前面的字符插入

				// Example: with 1490 counted and 15 characters committed, delcount is 5, so only
				// the first 10 characters are inserted and 980 is posted. At exactly 1500 the
				// slice is empty, so nothing is added but 980 is still posted.
				final int delcount = text.length() + beforecount - 1500;
				if (delcount > 0) {
					final CharSequence textAfter = text.subSequence(0,
							text.length() - delcount);
					// The truncated insert runs on the calling thread, and no 670 cursor message
					// follows it.
					baseNote.insertIntoEditText(
							baseNote.spanJianPan(textAfter.toString()),
							jianpanIndex);
					handler.sendEmptyMessage(980);
				} else {// 否则，则直接输入
					final SpannableStringBuilder ssBuilder = baseNote
							.spanJianPan(text.toString());
					// The selection is cleared before the background insert so the cursor can be
					// placed again once message 670 arrives.
					Selection.removeSelection(baseNote.getText());
					Thread insertThread = new Thread() {
						@Override
						public void run() {

							try {
								baseNote.insertIntoEditText(ssBuilder,
										jianpanIndex);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Sent in finally so the cursor update goes out even if the insert
								// throws. arg1 is the start offset plus the inserted length, e.g.
								// cursor 10 plus 3 characters gives 13.
								Message msg = Message.obtain();
								msg.what = 670;
								msg.arg1 = jianpanIndex + ssBuilder.length();
								LimitInputConnection.this.handler
										.sendMessage(msg);
								// Cleared only after its length has been read into msg.arg1.
								ssBuilder.clear();
							}

						}
					};
					insertThread.setDaemon(true);
					insertThread.start();

				}

			}

		}

		// Returns false in every branch; text reaches the editor through BaseNote, not through the
		// wrapped connection.
		return false;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		// Composing text is dropped, not passed on to the target.
		return false;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		boolean falg = false;
		// Only key-up events act; key-down and null events return false.
		if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

				handler.sendEmptyMessage(1500);

			} else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
					|| event.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
				int totalcount = baseNote.calContentCount(baseNote
						.getEditableText().toString());
				// Enter or Space adds one unit, so a count of exactly 1500 already rejects it.
				if ((totalcount + 1) > 1500) {
					handler.sendEmptyMessage(980);
				} else {
					int selection = baseNote.getSelectionStart();
					if (selection >= 0) {// 判断是否获取光标
						if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							add("\n", selection);
							falg = true;
						} else if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
							// Space is inserted as a tab character.
							add("\t", selection);
							falg = true;
						}

					}
				}
			} else {
				falg = true;
			}

		}

		return falg;
	}

	/**
	 * Posts 670 with the cursor one past the insertion point, matching the single character that
	 * add inserts.
	 */
	private void check(int selection) {

		Message msg = Message.obtain();
		msg.what = 670;
		msg.arg1 = selection + 1;
		handler.sendMessage(msg);
	}

	/**
	 * Uses the same background-insert path as commitText for one character, with check supplying
	 * the cursor message.
	 */
	private void add(final String str, final int selection) {
		Selection.removeSelection(baseNote.getText());
		Thread insert = new Thread() {
			@Override
			public void run() {
				try {
					baseNote.insertIntoEditText(
							new SpannableStringBuilder(str), selection);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					check(selection);
				}

			}
		};
		insert.setDaemon(true);
		insert.start();

	}
}
