/*
 * Drives the comment screen of a note through Robolectric. Each test writes notes, comments and
 * replies straight into the test server `server`, logs a user in, opens the note stack tab and
 * taps the top card's comment button. Comments and replies are sent through the screen's input and
 * send button. The results are read from the shown views, from `server`'s lists and from what the
 * push service `push` holds for a push id. Because `server` keeps its notes across tests, every
 * test first marks them deleted so the card on top is the test's own note.
 */
package com.solvatro.xiaozhitiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.activity.CommentActivity;
import com.solvatro.xiaozhitiao.activity.PrivateChatActivity;
import com.solvatro.xiaozhitiao.activity.ZhiTiaoLanActivity;
import com.solvatro.xiaozhitiao.adapter.CardContainer;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** The comments of a note, reached from the comment button of the top card in the note stack. */
public class CommentTest extends TestBase {
	/**
	 * Static so names like cmt1 and cmt2 stay unique over the run, not just within one test
	 * instance.
	 */
	private static int users;
	/**
	 * Set by open or commentsAddUpAndARefusalEndsTheLoading; cards reads the stack from it.
	 */
	private ZhiTiaoLanActivity lan;
	/**
	 * Set by comments each time the comment screen opens; text, send, list and row all read from
	 * it.
	 */
	private CommentActivity screen;

	/** Each test starts with an empty stack. */
	@Before
	public void emptyStack() {
		synchronized (server) {
			for (JSONObject tip : server.tips) {
				// Marked, not removed; the stack then shows only notes added after this point.
				tip.put("deleted", true);
			}
		}
	}

	@Test
	public void readsTheNoteWithItsCommentsAndReplies() throws Exception {
		JSONObject author = user(), other = user(), viewer = user();
		JSONObject tip = note(author, "今天下雨了", 1);
		JSONObject c = comment(tip, other, "别难过[e02]");
		// A reply by the author to the commenter.
		reply(c, author, other, "谢谢");
		open(viewer);

		assertEquals(author.getString("realName"), text(R.id.name));
		// note gives no time, and the screen shows 刚刚 for it.
		assertEquals("刚刚", text(R.id.time));
		assertEquals("南京市玄武区", text(R.id.tv_address));
		assertEquals("今天下雨了", text(R.id.tv_content));
		// commentnum counts the one comment, while anweinum shows the comfortCount of 2 that note
		// sets.
		assertEquals("1", text(R.id.comment_commentnum));
		assertEquals("2", text(R.id.comment_anweinum));
		View row = row(0);
		assertEquals(other.getString("realName"), text(row, R.id.comment_username));
		assertEquals("别难过[e02]", text(row, R.id.comment_content));
		// The first reply row inside the comment row: comename is the replier, parentname the one
		// replied to.
		View r = ((ViewGroup) row.findViewById(R.id.reply)).getChildAt(0);
		assertEquals(author.getString("realName"), text(r, R.id.reply_comename));
		assertEquals(other.getString("realName"), text(r, R.id.reply_parentname));
		assertEquals("谢谢", text(r, R.id.reply_content));
	}

