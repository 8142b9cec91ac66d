/*
 * Launches the app from its manifest launcher intent under Robolectric and follows each activity
 * it starts, printing and drawing each one to a PNG under target/screens. The follow loop builds
 * an activity from the current intent, then idles the main looper until the app starts another
 * activity, which becomes the next intent. When MainActivity is reached, its first tab,
 * ZhiTiaoLanActivity, is also built and drawn once its cards or empty view appear. The two runs
 * differ only in the preferences present before launch.
 */
package com.solvatro.xiaozhitiao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.solvatro.xiaozhitiao.activity.MainActivity;
import com.solvatro.xiaozhitiao.activity.ZhiTiaoLanActivity;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn test -Pstart; not one of the tests): does the host's part under Robolectric.
 * The manifest's application and launcher start with the stand-in servers on 127.0.0.1; each activity the
 * app starts is followed, printed, and drawn to target/screens/; so is the tab MainActivity shows first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestBase {

	@Test
	public void firstRun() throws Exception {
		// Preferences start empty here, unlike laterRun, so the launcher sees no firstopen flag.
		follow("first-run");
	}

	@Test
	public void laterRun() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// commit, not apply, so the flag is written before the launcher activity reads its
		// preferences.
		app.getSharedPreferences(StaticUtil.FIRST_OPEN, Context.MODE_PRIVATE).edit().putBoolean("firstopen", true).commit();
		follow("later-run");
	}

	/**
	 * The run name prefixes every printed line and PNG file, so the two runs' screens sit side by
	 * side in one directory.
	 */
	private void follow(String run) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		// Stops when no activity was started within the wait below, or after six screens, so a
		// loop of activities cannot run forever.
		for (int step = 0; intent != null && step < 6; step++) {
			// Resolves the started component's class by name so the next screen is built with the
			// same intent and extras the app sent.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			System.out.println(run + ": reached " + type.getSimpleName());
			// An activity that finished in its own setup is reported but not drawn.
			if (!activity.isFinishing()) {
				File png = new File(dir, run + "-" + step + "-" + type.getSimpleName() + ".png");
				snapshot(activity, png);
				System.out.println(run + ": " + type.getSimpleName() + " drawn to " + png);
			}
			if (activity instanceof MainActivity) { // the tab it shows first, as the host starts it
				ZhiTiaoLanActivity tab = startTab((MainActivity) activity, ZhiTiaoLanActivity.class);
				ViewGroup cards = tab.findViewById(R.id.cardview);
				// The card list is filled from a request answered on another thread; either a card
				// or the visible empty view means the screen has settled.
				waitFor(() -> cards.getChildCount() > 0 || tab.findViewById(R.id.isnull).getVisibility() == View.VISIBLE);
				File png = new File(dir, run + "-" + step + "-tab-ZhiTiaoLanActivity.png");
				snapshot(tab, png);
				System.out.println(run + ": reached ZhiTiaoLanActivity, MainActivity's first tab, drawn to " + png);
			}
			Intent next = null;
			// 125 tries of about 20 ms give roughly 2.5 s, enough for a 1.8 s delay measured in
			// real time; each try first runs what the looper has queued.
			for (int i = 0; i < 125 && next == null; i++) { // the splash moves on after 1.8 s of real time
				idle();
				next = shadowOf(app).getNextStartedActivity();
				if (next == null) Thread.sleep(20);
			}
			intent = next;
		}
	}

	private static void snapshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out is drawn
		// into a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
