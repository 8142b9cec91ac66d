/*
 * Exercises the note stack tab against the test server: seeding notes, swiping cards away, paging
 * with 看看, burn-after-reading countdowns, comforting, and what each content type shows. @Before
 * clears the server's users, tips, comforts and note uploads, then adds three users and logs in
 * me. Pages hold five notes, newest first: browseSwipeAndLookAgain adds eight notes, so page 1 is
 * the last five added and page 2 holds 第二页1, 第二页2 and 第二页3. Time is driven by hand: swipe sends a
 * synthetic drag and advances the looper 300 ms, tick advances the main looper clock, and settle
 * waits until no request is under way.
 */
package com.solvatro.xiaozhitiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.activity.PrivateChatActivity;
import com.solvatro.xiaozhitiao.activity.ZhiTiaoLanActivity;
import com.solvatro.xiaozhitiao.adapter.CardContainer;
import com.solvatro.xiaozhitiao.model.PathInfo;
import com.solvatro.xiaozhitiao.model.SerPointser;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.view.TuYa;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The note stack (纸条篮 tab, ZhiTiaoLanActivity with SimpleCardStackAdapter over CardContainer). */
public class NoteStackTest extends TestBase {
	/**
	 * lan is the stack screen under test, reassigned by open and set directly in
	 * countdownEndsWithTheScreen.
	 */
	private JSONObject me, lily, tom;
	private ZhiTiaoLanActivity lan;

	@Before
	public void seedUsers() {
		// The tests lock server wherever they touch its collections.
		synchronized (server) {
			server.users.clear();
			server.tips.clear();
			server.comforts.clear();
			// Only note uploads under tips/ are removed. Other files stay, including
			// notes/female.png, which image() copies.
			server.files.keySet().removeIf(path -> path.startsWith("tips/"));
		}
		me = addUser("me", 0);
		lily = addUser("lily", 1);
		tom = addUser("tom", 0);
		logIn(me);
	}

	@Test
	public void browseSwipeAndLookAgain() throws Exception {
		// i runs down from 3 so that 第二页1 is added last of the three and comes first on the
		// newest-first second page.
		for (int i = 3; i >= 1; i--) tip(tom, "第二页" + i);
		tip(tom, "五");
		tip(tom, "四");
		// contentType 5 shows only the graffiti (see the shows table further down).
		tip(lily, "", "contentType", 5, "graffitiContent", graffiti(lily, "d.pathinfo"));
		// releaseType 0 makes the card anonymous. With no address given, it shows the gray pin.
		tip(tom, "看这张照片", "releaseType", 0, "contentType", 1, "imageName", image(tom, "p.png"));
		tip(lily, "今天下雨了", "address", "北京市海淀区", "comfortCount", 2, "commentCount", 3, "time", "2014-05-20 08:30:00");
		open();
		// a named text note: name, sex, address pin, time, counts, text
		assertEquals("lily", text(top(), R.id.name));
		assertEquals(R.drawable.girl, background(top(), R.id.sexImageView));
		assertEquals(R.drawable.map_red, background(top(), R.id.iv_address));
		assertEquals("北京市海淀区", text(top(), R.id.tv_address));
		// Only the date part of the note's time is shown.
		assertEquals("2014-05-20", text(top(), R.id.time));
		assertEquals("3", text(top(), R.id.tv_commentnum));
		assertEquals("2", text(top(), R.id.tv_anweinum));
		assertEquals("今天下雨了", text(top(), R.id.tv_content));
		// swiped away, the next card is on top: an anonymous one with an image
		swipe();
		assertEquals("匿名", text(top(), R.id.name));
		assertEquals(R.drawable.boy, background(top(), R.id.sexImageView));
		assertEquals(R.drawable.map_gray, background(top(), R.id.iv_address));
		assertEquals("看这张照片", text(top(), R.id.frame_content));
		View frame = top().findViewById(R.id.framelayout);
		// The image arrives asynchronously, so the test polls until the frame's background is a
		// bitmap.
		waitFor(() -> hasImage(frame));
		swipe();
		TuYa tuya = top().findViewById(R.id.v_tuya);
		waitFor(() -> drawn(tuya));
		// the page of 5 runs out: the empty view, then 看看 shows the next (shorter) page
		for (int i = 0; i < 3; i++) swipe();
		assertEmptyView(true);
		lookAgain();
		assertEquals(View.VISIBLE, cards().getVisibility());
		assertEquals("第二页1", text(top(), R.id.tv_content));
		for (int i = 0; i < 3; i++) swipe();
		assertEmptyView(true);
		// an empty page: the empty view offers writing a note, and the loading dialog is gone
		lookAgain();
		assertEmptyView(false);
		assertFalse(loadingShown());
	}