	/** The author's device and the viewer's are two: the notice reaches the author's. */
	@Test
	public void commentAppearsAndNotifiesTheAuthor() throws Exception {
		JSONObject author = user(), viewer = user();
		JSONObject tip = note(author, "有人吗", 1);
		logIn(author);
		startMain(); // binds the author's device, which reports its push id
		waitFor(() -> pushId(author) != null);
		// The author's device identity is kept so it can be restored later.
		String authorsDevice = pushSdk().getString("device", null);
		// Clearing the preferences makes the next bind look like another device, so the notice
		// cannot land on the viewer's device.
		pushSdk().edit().clear().commit(); // the viewer's device: another one
		open(viewer);

		send("我在");
		waitFor(() -> "评论成功，快去看看其他人吧".equals(lastToast()));
		assertEquals("1", text(R.id.comment_commentnum));
		assertEquals("我在", text(row(0), R.id.comment_content));
		assertEquals(viewer.getString("realName"), text(row(0), R.id.comment_username));
		synchronized (server) {
			assertEquals(1, tip.getIntValue("commentCount"));
			// The newest comment on the server is the viewer's.
			assertEquals(viewer.getString("id"), server.comments.get(server.comments.size() - 1).getString("userId"));
		}
		// the notice waits at the push stand-in for the author's push id
		waitFor(() -> queued(author) != null);
		// The first message push holds for the author's push id.
		JSONObject notice = JSON.parseObject(queued(author).get(0));
		assertEquals("我在", notice.getString("message"));
		assertEquals(viewer.getString("id"), notice.getString("userID"));
		// userID is the commenter and toUserID the note's author; chat false marks it as a notice,
		// not a chat message.
		assertEquals(author.getString("id"), notice.getString("toUserID"));
		assertFalse(notice.getBooleanValue("chat"));

		pushSdk().edit().clear().putString("device", authorsDevice).commit(); // the author's device again
		logIn(author);
		startMain(); // the push SDK binds and fetches
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		// The notification is posted only after the fetch, so it is polled for.
		waitFor(() -> shadowOf(nm).size() == 1);
		assertEquals(viewer.getString("realName") + "评论了你的纸条",
				shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
	}

	/** 私信 on the comment screen: a chat with the note's author, by push id and user id. */
	@Test
	public void chatsWithTheAuthor() throws Exception {
		JSONObject author = user(), viewer = user();
		note(author, "聊聊", 1);
		open(viewer);
		// The author never logged in on a device here, so no push id is on record for them.
		click(screen.findViewById(R.id.comment_sixinbnt));
		Users to = (Users) startNext(PrivateChatActivity.class).getIntent().getSerializableExtra("users");
		assertEquals(author.getString("id"), to.getUserId()); // no device of the author's reported a push id
		assertEquals(author.getString("id"), to.getUserID());
	}

	/** A comment after the list failed to load, a second one in the same visit, and one the server refuses. */
	@Test
	public void commentsAddUpAndARefusalEndsTheLoading() throws Exception {
		JSONObject author = user(), viewer = user();
		JSONObject tip = note(author, "在吗", 1);
		logIn(viewer);
		lan = startTab(startMain(), ZhiTiaoLanActivity.class);
		waitFor(() -> cards().getSelectedView() != null);
		// Nothing serves on port 1 of localhost, so loading the comment list fails and its toast
		// shows.
		StaticUtil.url = "http://127.0.0.1:1/"; // the comment list can't be had
		comments();
		assertEquals("网络不稳定", lastToast());
		// Points back at the working servers before any comment is sent.
		pointAtServers();
		send("一");
		waitFor(() -> "评论成功，快去看看其他人吧".equals(lastToast()));
		send("二");
		// The second comment in the same visit adds a second row.
		waitFor(() -> list().getCount() == 2);
		assertEquals("2", text(R.id.comment_commentnum));
		synchronized (server) {
			// Deleting the note on the server makes the third comment be refused.
			tip.put("deleted", true);
		}
		send("三");
		waitFor(() -> "纸条不存在或已被删除".equals(lastToast()));
		// The refusal also hides the loading indicator.
		assertFalse(loadingShown());
	}

	@Test
	public void repliesToACommentAndToAReply() throws Exception {
		JSONObject author = user(), other = user(), viewer = user();
		JSONObject tip = note(author, "求安慰", 1);
		JSONObject c = comment(tip, author, "自己顶");
		reply(c, other, author, "顶");
		open(viewer);

		// tap the comment's author: the reply goes to the author
		click(row(0).findViewById(R.id.comment_username));
		send("加油");
		waitFor(() -> "回复成功".equals(lastToast()));
		// The new reply is appended after the existing one.
		waitFor(() -> replies(row(0)).getChildCount() == 2);
		assertEquals(viewer.getString("realName"), text(replies(row(0)).getChildAt(1), R.id.reply_comename));
		assertEquals(author.getString("realName"), text(replies(row(0)).getChildAt(1), R.id.reply_parentname));
		assertEquals("加油", text(replies(row(0)).getChildAt(1), R.id.reply_content));

		// tap the name of the one who wrote the first reply: the reply goes to that one
		click(replies(row(0)).getChildAt(0).findViewById(R.id.reply_comename));
		send("同意");
		waitFor(() -> replies(row(0)).getChildCount() == 3);
		View r = replies(row(0)).getChildAt(2);
		assertEquals(other.getString("realName"), text(r, R.id.reply_parentname));
		synchronized (server) {
			JSONObject sent = server.replies.get(server.replies.size() - 1);
			// The stored reply keeps the comment's id, the replier's and the target's user ids.
			assertEquals(c.getString("id"), sent.getString("commentId"));
			assertEquals(viewer.getString("id"), sent.getString("userCom"));
			assertEquals(other.getString("id"), sent.getString("userTo"));
		}
	}

	@Test
	public void emojiPanelPutsAnEmojiIntoTheText() throws Exception {
		note(user(), "表情", 1);
		open(user());
		View face = screen.findViewById(R.id.btn_face), panel = screen.findViewById(R.id.ll_facechoose);

		// The face button toggles the panel: open, closed, then open again.
		click(face);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(face);
		assertEquals(View.GONE, panel.getVisibility());
		click(face);
		// The pager's first page holds the emoji grid; clicking position 2 puts [e03] into the
		// input.
		GridView grid = (GridView) ((ViewPager) panel.findViewById(R.id.vp_contains)).getChildAt(0);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		// Runs the posted click so the text has reached the input.
		idle();
		TextView input = screen.findViewById(R.id.et_sendmessage);
		assertEquals("[e03]", input.getText().toString());

		click(screen.findViewById(R.id.btn_send));
		waitFor(() -> "评论成功，快去看看其他人吧".equals(lastToast()));
		// Sending also closes the panel.
		assertEquals(View.GONE, panel.getVisibility());
		Spanned shown = (Spanned) ((TextView) row(0).findViewById(R.id.comment_content)).getText();
		// The shown comment renders [e03] as one ImageSpan.
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	public void backReloadsTheStackOnlyAfterAComment() throws Exception {
		JSONObject author = user();
		// Six notes, so a reload has other cards to bring up: the top card is 纸条6 before it and
		// 纸条1 after.
		for (int i = 1; i <= 6; i++) {
			note(author, "纸条" + i, 1);
		}
		open(user());
		// back key without a comment: result 1, the stack stays
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back without commenting returns result 1 and the stack keeps its top card.
		backToStack(1);
		assertEquals("纸条6", text(cards().getSelectedView(), R.id.tv_content));

		comments();
		send("路过");
		waitFor(() -> "评论成功，快去看看其他人吧".equals(lastToast()));
		click(screen.findViewById(R.id.iv_back));
		// After a comment, leaving returns result 0 and the stack reloads, so the top card changes
		// to 纸条1.
		backToStack(0);
		waitFor(() -> cards().getSelectedView() != null
				&& "纸条1".equals(text(cards().getSelectedView(), R.id.tv_content)));
	}

	@Test
	public void readsAnAnonymousImageNoteWithoutComments() throws Exception {
		JSONObject author = user();
		JSONObject tip = note(author, "看图", 0);
		synchronized (server) {
			// contentType 1 with an imageName makes this an image note.
			tip.put("contentType", 1);
			tip.put("imageName", "sky.png");
			// The image path tips/<author id>/sky.png is filled with the bytes of the file server
			// already holds under notes/male.png.
			server.files.put("tips/" + author.getString("id") + "/sky.png", server.files.get("notes/male.png"));
		}
		open(user());

		assertEquals("匿名", text(R.id.name));
		// No comments were added, so the adapter is empty.
		assertEquals(0, list().getAdapter().getCount());
		// An image note hides the text block and shows its content in comment_framelayout over the
		// image.
		assertEquals(View.GONE, screen.findViewById(R.id.ly_content).getVisibility());
		View frame = screen.findViewById(R.id.comment_framelayout);
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals("看图", text(R.id.comment_frame_content));
		// The image loads off the main thread, so the frame's background is polled until it is a
		// bitmap.
		waitFor(() -> frame.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) frame.getBackground()).getBitmap() != null);
	}

