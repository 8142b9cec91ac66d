package com.solvatro.xiaozhitiao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.activity.AddPaperActivity;
import com.solvatro.xiaozhitiao.activity.MainActivity;
import com.solvatro.xiaozhitiao.activity.ZhiTiaoLanActivity;
import com.solvatro.xiaozhitiao.adapter.CardContainer;
import com.solvatro.xiaozhitiao.model.PageModelInfo;
import com.solvatro.xiaozhitiao.model.PathInfo;
import com.solvatro.xiaozhitiao.service.LocationService;
import com.solvatro.xiaozhitiao.uitl.ContentUtil;
import com.solvatro.xiaozhitiao.uitl.RichWordUtil;
import com.solvatro.xiaozhitiao.uitl.SVGStringBuilder;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.view.HandWriteGestrueView;
import com.solvatro.xiaozhitiao.view.MyNote;
import com.solvatro.xiaozhitiao.view.TuYa;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;

/** Issue 7: writing a note on the + tab (AddPaperActivity), throwing it, and reading it on another user's stack. */
public class WriteNoteTest extends TestBase {
	private static final String G = "\u200B"; // the zero-width space after each glyph token
	private static int users;

	@Test
	public void typeAndThrow() throws Exception {
		JSONObject a = logInNew("writer");
		AddPaperActivity p = open();
		tick(1);
		assertEquals("余100字", text(p.findViewById(R.id.text_number)));
		click(p.findViewById(R.id.tv_clear));
		assertEquals("无发表内容！请输入", lastToast());
		mode(p, 1); // keyboard
		assertEquals(View.GONE, p.findViewById(R.id.gesture).getVisibility());
		type(p, "你好，小纸条");
		tick(1);
		assertEquals("余94字", text(p.findViewById(R.id.text_number)));
		JSONObject tip = throwNote(p);
		assertEquals("你好，小纸条", tip.getString("content"));
		assertEquals("0 1 0 0", tip.getString("contentType") + " " + tip.getString("releaseType") + " "
				+ tip.getString("paperType") + " " + tip.getString("hasWrite"));
		View card = topCard();
		assertEquals("你好，小纸条", text(card.findViewById(R.id.tv_content)));
		assertEquals(a.getString("realName"), text(card.findViewById(R.id.name)));
		assertEquals(View.GONE, card.findViewById(R.id.framelayout).getVisibility());
	}