	@Test
	public void burnAfterReadingDeletesWhenTimeIsUp() throws Exception {
		JSONObject last = tip(tom, "最早的");
		for (int i = 0; i < 5; i++) tip(tom, "普通" + i);
		// server.tips holds the six notes in the order added, so index size-1-4 is 普通0. Page 2
		// begins with it if the reload is answered before the delete, and with 最早的 once the burnt
		// note is gone.
		JSONObject earlier = server.tips.get(server.tips.size() - 1 - 4);
		// Added last, so it is on top, and it is by lily rather than me, so it counts down.
		JSONObject burn = tip(lily, "阅后即焚", "fireTime", 3);
		open();
		assertTrue(countdownShown());
		// The countdown animation is picked by the fire time; 3 seconds gives timechange_3.
		assertEquals(R.anim.timechange_3, resId(((ProgressBar) lan.timeLowView.findViewById(R.id.hotNum)).getIndeterminateDrawable()));
		// 3000 ms of looper time runs the countdown to its end. settle then lets the delete and
		// the reload both finish.
		tick(3000);
		settle();
		assertTrue(deleted(burn));
		assertEquals("时间到了，只是TA一瞬间的感触", lastToast());
		assertFalse(countdownShown());
		// the next page: the delete and the reload go out together, so page 2 starts one note later or not
		String top = text(top(), R.id.tv_content);
		assertTrue(top, top.equals(last.getString("content")) || top.equals(earlier.getString("content")));
	}

	@Test
	public void comfortTheTopCard() throws Exception {
		// next is the only note beyond the first page of five. Finding it on top after the comfort
		// shows the stack moved on to the next page.
		JSONObject next = tip(tom, "下一页的");
		for (int i = 0; i < 4; i++) tip(tom, "普通" + i);
		JSONObject sad = tip(lily, "有点难过");
		open();
		click(lan.findViewById(R.id.anweita));
		settle();
		assertEquals("安慰成功,继续逛逛吧", lastToast());
		synchronized (server) {
			assertEquals(1, server.comforts.size());
			JSONObject comfort = server.comforts.get(0);
			// Both ids are joined in one string, so a mismatch shows which pair was stored.
			assertEquals(me.getString("id") + " " + sad.getString("id"), comfort.getString("userId") + " " + comfort.getString("zhitiaoId"));
			// The server raises the comfortCount of the stored note itself.
			assertEquals(1, sad.getIntValue("comfortCount"));
		}
		assertEquals(next.getString("content"), text(top(), R.id.tv_content));
	}

	@Test
	public void comfortRefusedForOwnNoteAndVisitor() throws Exception {
		tip(me, "我自己的");
		open();
		click(lan.findViewById(R.id.anweita));
		settle();
		assertEquals("去找别人吧，这是自己的纸条", lastToast());
		// a visitor (nobody logged in) is asked to log in
		app().getSharedPreferences("user", 0).edit().clear().commit();
		tip(lily, "别人的");
		open();
		click(lan.findViewById(R.id.anweita));
		settle();
		// The visitor gets a login-required dialog instead of a request, which is why no comfort
		// reaches the server.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("该功能需要用户登录", ((TextView) dialog.findViewById(R.id.textviewdialog_title)).getText().toString());
		synchronized (server) {
			assertTrue(server.comforts.isEmpty());
		}
	}

