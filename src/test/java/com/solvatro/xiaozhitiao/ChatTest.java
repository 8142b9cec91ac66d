/*
 * Drives the private-chat screen and the conversation list through Robolectric against the test
 * push service `push` and the test server `server` from TestBase. Each test logs in a fresh user
 * and waits until this device has a push id. It then creates partners whose push id is "p" plus
 * their user id, and either puts their notes on the card stack or queues their messages for this
 * device for the push SDK to fetch. Assertions read the shown rows and toasts, the app's message
 * and conversation databases, and what `push` holds for a partner. Rows are read only after pass
 * has moved the main looper's clock on, so layout and delayed clicks have run.
 */
package com.solvatro.xiaozhitiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.solvatro.xiaozhitiao.activity.MainActivity;
import com.solvatro.xiaozhitiao.activity.PrivateChatActivity;
import com.solvatro.xiaozhitiao.activity.PushApplication;
import com.solvatro.xiaozhitiao.activity.SiXinActivity;
import com.solvatro.xiaozhitiao.activity.ZhiTiaoLanActivity;
import com.solvatro.xiaozhitiao.adapter.CardContainer;
import com.solvatro.xiaozhitiao.pushBean.ChatMessage;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.service.BaiduPush;
import com.solvatro.xiaozhitiao.service.PushMessageReceiver;
import com.solvatro.xiaozhitiao.view.BadgeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

/** Private chat (PrivateChatActivity) and the conversation list (SiXinActivity) over the push stand-in. */
public class ChatTest extends TestBase {
	/**
	 * Static so that it keeps counting across the fresh instance JUnit makes for each test,
	 * keeping names such as chatme1 and chatpal2 unique for the whole run.
	 */
	private static int n;
	private JSONObject me;
	/**
	 * The tab screen started in logInAndStart; startTab opens the 私信 and 纸条篮 tabs inside it, and
	 * mark reads its tab button.
	 */
	private MainActivity main;

	/** A new user, logged in, on the tab screen, with this device bound to the push service. */
	@Before
	public void logInAndStart() throws Exception {
		PushMessageReceiver.msgListeners.clear(); // as in a new process: no screen of an earlier test listens
		PushMessageReceiver.friendListeners.clear();
		me = addUser("chatme" + (++n), 0);
		logIn(me);
		main = startMain();
		// deliver queues to myPushId, so nothing may run before the receiver has stored this
		// device's id on bind.
		waitFor(() -> myPushId() != null);
	}

	@Test
	public void chatStartsFromTheTopCard() throws Exception {
		// noteBy returns the partner it was given, and partner has already set pushUserId, so the
		// card's chat can take the author's push id from the note.
		JSONObject author = noteBy(partner(), 1);
		PrivateChatActivity chat = chatFromCard();
		assertEquals(author.getString("realName"), text(chat.getWindow().getDecorView(), R.id.tv_title));
		// the author's push id, as the author's device reported it
		assertEquals(pushIdOf(author), ((Users) chat.getIntent().getSerializableExtra("users")).getUserId());
	}

