package com.solvatro.xiaozhitiao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.android.pushservice.PushManager;
import com.solvatro.xiaozhitiao.service.BaiduPush;
import com.solvatro.xiaozhitiao.uitl.LocationUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.AppServer;
import standin.PushService;

/** Starts the stand-in app server and push service on 127.0.0.1 and points the app's settings at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
	protected static AppServer server;
	protected static PushService push;

	@BeforeClass
	public static void startServers() throws Exception {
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
		StaticUtil.url = server.url();
		StaticUtil.picUrl = server.url() + "notes/";
		StaticUtil.imgUrl = server.url() + "tips/";
		LocationUtil.url = server.url() + "geocode";
		BaiduPush.url = push.url();
		PushManager.url = push.url();
	}

	/** Runs what the main looper has queued. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (requests answer on other threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