	/** A countdown still pending when the screen goes deletes nothing. */
	@Test
	public void countdownEndsWithTheScreen() throws Exception {
		JSONObject burn = tip(lily, "阅后即焚", "fireTime", 2);
		ActivityController<ZhiTiaoLanActivity> c = tab(startMain(), ZhiTiaoLanActivity.class);
		lan = c.setup().get();
		settle();
		assertTrue(countdownShown());
		// The screen is destroyed within the 2 s fire time. The tick then runs well past it, and
		// the note must survive.
		c.destroy();
		tick(3000);
		settle();
		assertFalse(deleted(burn));
	}

	/** The card index wraps at the size of the page shown and goes back to 0 with each new page. */
	@Test
	public void positionWrapsAtPageEndAndResetsOnReload() throws Exception {
		// The notes are n1 to n9, all by tom except n3 by lily. Page 1 is n9, n8, n7, n6, n5, and
		// n8 (lily, 1 s) is the one that burns.
		for (int i = 1; i <= 7; i++) tip(i == 3 ? lily : tom, "n" + i);
		JSONObject burn = tip(lily, "n8", "fireTime", 1);
		tip(tom, "n9");
		open();
		// the second card burns while the stack stands at index 1: the next page is loaded
		swipe();
		tick(1000);
		settle();
		assertTrue(deleted(burn));
		// the delete and the reload go out together: page 2 is n3 n2 n1, or n4 n3 n2 n1 when the reload is
		// answered first; either way index 1 is by another author than the top card
		boolean shifted = text(top(), R.id.tv_content).equals("n4");
		// With the delete first, 8 notes remain and page 2 is n3 n2 n1, with lily on top and tom
		// at index 1. With the reload first, page 2 is n4 n3 n2 n1, with tom on top and lily at
		// index 1.
		assertEquals(shifted ? "n4" : "n3", text(top(), R.id.tv_content));
		// chat acts on the new top card, not on index 1 of the new page
		click(lan.findViewById(R.id.sixinta));
		// getNextStartedActivity takes the chat intent off the queue.
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat partner must be the top card's author, which differs from index 1's author in
		// both orders.
		assertEquals((shifted ? tom : lily).getString("id"), ((Users) chat.getSerializableExtra("users")).getUserID());
		// a short page swiped to its end
		for (int i = shifted ? 4 : 3; i > 0; i--) swipe();
		assertEmptyView(true);
	}

	/** Only others' notes with a fire time count down, deleted that long after coming on top; one swiped away is kept.
	 * (Robolectric runs animation frames at once, moving the clock on, so times are read from the clock.) */
	@Test
	public void countdownDeletesOnlyOthersTimedNoteAtItsTime() throws Exception {
		// Newest first, the stack reads own, b, c, d. own is me's note, so its fire time is
		// ignored; b has none; c and d count down.
		JSONObject d = tip(tom, "d", "fireTime", 2);
		JSONObject c = tip(lily, "c", "fireTime", 3);
		JSONObject b = tip(lily, "b");
		JSONObject own = tip(me, "own", "fireTime", 1);
		open();
		tick(3000);
		settle();
		assertFalse(countdownShown());
		assertFalse(deleted(own));
		swipe();
		tick(3000);
		settle();
		assertFalse(countdownShown());
		swipe();
		assertTrue(countdownShown());
		// The start time is read before the swipe. Its touches span 120 ms, and d comes on top
		// when c's 250 ms fly-off ends, so d's 2 s countdown should finish between 2250 ms and
		// 2500 ms after start.
		long start = SystemClock.uptimeMillis();
		swipe();
		assertTrue(countdownShown());
		// Steps of 100 ms, at most 40 (4 s), stopping once d is deleted, so the measured time is
		// within one step.
		for (int i = 0; i < 40 && !deleted(d); i++) {
			tick(100);
			settle();
		}
		long elapsed = SystemClock.uptimeMillis() - start;
		// d came on top when c's fly-off (250 ms) ended
		assertTrue("deleted after " + elapsed + " ms", deleted(d) && elapsed >= 2250 && elapsed < 2500);
		assertEquals("时间到了，只是TA一瞬间的感触", lastToast());
		// c was swiped away before its 3 s ran out, so it is kept, as are b and own.
		assertFalse(deleted(c) || deleted(b) || deleted(own));
	}

