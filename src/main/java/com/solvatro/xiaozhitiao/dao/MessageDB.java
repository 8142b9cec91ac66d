/*
 * Stores private messages in a SQLite table where each row names its conversation partner. add
 * inserts one message and find reads a page of a conversation. updateReaded and del change all
 * rows of a partner, and getUserUnReadMsgs counts incoming unread messages per partner. All
 * methods share the one connection opened by the constructor, and every partner value goes through
 * key, so null and "" refer to the same conversation.
 */
package com.solvatro.xiaozhitiao.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvatro.xiaozhitiao.pushBean.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 私信消息数据库
 *
 *数据库名字：message.db; one table, each row keyed by the partner's push id (partner).
 * The connection stays open: add is called from worker threads while the screens read.
 */
public class MessageDB {
	private static final String DB_NAME = "message.db";
	private static final String TABLE = "message";
	/**
	 * Shared by the insert and the select: the insert's values and the column indexes read in find
	 * both follow this order.
	 */
	private static final String COLUMNS = "message,date,is_coming,is_readed,user_id,nickname,photo,is_chat,app_id";
	private SQLiteDatabase mDb;

	public MessageDB(Context context) {
		mDb = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// IF NOT EXISTS lets every new MessageDB run this on an existing file without losing rows.
		mDb.execSQL("CREATE table IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, partner TEXT,"
				+ " message TEXT, date INTEGER, is_coming INTEGER, is_readed INTEGER, user_id TEXT, nickname TEXT,"
				+ " photo TEXT, is_chat INTEGER, app_id TEXT)");
	}

	/**
	 * A null push id is kept as "", because rawQuery cannot bind null.
	 */
	private static String key(String pushUserId) {
		return pushUserId == null ? "" : pushUserId;
	}

	/**
	 * 保存和某个用户的一条消息
	 *
	 * @param pushUserId
	 *            对方的推送id
	 */
	public void add(String pushUserId, ChatMessage msg) {
		// Dates are kept as epoch milliseconds, and a message without a date is stored with the
		// current time.
		Date date = msg.getDate() != null ? msg.getDate() : new Date();
		// Booleans are stored as 1 or 0, and find turns only 1 back into true.
		mDb.execSQL("insert into " + TABLE + " (partner," + COLUMNS + ") values(?,?,?,?,?,?,?,?,?,?)",
				new Object[] { key(pushUserId), msg.getMessage(), date.getTime(), msg.isComing() ? 1 : 0,
						msg.isReaded() ? 1 : 0, msg.getUserId(), msg.getNickname(), msg.getPhoto(),
						msg.isChat() ? 1 : 0, msg.getUserID() });
	}

	/**
	 * 分页读取和某个用户的消息
	 *
	 * @param page
	 *            页码,1 是最新的一页
	 * @param size
	 *            每页条数
	 * @return 该页的消息,按时间先后排列(最早的在前)
	 */
	public List<ChatMessage> find(String pushUserId, int page, int size) {
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		// Orders newest first by _id, which follows insertion order rather than the date column.
		// Example: page 2 with size 20 gives offset 20, so the 21st to 40th newest rows.
		Cursor c = mDb.rawQuery("select " + COLUMNS + " from " + TABLE + " where partner=? order by _id desc limit ? offset ?",
				new String[] { key(pushUserId), String.valueOf(size), String.valueOf((page - 1) * size) });
		while (c.moveToNext()) {
			ChatMessage msg = new ChatMessage();
			msg.setMessage(c.getString(0));
			msg.setDate(new Date(c.getLong(1)));
			msg.setComing(c.getInt(2) == 1);
			msg.setReaded(c.getInt(3) == 1);
			msg.setUserId(c.getString(4));
			msg.setNickname(c.getString(5));
			msg.setPhoto(c.getString(6));
			msg.setChat(c.getInt(7) == 1);
			msg.setUserID(c.getString(8));
			list.add(msg);
		}
		c.close();
		// Reversed so the page comes back oldest first, ready to show.
		Collections.reverse(list);
		return list;
	}

	/**
	 * 把某个用户发来的消息全部设为已读
	 */
	public void updateReaded(String pushUserId) {
		mDb.execSQL("update " + TABLE + " set is_readed=1 where partner=? and is_readed=0", new Object[] { key(pushUserId) });
	}

	/**
	 * 删除和某个用户的全部消息
	 */
	public void del(String pushUserId) {
		mDb.execSQL("delete from " + TABLE + " where partner=?", new Object[] { key(pushUserId) });
	}

	/**
	 * 各用户的未读消息数
	 *
	 * @param pushUserIds
	 *            用户的推送id
	 * @return 推送id → 未读数,只含未读数大于0的用户
	 */
	public Map<String, Integer> getUserUnReadMsgs(List<String> pushUserIds) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Runs one query per id; a repeated id just sets the same entry again.
		for (String id : pushUserIds) {
			Cursor c = mDb.rawQuery("select count(*) from " + TABLE + " where partner=? and is_coming=1 and is_readed=0",
					new String[] { key(id) });
			// A partner with no unread incoming messages gets no entry, so callers must read a
			// missing id as 0.
			if (c.moveToNext() && c.getInt(0) > 0) {
				map.put(id, c.getInt(0));
			}
			c.close();
		}
		return map;
	}
}