	@Test
	public void handwriteGlyphs() throws Exception {
		logInNew("hand");
		AddPaperActivity p = open();
		MyNote note = (MyNote) p.findViewById(R.id.editcontent);
		write(p);
		click(p.findViewById(R.id.bottom_space));
		click(p.findViewById(R.id.bottom_font)); // NoteTextDialog: red, thickness 15
		press(ShadowDialog.getLatestDialog().findViewById(R.id.notetextdialog_hongse));
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.notetextdialog_progress)).setProgress(10);
		tapDialog(R.id.notetextdialog_queding);
		assertEquals(15f, ((HandWriteGestrueView) p.findViewById(R.id.gesture)).getGestureStrokeWidth(), 0);
		write(p);
		click(p.findViewById(R.id.bottom_enter));
		click(p.findViewById(R.id.bottom_del)); // the line break
		click(p.findViewById(R.id.bottom_del)); // the glyph with its zero-width space
		assertEquals("apz0uvn" + G + "\t", note.getText().toString());
		write(p);
		assertEquals("apz0uvn" + G + "\tapz2uvn" + G, note.getText().toString());
		assertEquals(2, note.getText().getSpans(0, note.length(), ImageSpan.class).length);
		Bitmap glyph = note.bitmapTables.get("apz2uvn").getBitmap(); // a line high, wide as the editor's aspect
		assertEquals(note.getLineHeight(), glyph.getHeight());
		assertEquals((int) (note.getLineHeight() * ((float) (note.getWidth() / 2) / (note.getHeight() / 2))), glyph.getWidth());
		tick(1);
		assertEquals("余97字", text(p.findViewById(R.id.text_number)));

		JSONObject tip = throwNote(p);
		String content = tip.getString("content");
		assertTrue(content, content.matches("<zt><g>&lt;svg .*stroke=&quot;black&quot;.*</g>\t<g>&lt;svg .*stroke=&quot;red&quot;.*</g></zt>"));
		assertEquals(1, tip.getIntValue("hasWrite"));
		assertEquals(0, tip.getIntValue("contentType"));
		Spanned words = (Spanned) ((TextView) topCard().findViewById(R.id.tv_content)).getText();
		assertEquals("\uFFFC\t\uFFFC", words.toString());
		ImageSpan[] read = words.getSpans(0, words.length(), ImageSpan.class);
		assertEquals(2, read.length);
		assertEquals(StaticUtil.dp2px(35, app()), read[1].getDrawable().getBounds().height());
	}

	@Test
	public void graffiti() throws Exception {
		JSONObject a = logInNew("painter");
		AddPaperActivity p = open();
		TuYa tuya = (TuYa) p.findViewById(R.id.tuya);
		mode(p, 2);
		assertEquals(View.VISIBLE, p.findViewById(R.id.note_bottom_tuya_ll).getVisibility());
		draw(p, 20, 20);
		assertEquals(1, tuya.isHaveTuYa());
		click(p.findViewById(R.id.note_bottom_chexiao));
		assertEquals(0, tuya.isHaveTuYa());
		click(p.findViewById(R.id.note_bottom_huifu));
		assertEquals(1, tuya.isHaveTuYa());
		click(p.findViewById(R.id.note_bottom_huabi));
		assertTrue(tuya.isclearpaint);
		draw(p, 20, 20);
		click(p.findViewById(R.id.note_bottom_huabi));
		assertFalse(tuya.isclearpaint);
		click(p.findViewById(R.id.note_bottom_qingkong));
		tapDialog(R.id.textviewdialog_quxiao);
		assertEquals(1, tuya.isHaveTuYa());
		click(p.findViewById(R.id.note_bottom_qingkong));
		tapDialog(R.id.textviewdialog_queding);
		assertEquals(0, tuya.isHaveTuYa());
		click(p.findViewById(R.id.note_bottom_tiaoseban));
		click(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.linear_color)).getChildAt(1)); // grey
		tapDialog(R.id.btnok);
		draw(p, 50, 60);

		JSONObject tip = throwNote(p);
		assertEquals(5, tip.getIntValue("contentType"));
		assertEquals("", tip.getString("content"));
		byte[] sent = server.files.get("tips/" + a.getString("id") + "/" + tip.getString("graffitiContent"));
		File local = new File(Environment.getExternalStorageDirectory(), "imagesww/tuya.pathinfo");
		assertArrayEquals(Files.readAllBytes(local.toPath()), sent);
		PathInfo info = (PathInfo) new ObjectInputStream(new ByteArrayInputStream(sent)).readObject();
		assertEquals(1, info.mSerPaths.size());
		assertEquals(0xFF444444, info.mSerPaths.get(0).color);
		assertEquals(50f, info.mSerPaths.get(0).points.get(0).x, 0);
		TuYa shown = (TuYa) topCard().findViewById(R.id.v_tuya);
		waitFor(() -> loaded(shown));
	}

	@Test
	public void image() throws Exception {
		JSONObject a = logInNew("photographer");
		AddPaperActivity p = open();
		File photo = photo(40, 34);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(p.findViewById(R.id.addimage));
		tapDialog(R.id.photo); // camera: it writes the photo where it was told, which is then cropped
		Intent camera = nextForResult(p, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(photo.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		crop(p, out);
		assertEquals(View.VISIBLE, p.findViewById(R.id.iv_closeimg).getVisibility());
		click(p.findViewById(R.id.iv_closeimg));
		tapDialog(R.id.textviewdialog_queding);
		assertEquals(View.GONE, p.findViewById(R.id.iv_closeimg).getVisibility());
		tick(1);
		click(p.findViewById(R.id.tv_clear));
		assertEquals("无发表内容！请输入", lastToast());
		pickImage(p, photo); // gallery
		JSONObject tip = throwNote(p);
		assertEquals(4, tip.getIntValue("contentType"));
		byte[] sent = server.files.get("tips/" + a.getString("id") + "/" + tip.getString("imageName"));
		assertArrayEquals(Files.readAllBytes(AddPaperActivity.imageFile.toPath()), sent);
		Bitmap stored = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		assertEquals("40x34", stored.getWidth() + "x" + stored.getHeight());
		View frame = topCard().findViewById(R.id.framelayout);
		waitFor(() -> hasImage(frame));
		assertEquals(40, ((BitmapDrawable) frame.getBackground()).getBitmap().getWidth());
	}

	@Test
	public void options() throws Exception {
		logInNew("secret");
		AddPaperActivity p = open();
		click(p.findViewById(R.id.textView3));
		assertEquals("获取位置失败！请再次获取", lastToast()); // no fix yet
		locate(31.2304, 121.4737);
		click(p.findViewById(R.id.textView3));
		waitFor(() -> text(p.findViewById(R.id.textView3)).startsWith("所在位置:北"));
		assertEquals("所在位置:北纬31.2304°, 东经121.4737°附近", text(p.findViewById(R.id.textView3)));
		click(p.findViewById(R.id.textView1));
		assertTrue(((CheckBox) p.findViewById(R.id.namebtn)).isChecked());
		click(p.findViewById(R.id.textView2));
		ListView times = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewdialog_lv);
		assertEquals(8, times.getAdapter().getCount());
		times.performItemClick(times.getAdapter().getView(3, null, times), 3, 3); // 4秒
		idle();
		assertTrue(((CheckBox) p.findViewById(R.id.firepaper)).isChecked());
		type(p, "悄悄话");
		JSONObject tip = throwNote(p);
		assertEquals("0 1 4", tip.getString("releaseType") + " " + tip.getString("paperType") + " " + tip.getString("fireTime"));
		assertEquals("北纬31.2304°, 东经121.4737°附近", tip.getString("address"));
		View card = topCard();
		assertEquals("匿名", text(card.findViewById(R.id.name)));
		assertEquals("北纬31.2304°, 东经121.4737°附近", text(card.findViewById(R.id.tv_address)));
		tick(4); // burnt on the reader's stack after 4 s
		waitFor(() -> tip.getBooleanValue("deleted"));
	}

	@Test
	public void cancel() throws Exception {
		logInNew("changer");
		AddPaperActivity p = open();
		type(p, "写错了");
		pickImage(p, photo(20, 20));
		click(p.findViewById(R.id.tv_cancle));
		tapDialog(R.id.textviewdialog_queding); // 确定: the note is emptied in place
		assertEquals("", text(p.findViewById(R.id.editcontent)));
		assertFalse(p.isFinishing());
		type(p, "重写");
		assertEquals(0, throwNote(p).getIntValue("contentType")); // the image went too
		AddPaperActivity again = open();
		click(again.findViewById(R.id.tv_cancle));
		tapDialog(R.id.textviewdialog_quxiao); // 取消: back to the main screen
		assertTrue(again.isFinishing());
		startNext(MainActivity.class);
	}

	@Test
	public void visitorGetsLoginDialogOnEveryControl() throws Exception {
		int tips = server.tips.size();
		AddPaperActivity p = open(); // nobody logged in: the app keeps a visitor
		int[] controls = { R.id.tv_clear, R.id.tv_cancle, R.id.addimage, R.id.textView1, R.id.textView2, R.id.textView3,
				R.id.namebtn, R.id.firepaper, R.id.addresstext, R.id.bottom_open, R.id.bottom_del, R.id.bottom_font,
				R.id.note_bottom_qingkong, R.id.note_bottom_tiaoseban };
		for (int id : controls) {
			int before = ShadowDialog.getShownDialogs().size();
			press(p.findViewById(id));
			assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
			assertEquals("该功能需要用户登录", text(ShadowDialog.getLatestDialog().findViewById(R.id.textviewdialog_title)));
		}
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertNull(shadowOf(p).getNextStartedActivityForResult());
		assertEquals(tips, server.tips.size());
	}

	@Test
	public void throwFailures() throws Exception {
		JSONObject ghost = JSONObject.parseObject(addUser("ghost" + ++users, 0).toJSONString());
		ghost.put("id", "404"); // a user the server does not know
		logIn(ghost);
		AddPaperActivity p = open();
		type(p, "发不出去");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		int tips = server.tips.size();
		tick(1);
		click(p.findViewById(R.id.tv_clear));
		assertEquals("网络连接出错", lastToast());
		shadowOf(cm).setActiveNetworkInfo(net);
		click(p.findViewById(R.id.tv_clear));
		waitFor(() -> "用户不存在".equals(lastToast()));
		assertFalse(p.isFinishing());
		assertEquals(tips, server.tips.size());
	}

	@Test
	public void contentTypeFollowsWhatWasWritten() throws Exception {
		JSONObject a = logInNew("mixer");
		File photo = photo(30, 20);
		// text?, image?, graffiti? -> contentType (0, 4 and 5 are thrown by the job tests)
		int[][] cases = { { 1, 1, 0, 1 }, { 1, 0, 1, 2 }, { 1, 1, 1, 3 }, { 0, 1, 1, 6 } };
		for (int[] c : cases) {
			logIn(a);
			AddPaperActivity p = open();
			String words = c[0] == 1 ? "第" + c[3] + "种" : "";
			type(p, words);
			if (c[1] == 1) pickImage(p, photo);
			if (c[2] == 1) {
				mode(p, 2);
				draw(p, 30, 30);
			}
			JSONObject tip = throwNote(p);
			assertEquals(c[3], tip.getIntValue("contentType"));
			assertEquals(words, tip.getString("content"));
			assertEquals(c[1] == 1, !tip.getString("imageName").isEmpty());
			assertEquals(c[2] == 1, !tip.getString("graffitiContent").isEmpty());
			View card = topCard();
			View frame = card.findViewById(R.id.framelayout);
			assertEquals(View.VISIBLE, frame.getVisibility());
			if (c[0] == 1) assertEquals(words, text(card.findViewById(R.id.frame_content)));
			if (c[1] == 1) waitFor(() -> hasImage(frame));
			if (c[2] == 1) waitFor(() -> loaded((TuYa) card.findViewById(R.id.v_tuya)));
		}
		// what was taken back does not count: a removed image, an undone stroke
		logIn(a);
		AddPaperActivity p = open();
		type(p, "只剩字");
		pickImage(p, photo);
		click(p.findViewById(R.id.iv_closeimg));
		tapDialog(R.id.textviewdialog_queding);
		mode(p, 2);
		draw(p, 30, 30);
		click(p.findViewById(R.id.note_bottom_chexiao));
		JSONObject tip = throwNote(p);
		assertEquals(0, tip.getIntValue("contentType"));
		assertEquals("", tip.getString("imageName") + tip.getString("graffitiContent"));
	}

	@Test
	public void glyphsCountAsOneUpToTheLimit() throws Exception {
		logInNew("counter");
		AddPaperActivity p = open();
		MyNote note = (MyNote) p.findViewById(R.id.editcontent);
		String full = "apz0uvn" + G + repeat('字', 99);
		write(p);
		note.getText().append(repeat('字', 120)); // typed after the glyph: 99 fit
		assertEquals(full, note.getText().toString());
		assertEquals(100, note.calContentCount(full));
		tick(1);
		assertEquals("余0字", text(p.findViewById(R.id.text_number)));
		write(p); // full: the glyph is not taken
		assertEquals(full, note.getText().toString());
		note.setSelection(8);
		click(p.findViewById(R.id.bottom_del)); // the glyph goes with its zero-width space
		assertEquals(repeat('字', 99), note.getText().toString());
		note.getText().insert(0, "apz7uvn" + G + "apz8uvn" + G); // room for one: whole glyphs only
		assertEquals("apz7uvn" + G + repeat('字', 99), note.getText().toString());
	}

	@Test
	public void contentRoundTrip() throws Exception {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < 5; i++) points.add(new GesturePoint(20 + i * 30, 20 + i * i * 3, i));
		Gesture stroke = new Gesture();
		stroke.addStroke(new GestureStroke(points));
		Hashtable<String, PageModelInfo> glyphs = new Hashtable<String, PageModelInfo>();
		glyphs.put("apz3uvn", new PageModelInfo(SVGStringBuilder.getSvg(200, 100, stroke, "blue", 3f, 0, 0, false).toString(), null));
		assertEquals("只有字", ContentUtil.getContent("只有字", glyphs)); // plain text goes as it is
		// markup characters, a glyph, and a token that is no glyph come back as written
		Spanned words = RichWordUtil.parseXML(ContentUtil.getContent("a<b>&\"c\" apz3uvn" + G + " apz9uvn", glyphs), 40).getWords();
		assertEquals("a<b>&\"c\" \uFFFC apz9uvn", words.toString());
		ImageSpan[] spans = words.getSpans(0, words.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals("80x40", spans[0].getDrawable().getBounds().width() + "x" + spans[0].getDrawable().getBounds().height());
		// text that itself looks like content is wrapped, so it reads back unchanged
		assertEquals("<zt>x</zt>", RichWordUtil.parseXML(ContentUtil.getContent("<zt>x</zt>", glyphs), 40).getWords().toString());
	}

	@Test
	public void pathInfoSaveAndLoad() throws Exception {
		logInNew("saver");
		AddPaperActivity p = open();
		mode(p, 2);
		draw(p, 20, 20);
		click(p.findViewById(R.id.note_bottom_huabi));
		draw(p, 20, 20);
		click(p.findViewById(R.id.note_bottom_chexiao)); // the eraser stroke is undone
		File dir = new File(app().getCacheDir(), "saved");
		((TuYa) p.findViewById(R.id.tuya)).save(dir.getPath());
		String file = new File(dir, "tuya.pathinfo").getPath();
		PathInfo info = PathInfo.load(file);
		assertEquals(2, info.mSerPaths.size());
		PathInfo.SerPath pen = info.mSerPaths.get(0), eraser = info.mSerPaths.get(1);
		float[] recorded = { 20, 20, 20, 20, 25, 22, 35, 26, 50, 32, 70, 40 }; // down, each move's start, up
		assertEquals(recorded.length / 2, pen.points.size());
		for (int i = 0; i < pen.points.size(); i++) {
			assertEquals(recorded[2 * i] + "," + recorded[2 * i + 1], pen.points.get(i).x + "," + pen.points.get(i).y);
		}
		assertEquals("ffff0000 0 false", Integer.toHexString(pen.color) + " " + pen.state + " " + pen.eraser);
		assertEquals("1 true", eraser.state + " " + eraser.eraser);
		assertEquals(8f, info.transfer(2f).get(0).getPaint().getStrokeWidth(), 0);
		// loaded again: the undone stroke stays hidden, loaded strokes cannot be undone
		TuYa again = new TuYa(p, null);
		again.init(300, file, 1, -1);
		assertEquals(1, again.isHaveTuYa());
		again.chexiao();
		assertEquals(1, again.isHaveTuYa());
		assertEquals(0, PathInfo.load(new File(dir, "none").getPath()).mSerPaths.size());
	}

	// ---- helpers ----

	private static JSONObject logInNew(String name) {
		JSONObject u = addUser(name + ++users, 0);
		logIn(u);
		return u;
	}

	private static AddPaperActivity open() {
		return startTab(startMain(), AddPaperActivity.class);
	}

	/** The input mode from the bottom_open popup: 0 handwriting, 1 keyboard, 2 graffiti. */
	private static void mode(AddPaperActivity p, int pos) {
		click(p.findViewById(R.id.bottom_open));
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.note_change_lv);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}

	private static void type(AddPaperActivity p, String s) {
		((TextView) p.findViewById(R.id.editcontent)).setText(s);
	}

	/** 发表 after the word counter's tick; returns the note as the server stored it. */
	private static JSONObject throwNote(AddPaperActivity p) throws Exception {
		int before = server.tips.size();
		tick(1);
		click(p.findViewById(R.id.tv_clear));
		waitFor(p::isFinishing);
		startNext(MainActivity.class);
		assertEquals(before + 1, server.tips.size());
		return server.tips.get(before);
	}

	/** One Z-shaped glyph on the handwriting pad: waits for the pad's worker thread, then its 1 s pause. */
	private static void write(AddPaperActivity p) throws Exception {
		HandWriteGestrueView pad = (HandWriteGestrueView) p.findViewById(R.id.gesture);
		MyNote note = (MyNote) p.findViewById(R.id.editcontent);
		int glyphs = note.bitmapTables.size();
		touch(pad, 40, 40, 60, 40, 80, 40, 100, 40, 80, 60, 60, 80, 40, 100, 60, 100, 80, 100, 100, 100);
		Field f = HandWriteGestrueView.class.getDeclaredField("dyna_ges_frist"); // what the worker thread fills
		f.setAccessible(true);
		Gesture collected = (Gesture) f.get(pad);
		waitFor(() -> collected.getStrokesCount() > 0);
		tick(1);
		assertEquals(glyphs + 1, note.bitmapTables.size());
	}

	/** A graffiti stroke; its steps change length as a finger's do (TuYa drops strokes whose steps never change). */
	private static void draw(AddPaperActivity p, float x, float y) {
		touch(p.findViewById(R.id.tuya), x, y, x + 5, y + 2, x + 15, y + 6, x + 30, y + 12, x + 50, y + 20);
	}

	/** A one-finger stroke through the points (x, y pairs). */
	private static void touch(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		int n = xy.length;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < n; i += 2) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 10, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
		idle();
	}

	/** A PNG the test writes, as a gallery or camera holds it. */
	private static File photo(int w, int h) throws Exception {
		File f = File.createTempFile("photo", ".png");
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The image from the gallery, then cropped. */
	private static void pickImage(AddPaperActivity p, File photo) throws Exception {
		click(p.findViewById(R.id.addimage));
		tapDialog(R.id.image);
		Intent gallery = nextForResult(p, Intent.ACTION_GET_CONTENT);
		assertEquals("image/*", gallery.getType());
		shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		crop(p, Uri.fromFile(photo));
	}

	/** Plays the cropper (its "data" bitmap is the picture it was given); waits for the compressed image file. */
	private static void crop(AddPaperActivity p, Uri expected) throws Exception {
		Intent crop = nextForResult(p, "com.android.camera.action.CROP");
		assertEquals(expected, crop.getData());
		assertTrue(crop.getBooleanExtra("return-data", false));
		AddPaperActivity.imageFile.delete();
		Bitmap cropped = BitmapFactory.decodeFile(crop.getData().getPath());
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor(AddPaperActivity.imageFile::exists);
	}

	private static Intent nextForResult(AddPaperActivity p, String action) {
		ShadowActivity.IntentForResult next = shadowOf(p).getNextStartedActivityForResult();
		assertNotNull("nothing started for a result", next);
		assertEquals(action, next.intent.getAction());
		return next.intent;
	}

	/** A last known position, then the location service the + tab asked for runs. */
	private static void locate(double lat, double lon) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("location service not started", started);
		} while (!LocationService.class.getName().equals(started.getComponent().getClassName()));
		Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		idle();
	}

	/** The top card of the stack as a new user sees it. */
	private static View topCard() throws Exception {
		logIn(addUser("reader" + ++users, 1));
		ZhiTiaoLanActivity z = startTab(startMain(), ZhiTiaoLanActivity.class);
		CardContainer cards = (CardContainer) z.findViewById(R.id.cardview);
		waitFor(() -> cards.getSelectedView() != null);
		return cards.getSelectedView();
	}

	private static boolean hasImage(View frame) {
		return frame.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) frame.getBackground()).getBitmap() != null;
	}

	/** A card's graffiti has arrived (TuYa keeps strokes only once loaded). */
	private static boolean loaded(TuYa t) {
		try {
			return t.isHaveTuYa() == 1;
		} catch (NullPointerException notYet) {
			return false;
		}
	}

	private static void tapDialog(int id) {
		click(ShadowDialog.getLatestDialog().findViewById(id));
	}

	/** A tap on a view that may have no click listener of its own (check boxes, radio buttons). */
	private static void press(View v) {
		v.performClick();
		idle();
	}

	private static String repeat(char c, int n) {
		return new String(new char[n]).replace('\0', c);
	}

	private static void tick(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