	/** Each note carries both an image and a graffiti: its content type alone decides what the card shows. */
	@Test
	public void contentTypesDecideWhatACardShows() throws Exception {
		// Indexed by contentType: for each of the types 0 to 6, which of image, graffiti and
		// caption the card shows.
		String[] shows = { "text", "image caption", "tuya caption", "image tuya caption", "image", "tuya", "image tuya" };
		String img = image(lily, "p.png"), doodle = graffiti(lily, "d.pathinfo");
		// Every note carries the same image and graffiti, so only contentType can make the cards
		// differ.
		for (int t = 0; t <= 6; t++) {
			tip(lily, "第" + t + "种", "contentType", t, "imageName", img, "graffitiContent", doodle);
		}
		open();
		// Newest first, so type 6 is on top. Page 1 holds types 6 to 2, and page 2 holds 1 and 0.
		for (int t = 6; t >= 0; t--) {
			String e = shows[t];
			View card = top();
			View frame = card.findViewById(R.id.framelayout);
			TuYa tuya = card.findViewById(R.id.v_tuya);
			// Both loads are asynchronous. The wait also requires that the parts a type must not
			// show stay unloaded.
			waitFor(() -> hasImage(frame) == e.contains("image") && drawn(tuya) == e.contains("tuya"));
			assertEquals(e, t == 0, card.findViewById(R.id.ly_content).getVisibility() == View.VISIBLE);
			assertEquals(e, t != 0, frame.getVisibility() == View.VISIBLE);
			if (t == 0) assertEquals("第0种", text(card, R.id.tv_content));
			TextView caption = card.findViewById(R.id.frame_content);
			if (t != 0) assertEquals(e, e.contains("caption"), caption.getVisibility() == View.VISIBLE);
			if (e.contains("caption")) assertEquals("第" + t + "种", caption.getText().toString());
			if (e.contains("tuya")) assertEquals(e, View.VISIBLE, tuya.getVisibility());
			// Type 4 is image only, so the graffiti view must be hidden, not just empty.
			if (t == 4) assertEquals(e, View.GONE, tuya.getVisibility());
			swipe();
			// Swiping type 2 empties page 1, and 看看 loads types 1 and 0.
			if (t == 2) lookAgain();
		}
	}

	// ---- helpers ----

	/** A note on the server; extra fields as key, value pairs. */
	private static JSONObject tip(JSONObject author, String content, Object... fields) {
		JSONObject tip = new JSONObject();
		tip.put("userId", author.getString("id"));
		tip.put("content", content);
		// fields are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// missing value.
		for (int i = 0; i < fields.length; i += 2) tip.put((String) fields[i], fields[i + 1]);
		return server.addTip(tip);
	}

	/** An uploaded image of the author's (PNG bytes), by file name. */
	private static String image(JSONObject author, String name) {
		// Reuses the PNG bytes the server already holds at notes/female.png. The returned name is
		// what a note stores as imageName.
		return upload(author, name, server.files.get("notes/female.png"));
	}

	/** An uploaded graffiti of the author's: the bytes PathInfo.save writes for a stroke. */
	private static String graffiti(JSONObject author, String name) throws Exception {
		PathInfo info = new PathInfo();
		// One red stroke of two points, 6 px wide. PathInfo.save writes it to tuya.pathinfo in the
		// given directory, and those bytes are then uploaded.
		info.add(Arrays.asList(new SerPointser(10, 10), new SerPointser(80, 60)), Color.RED, 6f, 0, 0, 0, false, false);
		File dir = Files.createTempDirectory("tuya").toFile();
		info.save(dir.getPath());
		return upload(author, name, Files.readAllBytes(new File(dir, "tuya.pathinfo").toPath()));
	}

