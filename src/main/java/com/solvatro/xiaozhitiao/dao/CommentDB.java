/*
 * Keeps a comment count per paper in a private SQLite file, with one table per paper id that each
 * method creates if absent before using it. The constructor opens the database, add and updateNum
 * close it after writing, and getNum leaves it open.
 */
package com.solvatro.xiaozhitiao.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvatro.xiaozhitiao.entity.CommentMessage;

/**
 * 评论数据库,保存评论数,创建数据库数据表格
 *
 *数据库名字：comment
 */
public class CommentDB {
	/**
	 * 论文id
	 */
	private static final String COM_PAPER_ID = "paper_id";
	/**
	 * 用户id
	 */
	private static final String COM_USER_ID = "user_id";
	/**
	 * 评论数
	 */
	private static final String COM_NUM="num";
	/**
	 * 数据库名
	 */
	private static final String DB_NAME="comment.db";
	/**
	 * sqlite数据库
	 */
	private SQLiteDatabase mDb = null;

	public CommentDB(Context context) {
		mDb = context.openOrCreateDatabase(DB_NAME,Context.MODE_PRIVATE, null);
	}

	/**
	 * 创建一个评论数据表,根据论文的id
	 *
	 * @param paperid
	 *            论文提供的id
	 */
	private void createTable(String paperid) {
		String sql = "CREATE table IF NOT EXISTS " + tableName(paperid) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, paper_id TEXT,"
				+ " user_id TEXT," +" num integer)";
		mDb.execSQL(sql);
	}

	/**
	 * 根据论文id得到带引号的数据表名
	 *
	 * @param paperid
	 *            论文提供的id
	 * @return 数据表名
	 */
	private static String tableName(String paperid) {
		// Quotes the name as an SQL identifier and doubles inner quotes, so paper id a"b becomes
		// "_a""b". A null id becomes "_null" through String.valueOf.
		return "\"_" + String.valueOf(paperid).replace("\"", "\"\"") + "\"";
	}

	/**
	 *往数据库中添加评论消息
	 * @param paperid
	 *     论文id
	 * @param commentMessage
	 */
	public void add(String paperid,CommentMessage commentMessage) {
		createTable(paperid);
		// Values go in as bound arguments, so only the table name is built from text.
		mDb.execSQL("insert into " + tableName(paperid) + " (paper_id,user_id,num) values(?,?,?)",
				new Object[] { commentMessage.getPaperid(),commentMessage.getUserid(),commentMessage.getNum()});
		mDb.close();
	}

	/**
	 *获取数据表第一条记录中的评论数
	 * @param paperid
	 * 		论文id
	 * @return
	 * 		评论数
	 */
	public int getNum(String paperid) {
		createTable(paperid);
		String sql="select * from " + tableName(paperid) + ";";
		Cursor c = mDb.rawQuery(sql,null);
		int num=0;
		// Only the first row is read; an empty table yields 0.
		if (c.moveToNext()){
			 num= c.getInt(c.getColumnIndex("num"));
		}
		c.close();
		return num;
	}

	/**
	 * 更新数据库评论的数量
	 * @param paperid
	 * 		论文id
	 * @param commentMessage
	 * 		一条评论消息
	 */
	public void updateNum(String paperid,CommentMessage commentMessage){
		createTable(paperid);
		// Every row in this paper's table whose paper_id matches gets the new count.
		String sql="update " + tableName(paperid) + " set num =? where paper_id =?";
		Object[] obj={commentMessage.getNum(),commentMessage.getPaperid()};
		mDb.execSQL(sql,obj);
		mDb.close();
	}

	public void close(){
		// The isOpen check lets close run after add or updateNum has already closed the handle.
		if (mDb !=null && mDb.isOpen()){
			mDb.close();
		}
	}
}
