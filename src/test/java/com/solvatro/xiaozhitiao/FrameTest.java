/*
 * Drives the app's entry screens under Robolectric: the launcher forwarding to the first-run guide
 * or the splash, the four-tab main screen, the personal centre for a visitor and for a logged-in
 * user, third-party login, the unread mark on the private-message tab, and the double-back quit.
 * Tests build screens through the TestBase helpers (launch, startMain, startTab, startNext) and
 * check views, started intents, shared preferences and toasts. The quit test swaps in a
 * SecurityManager to catch System.exit, then waits for BaseActivity's static exit flag to clear so
 * that later tests in the same JVM do not exit.
 */
package com.solvatro.xiaozhitiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.activity.AddPaperActivity;
import com.solvatro.xiaozhitiao.activity.AppStartActivity;
import com.solvatro.xiaozhitiao.activity.BaseActivity;
import com.solvatro.xiaozhitiao.activity.FristWelcomeActivity;
import com.solvatro.xiaozhitiao.activity.LoginActivity;
import com.solvatro.xiaozhitiao.activity.MainActivity;
import com.solvatro.xiaozhitiao.activity.MineActivity;
import com.solvatro.xiaozhitiao.activity.PushApplication;
import com.solvatro.xiaozhitiao.activity.SelectLoginActivity;
import com.solvatro.xiaozhitiao.activity.SexActivity;
import com.solvatro.xiaozhitiao.activity.SiXinActivity;
import com.solvatro.xiaozhitiao.activity.SuggestionActivity;
import com.solvatro.xiaozhitiao.activity.UpdatePasswordActivity;
import com.solvatro.xiaozhitiao.activity.UpdateRenameActivity;
import com.solvatro.xiaozhitiao.activity.WelcomeActivity;
import com.solvatro.xiaozhitiao.activity.ZhiTiaoLanActivity;
import com.solvatro.xiaozhitiao.pushBean.ChatMessage;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.uitl.SharePreferenceUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;

/** Launcher, guide / splash, the tab screen, visitor, personal centre, third-party login, quit. */
public class FrameTest extends TestBase {

	/**
	 * TAGS, WORDS, RADIOS and TABS are parallel arrays, with index i describing one tab in host
	 * order. For example, index 1 is tag "add", label "+", R.id.add and AddPaperActivity.
	 * Reordering one array without the others breaks the tab test.
	 */
	private static final String[] TAGS = { "zhitiaolan", "add", "wode", "sixin" };
	private static final String[] WORDS = { "纸条篮", "+", "我的", "私信" };
	private static final int[] RADIOS = { R.id.zhitiaolan, R.id.add, R.id.wode, R.id.sixin };
	private static final Class<?>[] TABS = { ZhiTiaoLanActivity.class, AddPaperActivity.class, MineActivity.class,
			SiXinActivity.class };