	/** A file the server serves as tips/<userId>/<name>, as the note upload stores it. */
	private static String upload(JSONObject author, String name, byte[] bytes) {
		synchronized (server) {
			// Stored under tips/<userId>/<name>, the path the app requests for a note's files.
			server.files.put("tips/" + author.getString("id") + "/" + name, bytes);
		}
		return name;
	}

	/** The 纸条篮 tab, once its first page has come (it asks twice: onCreate and onResume). */
	private void open() throws InterruptedException {
		// Each call builds a new main screen and stack, replacing lan.
		lan = startTab(startMain(), ZhiTiaoLanActivity.class);
		settle();
	}

	/** Waits until no app request is under way and their replies are handled. */
	private static void settle() throws InterruptedException {
		// A reply handled by idle may start another request, so the loop repeats until idle leaves
		// none under way.
		do {
			waitFor(TestBase::noRequest);
			idle(); // a reply handled here may start the next request
		} while (!noRequest());
	}

	/** 看看 on the empty view: the next page. */
	private void lookAgain() throws InterruptedException {
		click(lan.findViewById(R.id.kankan));
		settle();
	}

	private CardContainer cards() {
		return lan.findViewById(R.id.cardview);
	}

	private View top() {
		// The selected view of the CardContainer is the card on top.
		return cards().getSelectedView();
	}

	/** A finger drags the top card over half the width to the right and lets go; the card flies off. */
	private void swipe() {
		CardContainer c = cards();
		// The drag starts at the centre and ends at the right edge, half the width away, which is
		// far enough for the card to fly off.
		float x = c.getWidth() / 2f, y = c.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(c, t, MotionEvent.ACTION_DOWN, x, y);
		touch(c, t + 40, MotionEvent.ACTION_MOVE, x + c.getWidth() / 4f, y);
		touch(c, t + 80, MotionEvent.ACTION_MOVE, x + c.getWidth() / 2f, y);
		touch(c, t + 120, MotionEvent.ACTION_UP, x + c.getWidth() / 2f, y);
		// 300 ms covers the 250 ms fly-off animation.
		tick(300);
	}

	private static void touch(View v, long time, int action, float x, float y) {
		// The metaState is 0. Each event is recycled after dispatch, since obtain takes it from a
		// pool.
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Advances the main looper's clock (animations, countdown). */
	private static void tick(long millis) {
		// idleFor runs every task due within the duration and moves SystemClock forward by that
		// much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The resource a drawable was loaded from. */
	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private static int background(View parent, int id) {
		return resId(parent.findViewById(id).getBackground());
	}

	private static boolean hasImage(View v) {
		// A loaded image is set as the frame's background bitmap.
		return v.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) v.getBackground()).getBitmap() != null;
	}

	/** Whether the graffiti view holds loaded strokes (it has no stroke table before it is loaded). */
	private static boolean drawn(TuYa tuya) {
		try {
			return tuya.isHaveTuYa() == 1;
		} catch (NullPointerException notLoaded) {
			return false;
		}
	}

	private boolean countdownShown() {
		// timeLowView is null until a countdown has first been shown.
		return lan.timeLowView != null && lan.timeLowView.getVisibility() == View.VISIBLE;
	}

	private static boolean deleted(JSONObject tip) {
		synchronized (server) {
			// The server sets the deleted flag on the stored note when the app deletes it.
			return tip.getBooleanValue("deleted");
		}
	}

	/** The empty view in place of the stack; with more=false the page came back empty (write a note instead). */
	private void assertEmptyView(boolean more) {
		// In both cases the stack and its action menu are hidden; only the button offered differs.
		assertEquals(View.VISIBLE, lan.findViewById(R.id.isnull).getVisibility());
		assertEquals(View.GONE, cards().getVisibility());
		assertEquals(View.GONE, lan.findViewById(R.id.menu).getVisibility());
		assertEquals(more ? View.VISIBLE : View.GONE, lan.findViewById(R.id.kankan).getVisibility());
		assertEquals(more ? View.GONE : View.VISIBLE, lan.findViewById(R.id.addpaper).getVisibility());
	}
}
