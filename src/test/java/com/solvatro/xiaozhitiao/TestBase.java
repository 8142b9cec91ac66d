/*
 * Gives every test class one shared AppServer and PushService, started before its first test and
 * stopped after its last, and points the app's static URL settings at them before each test.
 * Because the servers outlive single tests, users and notes one test adds remain for later tests
 * in the class. Helpers let tests run the main looper, wait for replies arriving on request
 * threads, log a user in through the same shared preferences the app reads, build activities as
 * tabs under MainActivity, and tap views past the app's double-tap guard.
 */
package com.solvatro.xiaozhitiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.solvatro.xiaozhitiao.activity.MainActivity;
import com.solvatro.xiaozhitiao.dialog.CustomProgressDialog;
import com.solvatro.xiaozhitiao.service.BaiduPush;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.LocationUtil;
import com.solvatro.xiaozhitiao.uitl.MD5Util;
import com.solvatro.xiaozhitiao.uitl.OnClickUitl;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import java.util.function.BooleanSupplier;

import standin.AppServer;
import standin.PushService;

/** Starts the stand-in app server and push service on 127.0.0.1 and points the app's settings at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
	/**
	 * Static so every test in the class sees the same stored users, notes and uploaded files.
	 */
	protected static AppServer server;
	protected static PushService push;

	@BeforeClass
	public static void startServers() throws Exception {
		// Both start with argument 0; their url() values are what pointAtServers hands to the app.
		server = AppServer.start(0);
		push = PushService.start(0);
	}

	@AfterClass
	public static void stopServers() {
		server.stop();
		push.stop();
	}

	@Before
	public void pointAtServers() {
		// Runs before each test; picUrl and imgUrl are the base URL plus "notes/" and "tips/", the
		// prefixes under which uploaded files are looked up in the server's file map.
		StaticUtil.url = server.url();
		StaticUtil.picUrl = server.url() + "notes/";
		StaticUtil.imgUrl = server.url() + "tips/";
		LocationUtil.url = server.url() + "geocode";
		BaiduPush.url = push.url();
		PushManager.url = push.url();
	}

	/** Lets a test's requests and push SDK threads end within it, so none answers into the next test. */
	@After
	public void endThreads() throws InterruptedException {
		// Waits up to 10 s for each request thread or push thread still present, so a late reply
		// cannot land in the following test's state.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof AsyRequestObject || "PushManager".equals(t.getName())) {
				t.join(10000);
			}
		}
		// Runs whatever those threads posted to the main looper before the test ends.
		idle();
	}

	/** Whether no app request is under way. */
	protected static boolean noRequest() {
		// Only live AsyRequestObject threads count; a finished thread still listed is not a
		// request under way.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AsyRequestObject && t.isAlive());
	}

	/** Runs what the main looper has queued. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (requests answer on other threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 tries with a 20 ms sleep allow about 10 s; the condition is checked right after each
		// idle so posted replies are seen before sleeping.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		// One last check after the loop, so the failure message is only given when the condition
		// still does not hold.
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A user registered on the stand-in server, password "123456". */
	protected static JSONObject addUser(String userName, int sex) {
		JSONObject u = new JSONObject();
		u.put("userName", userName);
		// Stores the MD5 of the password, the form logIn later copies into the user preferences.
		u.put("password", MD5Util.md5("123456"));
		u.put("email", userName + "@example.com");
		u.put("sex", sex);
		return server.addUser(u);
	}

	/** Stores a server user as the logged-in user, with the keys LoginActivity.userMessage writes. */
	protected static void logIn(JSONObject u) {
		// Clears the file first so no key from an earlier user survives; values come from the
		// server's copy of the user, including realName and imagePath it filled in.
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear()
				.putString("user_id", u.getString("id")).putString("user_name", u.getString("userName"))
				.putString("password", u.getString("password")).putString("realname", u.getString("realName"))
				.putString("email", u.getString("email")).putInt("sex", u.getIntValue("sex"))
				.putString("imagePath", u.getString("imagePath")).putInt("isregister", 0).commit();
	}

	/** The tab screen, as the launcher reaches it. */
	protected static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * A tab's screen with MainActivity as its parent: Robolectric's TabHost records the tabs but does not
	 * start their activities, so this does the LocalActivityManager's part.
	 */
	protected static <T extends Activity> T startTab(MainActivity main, Class<T> tab) {
		// Builds, creates, starts and resumes the tab with its parent already set.
		return tab(main, tab).setup().get();
	}

	/** The same, not yet created: a test that pauses or ends the screen keeps its controller. */
	protected static <T extends Activity> ActivityController<T> tab(MainActivity main, Class<T> tab) {
		ActivityController<T> c = Robolectric.buildActivity(tab, new Intent(main, tab));
		// The parent is set before the controller's setup, so the tab's getParent() returns
		// MainActivity while it is created.
		shadowOf(c.get()).setParent(main);
		return c;
	}

	/** Builds the activity the app started last, checking its class. */
	protected static <T extends Activity> T startNext(Class<T> expected) {
		// Takes the next started intent from the application's queue, consuming it, so a later
		// call sees the activity after it.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** A user's tap: clears the double-tap guard first, since tests tap faster than people. */
	protected static void click(View v) {
		try {
			// OnClickUitl keeps the time of the last click in a static field; setting it to 0
			// makes the next tap look long after the previous one.
			Field last = OnClickUitl.class.getDeclaredField("lastClickTime");
			last.setAccessible(true);
			last.setLong(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Fails when the view has no click listener, since performClick then returns false.
		assertTrue(v.performClick());
		idle();
	}

	protected static boolean loadingShown() {
		// Counts only a CustomProgressDialog still showing, not one that was shown and dismissed.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CustomProgressDialog && d.isShowing());
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