	@Test
	public void emptyTextsOwnNoteAndARefusedComment() throws Exception {
		JSONObject author = user();
		JSONObject tip = note(author, "我的纸条", 1);
		open(author);

		// An empty comment is refused with a toast before any request.
		send("");
		assertEquals("请输入评论内容", lastToast());
		// The author may comment on their own note.
		send("自己评论");
		waitFor(() -> "评论成功，快去看看其他人吧".equals(lastToast()));
		// the note is gone from the server meanwhile: its message shows, nothing is stored
		synchronized (server) {
			tip.put("deleted", true);
		}
		send("还在吗");
		waitFor(() -> "纸条不存在或已被删除".equals(lastToast()));
		// The refused comment adds no row.
		assertEquals(1, list().getAdapter().getCount());

		// Tapping the commenter's name switches the input to a reply, which is why the empty-text
		// toast changes.
		click(row(0).findViewById(R.id.comment_username));
		send("");
		assertEquals("请输入回复内容", lastToast());
		synchronized (server) {
			assertEquals(1, tip.getIntValue("commentCount"));
			// No reply by the author reached the server.
			assertTrue(server.replies.stream().noneMatch(r -> r.getString("userCom").equals(author.getString("id"))));
		}
		// one's own note: no notice
		assertNull(queued(author));
	}

	// ---- helpers ----