	@Test
	public void firstRunGuideLeadsToMain() {
		// On a fresh install the launcher forwards to the guide with the "help" extra set to
		// "not". That value marks the first-run guide, as opposed to the help replay checked
		// further down.
		FristWelcomeActivity guide = launch(FristWelcomeActivity.class);
		assertEquals("not", guide.getIntent().getStringExtra("help"));
		ViewPager pager = (ViewPager) guide.findViewById(R.id.whatsnew_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// Jumps to the last of the four pages without a smooth scroll. The idle lets the page
		// listener move the indicator, so page3 gets the current-page drawable and page0 the plain
		// one.
		pager.setCurrentItem(3, false);
		idle();
		assertDrawable(R.drawable.page_now, ((ImageView) guide.findViewById(R.id.page3)).getDrawable());
		assertDrawable(R.drawable.page, ((ImageView) guide.findViewById(R.id.page0)).getDrawable());
		// The start button is searched inside the pager because it belongs to the last page's
		// view, not to the activity layout.
		click(pager.findViewById(R.id.start));
		assertTrue(guide.isFinishing());
		startNext(MainActivity.class);
	}

	@Test
	public void laterRunSplashLeadsToMainAfterItsTime() throws Exception {
		// The first launch shows the guide and records the first run, so the second launch goes to
		// the splash instead.
		launch(FristWelcomeActivity.class); // the first run is remembered
		WelcomeActivity splash = launch(WelcomeActivity.class);
		// started() only peeks, so the intent stays queued for the startNext call below.
		assertNull("moves on only after 1.8 s", started());
		waitFor(() -> started() != null && splash.isFinishing()); // the timer's thread starts, then finishes
		startNext(MainActivity.class);
	}

	@Test
	public void mainHasFourTabsEachOpensAndStoresVisitorAndStartsPush() throws Exception {
		MainActivity main = startMain();
		// MainActivity keeps a static reference to the running instance, which must be this
		// screen.
		assertSame(main, MainActivity.instance);
		// a fresh install holds the visitor, whom every screen takes as not logged in
		assertEquals(StaticUtil.USER_VISITOR, StaticUtil.getCurrUser(main).getId());
		// The read defaults to 0, so reading 1 proves the main screen wrote the flag.
		assertEquals(1, main.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("isregister", 0));
		ShadowTabHost tabs = shadowOf((TabHost) main.findViewById(R.id.tabhost));
		for (int i = 0; i < 4; i++) {
			TabHost.TabSpec spec = tabs.getSpecByTag(TAGS[i]);
			assertEquals(WORDS[i], shadowOf(spec).getIndicatorLabel());
			assertEquals(TABS[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
			// the bar shows the word under the icon, with room for it
			RadioButton radio = (RadioButton) main.findViewById(RADIOS[i]);
			assertEquals(WORDS[i], radio.getText().toString());
			// The label fits if the height inside the compound paddings (the icon sits in the top
			// padding) holds the text layout. For example, a 60 px button with 30 px top and 4 px
			// bottom padding leaves 26 px, enough for a 20 px layout.
			assertTrue(WORDS[i] + " cut off", radio.getHeight() - radio.getCompoundPaddingTop()
					- radio.getCompoundPaddingBottom() >= radio.getLayout().getHeight());
			radio.performClick(); // a radio button has no click listener of its own: its group switches
			idle();
			assertEquals(TAGS[i], tabs.getCurrentTabSpec().getTag());
			// asSubclass gives startTab the Activity class it needs. The resulting screen must be
			// a live child whose parent is the tab host's activity.
			Activity screen = startTab(main, TABS[i].asSubclass(Activity.class));
			assertFalse(screen.isFinishing());
			assertSame(main, screen.getParent());
		}
		// bound with the push service: the receiver keeps the push id the service gave this device
		SharePreferenceUtil pushSp = PushApplication.getInstance().getSpUtil();
		// The push id arrives asynchronously, so this polls until the receiver has stored a
		// non-empty id.
		waitFor(() -> pushSp.getUserId() != null && !pushSp.getUserId().isEmpty());
		// The tests lock push whenever they read its device map.
		synchronized (push) {
			assertTrue(push.devices.containsValue(pushSp.getUserId()));
		}
	}

	@Test
	public void emptyStackAddPaperGoesToPlusTab() throws Exception {
		MainActivity main = startMain();
		ZhiTiaoLanActivity stack = startTab(main, ZhiTiaoLanActivity.class);
		View addPaper = stack.findViewById(R.id.addpaper);
		// With no notes on the server, the stack's first page comes back empty, and only then does
		// the add-paper button become visible.
		waitFor(() -> addPaper.getVisibility() == View.VISIBLE);
		click(addPaper);
		// The button checks the "+" radio, and the radio group's listener is what switches the tab
		// host to "add".
		assertTrue(((RadioButton) main.findViewById(R.id.add)).isChecked());
		assertEquals("add", shadowOf((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabSpec().getTag());
	}

	@Test
	public void visitorCentreReachesLoginRegisterAndHelp() {
		MineActivity mine = startTab(startMain(), MineActivity.class);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.userlog).getVisibility());
		// A visitor sees only the login area; the items that need an account are gone.
		for (int id : new int[] { R.id.rename, R.id.update_password, R.id.feedback, R.id.exit_login }) {
			assertEquals(View.GONE, mine.findViewById(id).getVisibility());
		}
		click(mine.findViewById(R.id.logbtn));
		startNext(LoginActivity.class);
		// The first startNext took the login intent off the queue, so this one sees the register
		// screen, which begins at SexActivity.
		click(mine.findViewById(R.id.regbtn));
		startNext(SexActivity.class);
		// help shows the guide again; its start button then only closes it
		click(mine.findViewById(R.id.help));
		FristWelcomeActivity help = startNext(FristWelcomeActivity.class);
		// Any "help" value other than "not" makes the guide a help replay. Its start button
		// therefore finishes without starting anything, as the null check below shows.
		assertNotEquals("not", help.getIntent().getStringExtra("help"));
		ViewPager pager = (ViewPager) help.findViewById(R.id.whatsnew_viewpager);
		pager.setCurrentItem(3, false);
		idle();
		click(pager.findViewById(R.id.start));
		assertTrue(help.isFinishing());
		assertNull(started());
	}

	@Test
	public void userCentreReachesRenamePasswordFeedbackAndShowsNewNickname() throws Exception {
		JSONObject u = addUser("frame1", 0);
		logIn(u);
		// The controller is kept rather than just the activity, so the test can pause and resume
		// the centre around the rename.
		ActivityController<MineActivity> c = tab(startMain(), MineActivity.class).setup();
		MineActivity mine = c.get();
		TextView rename = (TextView) mine.findViewById(R.id.rename);
		assertEquals(View.GONE, mine.findViewById(R.id.userlog).getVisibility());
		assertEquals(u.getString("realName"), rename.getText().toString());
		click(mine.findViewById(R.id.update_password));
		Intent pw = startNext(UpdatePasswordActivity.class).getIntent();
		// The password screen gets the current password and user id as extras instead of reading
		// them itself.
		assertEquals(u.getString("password"), pw.getStringExtra("oldpassword"));
		assertEquals(u.getString("id"), pw.getStringExtra("userid"));
		click(mine.findViewById(R.id.feedback));
		assertEquals(u.getString("id"), startNext(SuggestionActivity.class).getIntent().getStringExtra("userid"));
		click(rename);
		UpdateRenameActivity r = startNext(UpdateRenameActivity.class);
		assertEquals(u.getString("id"), r.getIntent().getStringExtra("userid"));
		assertEquals(u.getString("realName"), r.getIntent().getStringExtra("rename"));
		// renamed there: the centre shows the new nickname when it is back in front
		c.pause();
		((TextView) r.findViewById(R.id.edit_rename)).setText("新昵称");
		// tv_clear submits the new nickname. The screen finishes only after the reply is handled,
		// hence the waitFor.
		click(r.findViewById(R.id.tv_clear));
		waitFor(r::isFinishing);
		// The nickname is re-read on resume, so the new text shows only once the centre is back in
		// front.
		c.resume();
		assertEquals("新昵称", rename.getText().toString());
	}

	@Test
	public void exitLoginStoresVisitorAndRestartsMain() {
		logIn(addUser("frame2", 1));
		MineActivity mine = startTab(startMain(), MineActivity.class);
		click(mine.findViewById(R.id.exit_login));
		assertTrue(mine.isFinishing());
		SharedPreferences user = app().getSharedPreferences("user", Context.MODE_PRIVATE);
		// Logging out stores the visitor id under user_id, keeps isregister at 1 and restarts
		// Main, whose centre then shows the login area again.
		assertEquals(StaticUtil.USER_VISITOR, user.getString("user_id", null));
		assertEquals(1, user.getInt("isregister", 0));
		MainActivity again = startNext(MainActivity.class);
		MineActivity visitor = startTab(again, MineActivity.class);
		assertEquals(View.VISIBLE, visitor.findViewById(R.id.userlog).getVisibility());
	}

	@Test
	public void thirdPartyLoginAnswersAuthFailedAndBackCloses() {
		click(startTab(startMain(), MineActivity.class).findViewById(R.id.logbtn));
		click(startNext(LoginActivity.class).findViewById(R.id.loginselect));
		SelectLoginActivity select = startNext(SelectLoginActivity.class);
		for (int id : new int[] { R.id.qq_login, R.id.weixin_login, R.id.weibo_login }) {
			// The toast record is reset per button, so each assertion sees the toast from its own
			// click.
			ShadowToast.reset();
			click(select.findViewById(id));
			// Each of the QQ, WeChat and Weibo buttons must answer with the same
			// authorization-failed toast.
			assertEquals("授权失败", lastToast());
		}
		back(select);
		assertTrue(select.isFinishing());
	}

	@Test
	public void unreadMarkOnPrivateTabGoesOffWhenRead() {
		JSONObject u = addUser("frame3", 0);
		logIn(u);
		PushApplication pa = PushApplication.getInstance();
		// Before Main starts, a partner with push id "push-9" is stored for the logged-in user,
		// with one incoming message from that id, which makes one unread conversation.
		Users partner = new Users("push-9", "ch-9", "对方", 0, 0, StaticUtil.picUrl + "male.png", "9",
				"12:00", "你好");
		pa.getUserDB().addUser(partner, u.getString("id"));
		ChatMessage m = new ChatMessage();
		m.setComing(true);
		m.setMessage("你好");
		pa.getMessageDB().add("push-9", m);
		MainActivity main = startMain();
		RadioButton sixin = (RadioButton) main.findViewById(R.id.sixin);
		SiXinActivity chats = startTab(main, SiXinActivity.class);
		// Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom order);
		// the dot drawable marks unread messages.
		assertDrawable(R.drawable.xin_gray_point, sixin.getCompoundDrawables()[1]);
		ListView list = (ListView) chats.findViewById(R.id.sixinlist);
		// Clicks row 0 using the row view its own adapter builds. That opens the conversation and
		// marks it read, and after idle the tab icon is back to its normal selector.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		idle();
		assertDrawable(R.drawable.sixin_selector, sixin.getCompoundDrawables()[1]);
	}

	@Test
	public void doubleBackOnTabQuitsAndDeletesThumbnails() throws Exception {
		MainActivity main = startMain();
		MineActivity mine = startTab(main, MineActivity.class);
		((ShadowActivityGroup) Shadow.extract(main)).setCurrentActivity(mine); // the LocalActivityManager's part
		// This file sits two directories deep under IMGFILE; quitting must remove the whole
		// directory, not just this file.
		File thumb = new File(StaticUtil.IMGFILE, "3/7/thumbnail.PNG");
		thumb.getParentFile().mkdirs();
		assertTrue(thumb.createNewFile());
		// The first back only arms the exit: it shows the toast and keeps the tab and the file.
		back(main);
		try {
			assertEquals("再按一次退出程序", lastToast());
			assertFalse(mine.isFinishing());
			assertTrue(thumb.exists());
			SecurityManager before = System.getSecurityManager();
			// With NoExit installed, System.exit throws Exited, so the second back returns to the
			// test carrying the exit status.
			System.setSecurityManager(new NoExit());
			try {
				back(main);
				fail("did not exit");
			} catch (Exited e) {
				assertEquals(0, e.status);
			} finally {
				// The previous manager is restored before anything else runs, so no other code in
				// the JVM keeps the blocking manager.
				System.setSecurityManager(before);
			}
			assertFalse(new File(StaticUtil.IMGFILE).exists());
			assertTrue(mine.isFinishing());
		} finally {
			// a later back in this JVM would really exit until the 2 s timer clears the mark
			waitFor(() -> !exitArmed());
		}
	}

	/** Starts the app from the manifest's launcher as the host does, and builds the screen it goes on to. */
	private static <T extends Activity> T launch(Class<T> next) {
		// Resolved through the package manager, so the test follows the manifest's launcher entry
		// rather than naming a class.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(AppStartActivity.class.getName(), launcher.getComponent().getClassName());
		// setup runs the launcher's lifecycle, and it must finish at once after forwarding.
		Activity start = Robolectric.buildActivity(AppStartActivity.class, launcher).setup().get();
		assertTrue(start.isFinishing());
		return startNext(next);
	}

	/** The activity the app started last, not taken. */
	private static Intent started() {
		// peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	private static void back(Activity a) {
		// Sends both halves of a key press, as a real device does, then idles so posted work runs.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void assertDrawable(int res, Drawable d) {
		// Compares the resource id Robolectric records when a drawable is loaded, since drawables
		// have no equality of their own.
		assertEquals(res, shadowOf(d).getCreatedFromResId());
	}

	private static boolean exitArmed() {
		try {
			// isExit is a private static field of BaseActivity. get(null) reads the static value,
			// which is then unboxed.
			Field f = BaseActivity.class.getDeclaredField("isExit");
			f.setAccessible(true);
			return (Boolean) f.get(null);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field turns into a test failure rather than a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** Stops System.exit in the one call that quits. */
	private static class NoExit extends SecurityManager {
		/**
		 * Left empty so that every other permission check passes, including the setSecurityManager
		 * call that puts the old manager back.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			// Throws in place of exiting and carries the status to the test; the test expects 0.
			throw new Exited(status);
		}
	}

	/**
	 * A SecurityException is unchecked, so it can leave System.exit and the back handling without
	 * being declared.
	 */
	private static class Exited extends SecurityException {
		final int status;

		Exited(int status) {
			this.status = status;
		}
	}
}