	@Test
	public void sendShowsRightStoresAndQueuesForThePartner() throws Exception {
		// The partner's push id, the key under which push keeps what is sent to the partner's
		// device.
		String to = pushIdOf(noteBy(partner(), 1));
		PrivateChatActivity chat = chatFromCard();
		TextView box = chat.findViewById(R.id.et_sendmessage);
		box.setText("你好[e01]");
		click(chat.findViewById(R.id.btn_send));
		// The input is emptied once the message is taken.
		assertEquals("", box.getText().toString());
		View row = row(chat.findViewById(R.id.chatlist), 0);
		assertTrue("sent message on the right", onRight(row));
		Spanned shown = (Spanned) ((TextView) row.findViewById(R.id.tv_chatcontent)).getText();
		// The text keeps its literal [e01], but the row renders that code as exactly one
		// ImageSpan.
		assertEquals("emoji as image", 1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		waitFor(() -> queued(to) != null);
		JSONObject sent = JSON.parseObject(queued(to));
		assertEquals("你好[e01]", sent.getString("message"));
		// The two fields differ only in case: userId carries the sender's push id and userID the
		// sender's user id, the same shape message builds for incoming ones.
		assertEquals(myPushId(), sent.getString("userId"));
		assertEquals(me.getString("id"), sent.getString("userID"));
		// Storing runs apart from the push, so the databases are polled until both the message and
		// the conversation appear.
		waitFor(() -> !messages(to).isEmpty() && !conversations().isEmpty());
		// isComing false marks an outgoing message.
		assertFalse(messages(to).get(0).isComing());
		assertEquals("你好[e01]", conversations().get(0).getContent());
	}

	@Test
	public void receivedMessageShowsLeftInTheOpenChat() throws Exception {
		JSONObject author = noteBy(partner(), 1);
		PrivateChatActivity chat = chatFromCard();
		// pushFrom returns only once the message is in the database, so the open chat's row can be
		// read right after.
		pushFrom(author, "在吗");
		View row = row(chat.findViewById(R.id.chatlist), 0);
		assertFalse("received message on the left", onRight(row));
		assertEquals("在吗", text(row, R.id.tv_chatcontent));
		// read in the open chat: no badge in the list, no mark on the tab
		assertTrue(messages(pushIdOf(author)).get(0).isReaded());
		ListView list = startTab(main, SiXinActivity.class).findViewById(R.id.sixinlist);
		// badge gives null when the row holds no BadgeView at all, unlike the hidden badge left
		// once a chat is opened from the list.
		assertNull(badge(row(list, 0)));
		assertEquals(R.drawable.sixin_selector, mark());
	}

	/** The 私信 tab's mark follows the unread rows the list has just counted. */
	@Test
	public void tabMarkShowsWhenTheShownListGetsAnUnreadRow() throws Exception {
		// The list is shown before the message arrives, so the badge and the tab mark must follow
		// a live update, not a fresh load.
		ListView list = startTab(main, SiXinActivity.class).findViewById(R.id.sixinlist);
		assertEquals(R.drawable.sixin_selector, mark());
		pushFrom(partner(), "你好");
		assertEquals("1", badge(row(list, 0)).getText().toString());
		assertEquals(R.drawable.xin_gray_point, mark());
	}

	/** Receive into the 私信 tab, then the list's tap: the chat opens and the unread marks go. */
	@Test
	public void receivedMessageIsAnUnreadRowUntilItsChatIsOpened() throws Exception {
		JSONObject partner = partner();
		pushFrom(partner, "你好");
		ListView list = startTab(main, SiXinActivity.class).findViewById(R.id.sixinlist);
		View row = row(list, 0);
		assertEquals(partner.getString("realName"), text(row, R.id.id_nickname));
		assertEquals("你好", text(row, R.id.id_message));
		assertEquals("1", badge(row).getText().toString());
		assertEquals(R.drawable.xin_gray_point, mark());
		// From x 40 to x 40: no sideways movement, so the list takes it as a tap, not a swipe.
		touch(list, 0, 40, 40); // a tap
		PrivateChatActivity chat = startNext(PrivateChatActivity.class);
		assertEquals(partner.getString("realName"), text(chat.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("你好", text(row(chat.findViewById(R.id.chatlist), 0), R.id.tv_chatcontent));
		assertTrue(messages(pushIdOf(partner)).get(0).isReaded());
		// The badge view stays in the row but turns GONE once the chat is opened, a different
		// state from the null badge of a row read in the open chat.
		assertEquals(View.GONE, badge(row(list, 0)).getVisibility());
		assertEquals(R.drawable.sixin_selector, mark());
	}

	@Test
	public void swipeMenuFollowsAndDeletes() throws Exception {
		// Two partners, so deleting one row leaves a row to check.
		JSONObject first = partner(), second = partner();
		pushFrom(first, "一");
		pushFrom(second, "二");
		ListView list = startTab(main, SiXinActivity.class).findViewById(R.id.sixinlist);
		// Row 0 is the first partner's conversation, as the attention record checked below shows.
		click(swipeOpen(list, 0).getChildAt(0)); // 关注 (the menu's first item)
		waitFor(() -> "关注成功，再去逛逛吧".equals(lastToast()));
		assertEquals(me.getString("id"), server.attentions.get(0).getString("userId"));
		assertEquals(first.getString("id"), server.attentions.get(0).getString("attentionId"));
		// swipeOpen is called again so the menu is in sight when 删除 is clicked; afterwards the
		// second partner's row sits at position 0.
		click(swipeOpen(list, 0).getChildAt(1)); // 删除 (the second)
		assertEquals(1, list.getCount());
		assertEquals(second.getString("realName"), text(row(list, 0), R.id.id_nickname));
		assertEquals(1, conversations().size());
		assertTrue("its messages deleted", messages(pushIdOf(first)).isEmpty());
	}

	@Test
	public void clearAllAsksThenEmptiesConversationsAndMessages() throws Exception {
		JSONObject partner = partner();
		pushFrom(partner, "你好");
		SiXinActivity sixin = startTab(main, SiXinActivity.class);
		ListView list = sixin.findViewById(R.id.sixinlist);
		click(sixin.findViewById(R.id.tv_clear));
		dialogButton(R.id.textviewdialog_quxiao); // changed one's mind
		assertEquals(1, list.getCount());
		click(sixin.findViewById(R.id.tv_clear));
		// Confirming empties the shown list, the stored conversations and their messages.
		dialogButton(R.id.textviewdialog_queding);
		assertEquals(0, list.getCount());
		assertTrue(conversations().isEmpty());
		assertTrue("messages deleted too", messages(pushIdOf(partner)).isEmpty());
	}

	@Test
	public void chatMenuClearsBlocksReportsAndDeletes() throws Exception {
		JSONObject partner = partner();
		String pushId = pushIdOf(partner);
		pushFrom(partner, "你好");
		SiXinActivity sixin = startTab(main, SiXinActivity.class);
		ListView list = sixin.findViewById(R.id.sixinlist);
		touch(list, 0, 40, 40); // a tap
		// Peeked, not taken; startNext takes it next, and the same Intent is handed to
		// receiveResult below so the list screen gets the chat's result.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		PrivateChatActivity chat = startNext(PrivateChatActivity.class);
		menu(chat, R.id.clearchat); // clear the history, after a confirm
		dialogButton(R.id.textviewdialog_queding);
		assertEquals(0, ((ListView) chat.findViewById(R.id.chatlist)).getCount());
		assertTrue(messages(pushId).isEmpty());
		// Clearing the history keeps the conversation, with empty content.
		assertEquals("", conversations().get(0).getContent());
		menu(chat, R.id.pingbiuser); // block
		waitFor(() -> "屏蔽成功".equals(lastToast()));
		menu(chat, R.id.accusteuser); // report the user (AccusateDialog)
		dialogButton(R.id.seqing);
		waitFor(() -> "已接受您的举报".equals(lastToast()));
		assertEquals("the partner's user id", partner.getString("id"), server.accusationsOfUsers.get(0).getString("userId"));
		// The report sent for the seqing button carries type 2.
		assertEquals(2, server.accusationsOfUsers.get(0).getIntValue("accusationType"));
		menu(chat, R.id.delsixin); // delete the conversation, after a confirm
		dialogButton(R.id.textviewdialog_queding);
		assertTrue(chat.isFinishing());
		// With result code 20 handed back, the list drops the conversation, as the lines below
		// check.
		assertEquals(20, shadowOf(chat).getResultCode());
		shadowOf(sixin).receiveResult(opened, 20, shadowOf(chat).getResultIntent()); // back to the list
		assertEquals(0, list.getCount());
		assertTrue(conversations().isEmpty());
	}

	// ---- rules and error paths the jobs rest on ----

	@Test
	public void anonymousOwnAndEmptyAreRefused() throws Exception {
		// An anonymous note (releaseType 0) on top of the stack.
		noteBy(partner(), 0);
		click(stack().findViewById(R.id.sixinta));
		assertEquals("匿名的用户不希望你打扰Ta", lastToast());
		// getNextStartedActivity takes the next started Intent, so null proves the 私信 button
		// opened nothing and leaves no Intent behind for later checks.
		assertNull("no chat opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		noteBy(me, 1); // one's own
		click(stack().findViewById(R.id.sixinta));
		assertEquals("去找别人吧，这是自己的纸条", lastToast());
		assertNull("no chat opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		String to = pushIdOf(noteBy(partner(), 1));
		PrivateChatActivity chat = chatFromCard();
		// An empty input is refused before anything is shown, pushed or stored.
		click(chat.findViewById(R.id.btn_send)); // nothing typed
		assertEquals("您还未填写消息呢!", lastToast());
		assertEquals(0, ((ListView) chat.findViewById(R.id.chatlist)).getCount());
		// Gives any background push or store time to run, so the absence checks below cannot pass
		// merely because the work has not happened yet.
		Thread.sleep(200);
		idle();
		assertNull("nothing pushed", queued(to));
		assertTrue("nothing stored", messages(to).isEmpty());
	}

	@Test
	public void failedPushIsSentAgain() throws Exception {
		String to = pushIdOf(noteBy(partner(), 1));
		PrivateChatActivity chat = chatFromCard();
		// Port 0 gets a free local port; pointing BaiduPush at it makes the first push reach a
		// socket that is closed without an answer.
		try (ServerSocket down = new ServerSocket(0)) {
			BaiduPush.url = "http://127.0.0.1:" + down.getLocalPort() + "/";
			((TextView) chat.findViewById(R.id.et_sendmessage)).setText("再发一次");
			click(chat.findViewById(R.id.btn_send));
			// Bounds the wait for the app's connection to 10 s, so the test fails instead of
			// hanging if no push is attempted.
			down.setSoTimeout(10000);
			try (Socket s = down.accept()) {
				// the push service drops the connection: BaiduPush answers send_msg_error
			}
		}
		// The working push service is back before the resend fires, so only the retry can reach
		// it.
		BaiduPush.url = push.url();
		// At most 100 rounds, each moving the main looper on by 100 ms and giving the background
		// thread 20 ms of real time; the loop ends as soon as the partner's queue holds a message.
		for (int i = 0; i < 100 && queued(to) == null; i++) {
			pass(100); // the resend waits 100 ms
			Thread.sleep(20);
		}
		assertNotNull("sent again", queued(to));
		assertEquals("再发一次", JSON.parseObject(queued(to)).getString("message"));
	}

	@Test
	public void receiverKeepsOtherChatsAndCommentNoticesOutOfTheOpenChat() throws Exception {
		noteBy(partner(), 1);
		PrivateChatActivity chat = chatFromCard();
		JSONObject other = partner();
		pushFrom(other, "别人的"); // from someone else than the open chat's partner
		// other is not the open chat's partner, so the message is stored but not shown: the chat
		// list stays at 0 while one conversation exists.
		assertEquals(0, ((ListView) chat.findViewById(R.id.chatlist)).getCount());
		assertEquals(1, conversations().size());
		// Same sender with chat set to false: a notification is posted instead of a chat message
		// being stored, so both counts below stay at 1.
		deliver(message(other, "评论了你的纸条").fluentPut("chat", false)); // a comment notice
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(nm).size() == 1);
		assertEquals("not a chat message", 1, messages(pushIdOf(other)).size());
		assertEquals(1, conversations().size());
	}

	private static String myPushId() { // stored by the receiver on bind
		return PushApplication.getInstance().getSpUtil().getUserId();
	}

	private static JSONObject partner() { // another app user, whose device has reported its push id
		JSONObject u = addUser("chatpal" + (++n), 1);
		// The push id is written into the user record under server's monitor, the lock that guards
		// the records server holds.
		synchronized (server) {
			return u.fluentPut("pushUserId", pushIdOf(u));
		}
	}

	/** Puts a note by author (releaseType 0 anonymous, 1 named) on top of the stack; returns the author. */
	private static JSONObject noteBy(JSONObject author, int releaseType) {
		// The note goes on top of the stack; the stack tab must be loaded after this for its card
		// to show.
		server.addTip(new JSONObject().fluentPut("userId", author.getString("id")).fluentPut("content", "一张纸条")
				.fluentPut("releaseType", releaseType));
		return author;
	}

	/** The 纸条篮 tab with its cards loaded. */
	private ZhiTiaoLanActivity stack() throws Exception {
		// Cards arrive from the server after the tab starts, so the child count is polled.
		ZhiTiaoLanActivity stack = startTab(main, ZhiTiaoLanActivity.class);
		CardContainer cards = stack.findViewById(R.id.cardview);
		waitFor(() -> cards.getChildCount() > 0);
		return stack;
	}

	private PrivateChatActivity chatFromCard() throws Exception {
		// The top card's 私信 button; the chat it starts is taken by startNext.
		click(stack().findViewById(R.id.sixinta));
		return startNext(PrivateChatActivity.class);
	}

	/** The push id of a partner's device. */
	private static String pushIdOf(JSONObject partner) {
		// For a user whose id is 7 this gives p7; partner stores the same value as pushUserId, so
		// the two always agree.
		return "p" + partner.getString("id");
	}

	/** What a partner's app pushes (PrivateChatActivity's message, sent with the partner's push id). */
	private static JSONObject message(JSONObject from, String text) {
		// timeSamp is the current time; chat true marks a chat message, which
		// receiverKeepsOtherChatsAndCommentNoticesOutOfTheOpenChat turns false for a comment
		// notice.
		return new JSONObject().fluentPut("timeSamp", System.currentTimeMillis()).fluentPut("message", text)
				.fluentPut("userID", from.getString("id")).fluentPut("userId", pushIdOf(from))
				.fluentPut("nickname", from.getString("realName")).fluentPut("chat", true);
	}

	/** Queues a message for this device's push id and lets the push SDK fetch and deliver it. */
	private static void deliver(JSONObject m) {
		// Keyed by this device's push id, so myPushId must already be set.
		push.queue(myPushId(), m.toJSONString());
		// Wakes the push SDK so it fetches what is queued and hands it to the receiver.
		PushManager.resumeWork(app());
	}

	private static void pushFrom(JSONObject from, String text) throws Exception {
		String pushId = pushIdOf(from);
		// Counting first lets a second message from the same partner be waited for: the wait is
		// for growth, not for a non-empty list.
		int before = messages(pushId).size();
		deliver(message(from, text));
		waitFor(() -> messages(pushId).size() > before);
	}

	private static String queued(String pushId) { // the last one the push service holds, or null
		// Read under push's monitor, the lock that guards its queues.
		synchronized (push) {
			List<String> q = push.queues.get(pushId);
			// For a queue [a, b] this gives b; a missing or empty queue gives null.
			return q == null || q.isEmpty() ? null : q.get(q.size() - 1);
		}
	}

	private static List<ChatMessage> messages(String pushId) {
		// The app's message store, keyed by the partner's push id.
		return PushApplication.getInstance().getMessageDB().find(pushId, 1, 10);
	}

	private List<Users> conversations() {
		// Conversations are stored per logged-in user id.
		return PushApplication.getInstance().getUserDB().getUser(me.getString("id"));
	}

	private static void pass(long millis) { // the clock runs on: delayed clicks, animations, layout frames
		// Advances Robolectric's main looper clock by millis and runs what falls due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static View row(ListView list, int position) { // as shown after the next layout frame
		// pass(50) runs a layout frame first; the child index is the position less the first
		// visible one, so position 3 with 2 first visible reads child 1.
		pass(50);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("no row " + position, row);
		return row;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static boolean onRight(View row) { // the head right of the text
		// Compares left edges: a head further right than the text marks a sent message.
		return row.findViewById(R.id.iv_userhead).getLeft() > row.findViewById(R.id.tv_chatcontent).getLeft();
	}

	private static BadgeView badge(View v) {
		if (v instanceof BadgeView) return (BadgeView) v;
		// Depth-first, children in order: the first BadgeView found wins, and a leaf that is not
		// one gives null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			BadgeView b = badge(((ViewGroup) v).getChildAt(i));
			if (b != null) return b;
		}
		return null;
	}

	/** The drawable on MainActivity's 私信 tab button: xin_gray_point marks unread messages. */
	private int mark() {
		TextView sixin = main.findViewById(R.id.sixin);
		// Index 1 of getCompoundDrawables is the top drawable; its shadow tells which resource it
		// was created from.
		return shadowOf(sixin.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	/** A finger on a row of the list, moved from x0 to x1 in five steps; returns the row. */
	private static View touch(ListView list, int position, float x0, float x1) {
		View row = row(list, position);
		// The row's vertical middle, so every event falls on this row.
		float y = (row.getTop() + row.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves 10 ms apart, x stepping evenly: with x0 1060 and x1 20 they land on 852,
			// 644, 436, 228 and 20.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
		}
		// UP at the last x, 60 ms after DOWN.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
		// 500 ms lets the swipe's animation and a tap's delayed click run.
		pass(500);
		return row;
	}

	/** Swipes a row left and returns its menu (the row's second child), now in sight. */
	private static ViewGroup swipeOpen(ListView list, int position) {
		// From 20 px inside the right edge to x 20: a full leftward swipe.
		View row = touch(list, position, list.getWidth() - 20, 20);
		ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(1);
		// Open means the row is scrolled by exactly its menu's width.
		assertEquals("menu shown", menu.getWidth(), row.getScrollX());
		return menu;
	}

	private static void dialogButton(int id) {
		// Clicks in the dialog shown last, so it must follow right after the click that opens that
		// dialog.
		click(ShadowDialog.getLatestDialog().findViewById(id));
	}

	private static void menu(PrivateChatActivity chat, int item) { // a ChatDialog item
		// iv_more opens the ChatDialog, whose item is then clicked as a dialog button.
		click(chat.findViewById(R.id.iv_more));
		dialogButton(item);
	}
}
