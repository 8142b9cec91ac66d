/*
 * Keeps the private-chat conversation list in a device-local SQLite table, with one row per owner
 * and partner push id. The constructor opens the database and creates the table if it is missing,
 * so every method can run right after construction. addUser inserts a row or merges into an
 * existing one, updataContent rewrites only the last message, and getUser and getUserIds read one
 * owner's rows in insertion order. The two delete methods remove rows. Null ids pass through key,
 * so they are stored and matched as the empty string.
 */
package com.solvatro.xiaozhitiao.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvatro.xiaozhitiao.pushBean.Users;

import java.util.ArrayList;
import java.util.List;

/**
 * 私信会话列表数据库
 *
 *数据库名字：user.db; one row per (owner, partner push id), owner being the logged-in app user id.
 * Column names differ from the field names because SQLite does not tell userId from userID.
 */
public class UserDB {
	private static final String DB_NAME = "user.db";
	private static final String TABLE = "users";
	/**
	 * Order matters: the insert binds values in this order and getUser reads them back by index 0
	 * to 9, so adding or moving a column means changing both places.
	 */
	private static final String COLUMNS = "push_id,channel_id,nick,head_icon,user_group,photo,app_id,time,content,release_type";
	private SQLiteDatabase mDb;

	public UserDB(Context context) {
		// The same file is reopened on every construction; MODE_PRIVATE limits it to this app.
		mDb = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// IF NOT EXISTS makes this a no-op after the first run, so a schema change written here
		// does not reach a table that already exists.
		mDb.execSQL("CREATE table IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT,"
				+ " push_id TEXT, channel_id TEXT, nick TEXT, head_icon INTEGER, user_group INTEGER, photo TEXT,"
				+ " app_id TEXT, time TEXT, content TEXT, release_type INTEGER)");
	}

	/**
	 * A null id is kept as "", because rawQuery cannot bind null.
	 */
	private static String key(String id) {
		return id == null ? "" : id;
	}

	/**
	 * 添加会话用户,已存在则更新
	 *
	 * @param ownerId
	 *            当前登录用户的id
	 */
	public synchronized void addUser(Users u, String ownerId) {
		// Looks the row up first. The method is synchronized, so two calls on the same UserDB
		// object for the same pair cannot both find nothing and insert twice.
		Cursor c = mDb.rawQuery("select _id from " + TABLE + " where owner=? and push_id=?",
				new String[] { key(ownerId), key(u.getUserId()) });
		boolean exists = c.moveToNext();
		c.close();
		// head_icon, user_group and release_type are ints and always overwrite, while the String
		// columns go through coalesce; for example, a new content replaces the old one but a null
		// nick keeps the stored nick.
		if (exists) {
			// A null field (e.g. the app id of a chat opened from the comment screen) keeps the
			// stored value.
			mDb.execSQL("update " + TABLE + " set channel_id=coalesce(?,channel_id), nick=coalesce(?,nick), head_icon=?,"
					+ " user_group=?, photo=coalesce(?,photo), app_id=coalesce(?,app_id), time=coalesce(?,time),"
					+ " content=coalesce(?,content), release_type=? where owner=? and push_id=?",
					new Object[] { u.getChannelId(), u.getNick(), u.getHeadIcon(), u.getGroup(), u.getPhoto(), u.getUserID(),
							u.getTime(), u.getContent(), u.getReleaseType(), key(ownerId),
							key(u.getUserId()) });
		} else {
			// Eleven placeholders: owner followed by the ten COLUMNS, bound in the same order.
			mDb.execSQL("insert into " + TABLE + " (owner," + COLUMNS + ") values(?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { key(ownerId), key(u.getUserId()), u.getChannelId(), u.getNick(),
							u.getHeadIcon(), u.getGroup(), u.getPhoto(), u.getUserID(), u.getTime(), u.getContent(),
							u.getReleaseType() });
		}
	}

	/**
	 * 更新会话的最后一条消息
	 */
	public void updataContent(Users u, String ownerId) {
		// Changes only an existing row; with no matching owner and push id nothing is written, so
		// addUser must have run first.
		mDb.execSQL("update " + TABLE + " set content=? where owner=? and push_id=?",
				new Object[] { u.getContent(), key(ownerId), key(u.getUserId()) });
	}

	/**
	 * 当前登录用户的会话列表
	 */
	public List<Users> getUser(String ownerId) {
		List<Users> list = new ArrayList<Users>();
		// Ordering by _id keeps first-insert order, and addUser's update keeps _id, so an active
		// conversation does not move up the list.
		Cursor c = mDb.rawQuery("select " + COLUMNS + " from " + TABLE + " where owner=? order by _id",
				new String[] { key(ownerId) });
		while (c.moveToNext()) {
			// Indices follow COLUMNS; releaseType is not a constructor argument, so it is set on
			// the next line.
			Users u = new Users(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4), c.getString(5),
					c.getString(6), c.getString(7), c.getString(8));
			u.setReleaseType(c.getInt(9));
			list.add(u);
		}
		c.close();
		return list;
	}

	/**
	 * 当前登录用户的会话对象的推送id
	 */
	public List<String> getUserIds(String ownerId) {
		List<String> list = new ArrayList<String>();
		Cursor c = mDb.rawQuery("select push_id from " + TABLE + " where owner=? order by _id",
				new String[] { key(ownerId) });
		while (c.moveToNext()) {
			// A partner stored with a null push id comes back as the empty string, not null.
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	/**
	 * 删除会话(所有登录用户下的)
	 */
	public void delUser(Users u) {
		// Matches push_id only, so the partner is removed from every owner's list on this device.
		mDb.execSQL("delete from " + TABLE + " where push_id=?", new Object[] { key(u.getUserId()) });
	}

	/**
	 * 清空全部会话
	 */
	public void delete() {
		mDb.execSQL("delete from " + TABLE);
	}
}