	private static JSONObject user() {
		// users is incremented before the modulo, so the second argument alternates 1, 0, 1 and so
		// on.
		return addUser("cmt" + (++users), users % 2);
	}

	private static JSONObject note(JSONObject author, String content, int releaseType) {
		JSONObject t = new JSONObject();
		t.put("userId", author.getString("id"));
		t.put("content", content);
		t.put("address", "南京市玄武区");
		t.put("releaseType", releaseType);
		t.put("comfortCount", 2);
		// Returns the stored note with its id; tests later change it under server's monitor to
		// mark it deleted or to make it an image note.
		return server.addTip(t);
	}

	private static JSONObject comment(JSONObject tip, JSONObject by, String content) {
		JSONObject c = new JSONObject();
		synchronized (server) {
			// Ids follow the list size (c0, c1 and so on), so they stay unique as long as comments
			// are only ever added.
			c.put("id", "c" + server.comments.size());
			c.put("zhitiaoId", tip.getString("id"));
			c.put("userId", by.getString("id"));
			c.put("content", content);
			c.put("time", "2024-05-01 10:00:00");
			server.comments.add(c);
			// The note's count is raised under the same lock as the comment is added, so the two
			// stay in step.
			tip.put("commentCount", tip.getIntValue("commentCount") + 1);
		}
		return c;
	}

	private static void reply(JSONObject comment, JSONObject from, JSONObject to, String content) {
		JSONObject r = new JSONObject();
		synchronized (server) {
			// Reply ids follow the same scheme: r0, r1 and so on.
			r.put("id", "r" + server.replies.size());
			r.put("commentId", comment.getString("id"));
			r.put("userCom", from.getString("id"));
			r.put("userTo", to.getString("id"));
			r.put("content", content);
			r.put("time", "2024-05-01 11:00:00");
			server.replies.add(r);
		}
	}

	/** Logs the viewer in, shows the stack and opens the comments of its top note. */
	private void open(JSONObject viewer) throws Exception {
		logIn(viewer);
		lan = startTab(startMain(), ZhiTiaoLanActivity.class);
		// The top card is loaded from the server after start, so it is polled for.
		waitFor(() -> cards().getSelectedView() != null);
		comments();
	}

	/** The top card's comment button. */
	private void comments() throws Exception {
		click(cards().getSelectedView().findViewById(R.id.iv_comment));
		screen = startNext(CommentActivity.class);
		// Waits until no request is open, so the comment list's answer is in before the screen is
		// read.
		waitFor(TestBase::noRequest);
		idle(); // the list's reply
	}

	/** The comment screen closes with the result; the tab screen gets it (the LocalActivityManager's part). */
	private void backToStack(int result) {
		assertTrue(screen.isFinishing());
		assertEquals(result, shadowOf(screen).getResultCode());
		// Hands the result to the stack screen directly, using the comment screen's Intent as the
		// request.
		shadowOf(lan).receiveResult(screen.getIntent(), result, shadowOf(screen).getResultIntent());
		idle();
	}

	private CardContainer cards() {
		return lan.findViewById(R.id.cardview);
	}

	private void send(String text) {
		((TextView) screen.findViewById(R.id.et_sendmessage)).setText(text);
		click(screen.findViewById(R.id.btn_send));
	}

	private ListView list() {
		return screen.findViewById(R.id.commentlist);
	}

	private View row(int i) {
		// idle first so the rows are laid out; i is a child index, not adjusted for scrolling.
		idle();
		return list().getChildAt(i);
	}

	private static ViewGroup replies(View row) {
		return row.findViewById(R.id.reply);
	}

	private String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** What waits at the push stand-in for the push id a user's notes name. */
	private static List<String> queued(JSONObject user) {
		// A user who never reported a push id is looked up by user id, the same id
		// chatsWithTheAuthor finds the chat using.
		String to = pushId(user);
		if (to == null) {
			to = user.getString("id");
		}
		synchronized (push) {
			// Gives the whole queue, or null when nothing was ever queued for that id.
			return push.queues.get(to);
		}
	}

	/** The push id last reported from a device the user logged in on, or null. */
	private static String pushId(JSONObject user) {
		synchronized (server) {
			// Read under server's monitor, which guards the user records.
			return user.getString("pushUserId");
		}
	}

	/** The push SDK stand-in's own settings: its "device" key is this device's identity. */
	private static SharedPreferences pushSdk() {
		// The push SDK's preferences in these tests; clearing them drops the device identity, so
		// the next bind looks like a new device.
		return app().getSharedPreferences("baidu_push_stub", Context.MODE_PRIVATE);
	}
}
