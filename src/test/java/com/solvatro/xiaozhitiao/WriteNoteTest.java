/*
 * Exercises the + tab, AddPaperActivity, through typing, the handwriting pad, the graffiti board,
 * images, options and cancelling, and checks both the note the server stores and the card another
 * user reads. A test logs in a fresh user, opens the tab under MainActivity, writes, and throwNote
 * publishes and returns the stored note; topCard then logs in a new reader and returns the top
 * card of ZhiTiaoLanActivity. The word counter and the pad's pause run on the main looper, so tick
 * advances its clock, while waitFor covers replies from request threads. Reflection reaches
 * private fields such as the pad's collected gesture and TuYa's stroke table.
 */
package com.solvatro.xiaozhitiao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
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
import com.solvatro.xiaozhitiao.entity.TuYaStackEntity;
import com.solvatro.xiaozhitiao.model.PageModelInfo;
import com.solvatro.xiaozhitiao.model.PathInfo;
import com.solvatro.xiaozhitiao.model.SerPointser;
import com.solvatro.xiaozhitiao.service.LocationService;
import com.solvatro.xiaozhitiao.uitl.ContentUtil;
import com.solvatro.xiaozhitiao.uitl.RichWordUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.view.HandWriteGestrueView;
import com.solvatro.xiaozhitiao.view.MyNote;
import com.solvatro.xiaozhitiao.view.TuYa;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Hashtable;

/** Writing a note on the + tab (AddPaperActivity), throwing it, and reading it on another user's stack. */
public class WriteNoteTest extends TestBase {
	/**
	 * A glyph token is seven characters followed by G, so "apz0uvn" + G takes 8 characters of the
	 * editor's text but counts as one word.
	 */
	private static final String G = "\u200B"; // the zero-width space after each glyph token
	/**
	 * Static and never reset, so names stay unique across tests while the shared server keeps
	 * every user added.
	 */
	private static int users;

	@Test
	public void typeAndThrow() throws Exception {
		JSONObject a = logInNew("writer");
		AddPaperActivity p = open();
		// One tick lets the counter run once, so it shows the full 100 on an empty note.
		tick(1);
		assertEquals("余100字", text(p, R.id.text_number));
		// Publishing an empty note only shows a toast; nothing is sent.
		tap(p, R.id.tv_clear);
		assertEquals("无发表内容！请输入", lastToast());
		mode(p, 1); // keyboard
		assertEquals(View.GONE, p.findViewById(R.id.gesture).getVisibility());
		type(p, "你好，小纸条");
		tick(1);
		// Six characters typed leave 100 - 6 = 94.
		assertEquals("余94字", text(p, R.id.text_number));
		JSONObject tip = throwNote(p);
		// A text-only note is stored with contentType 0.
		assertEquals("你好，小纸条 0 1 0 0", fields(tip, "content", "contentType", "releaseType", "paperType", "hasWrite"));
		View card = topCard();
		assertEquals("你好，小纸条", text(card, R.id.tv_content));
		assertEquals(a.getString("realName"), text(card, R.id.name));
		// A text-only card hides the frame used for images and graffiti.
		assertEquals(View.GONE, card.findViewById(R.id.framelayout).getVisibility());
	}

	@Test
	public void handwriteGlyphs() throws Exception {
		logInNew("hand");
		AddPaperActivity p = open();
		MyNote note = (MyNote) p.findViewById(R.id.editcontent);
		write(p);
		tap(p, R.id.bottom_space);
		tap(p, R.id.bottom_font); // NoteTextDialog: red, thickness 15
		// press, not click: the colour choice may have no click listener of its own.
		press(dialog().findViewById(R.id.notetextdialog_hongse));
		((SeekBar) dialog().findViewById(R.id.notetextdialog_progress)).setProgress(10);
		idle();
		tapDialog(R.id.notetextdialog_queding);
		// The bar's progress of 10 is read back as a stroke width of 15.
		assertEquals(15f, ((HandWriteGestrueView) p.findViewById(R.id.gesture)).getGestureStrokeWidth(), 0);
		write(p);
		tap(p, R.id.bottom_enter);
		// The first delete removes the line break bottom_enter added; the second removes the red
		// glyph apz1uvn, token and zero-width space together.
		tap(p, R.id.bottom_del); // the line break
		tap(p, R.id.bottom_del); // the glyph with its zero-width space
		// The space key put a tab after the first glyph.
		assertEquals("apz0uvn" + G + "\t", note.getText().toString());
		write(p);
		// Keys keep counting after a deletion, so the next glyph is apz2uvn, not apz1uvn again.
		assertEquals("apz0uvn" + G + "\tapz2uvn" + G, note.getText().toString());
		assertEquals(2, note.getText().getSpans(0, note.length(), ImageSpan.class).length);
		Bitmap glyph = note.bitmapTables.get("apz2uvn").getBitmap(); // a line high, wide as the editor's aspect
		int h = note.getLineHeight();
		// Integer halves of the editor: with a 600x300 editor and a line height of 40, the width
		// is (int) (40 * (300 / 150f)) = 80, giving "80x40".
		assertEquals((int) (h * ((float) (note.getWidth() / 2) / (note.getHeight() / 2))) + "x" + h, glyph.getWidth() + "x" + glyph.getHeight());
		tick(1);
		// Two glyphs and the tab are three words: 100 - 3 = 97.
		assertEquals("余97字", text(p, R.id.text_number));

		JSONObject tip = throwNote(p);
		String content = tip.getString("content");
		// The stored content wraps everything in zt and each glyph in g as escaped SVG, the first
		// drawn in black and the second in red, with the tab between them.
		assertTrue(content, content.matches("<zt><g>&lt;svg .*stroke=&quot;black&quot;.*</g>\t<g>&lt;svg .*stroke=&quot;red&quot;.*</g></zt>"));
		assertEquals("1 0", fields(tip, "hasWrite", "contentType"));
		Spanned words = (Spanned) ((TextView) topCard().findViewById(R.id.tv_content)).getText();
		// On the card each glyph reads as U+FFFC carrying an ImageSpan, and the tab stays as
		// written.
		assertEquals("\uFFFC\t\uFFFC", words.toString());
		ImageSpan[] read = words.getSpans(0, words.length(), ImageSpan.class);
		assertEquals(2, read.length);
		// The reader draws glyphs 35 dp high.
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
		// isHaveTuYa returns 1 while a visible stroke remains and 0 when none does.
		assertEquals(1, tuya.isHaveTuYa());
		tap(p, R.id.note_bottom_chexiao);
		assertEquals(0, tuya.isHaveTuYa());
		tap(p, R.id.note_bottom_huifu);
		assertEquals(1, tuya.isHaveTuYa());
		tap(p, R.id.note_bottom_tiaoseban); // a colour picked after a redo is for the next stroke only
		click(((ViewGroup) dialog().findViewById(R.id.linear_color)).getChildAt(1));
		tapDialog(R.id.btnok);
		Field strokes = TuYa.class.getDeclaredField("list_path");
		strokes.setAccessible(true);
		// Stroke 0 keeps red after child 1 of the palette is chosen and confirmed, so the choice
		// did not recolour the redone stroke.
		assertEquals(Color.RED, ((TuYaStackEntity) ((Hashtable<?, ?>) strokes.get(tuya)).get(0)).getPaint().getColor());
		tap(p, R.id.note_bottom_huabi);
		// huabi switches to the eraser; the second tap below switches back.
		assertTrue(tuya.isclearpaint);
		draw(p, 20, 20);
		tap(p, R.id.note_bottom_huabi);
		assertFalse(tuya.isclearpaint);
		tap(p, R.id.note_bottom_qingkong);
		// Cancelling the clear dialog keeps the strokes; confirming it removes them.
		tapDialog(R.id.textviewdialog_quxiao);
		assertEquals(1, tuya.isHaveTuYa());
		tap(p, R.id.note_bottom_qingkong);
		tapDialog(R.id.textviewdialog_queding);
		assertEquals(0, tuya.isHaveTuYa());
		tap(p, R.id.note_bottom_tiaoseban);
		click(((ViewGroup) dialog().findViewById(R.id.linear_color)).getChildAt(1)); // grey
		tapDialog(R.id.btnok);
		draw(p, 50, 60);

		JSONObject tip = throwNote(p);
		// No text: content is empty and contentType 5 is graffiti only.
		assertEquals(" 5", fields(tip, "content", "contentType"));
		// The upload is stored under tips/ plus the writer's id plus the file name the note
		// carries.
		byte[] sent = server.files.get("tips/" + a.getString("id") + "/" + tip.getString("graffitiContent"));
		File local = new File(Environment.getExternalStorageDirectory(), "imagesww/tuya.pathinfo");
		// The uploaded bytes are those of the file saved on external storage.
		assertArrayEquals(Files.readAllBytes(local.toPath()), sent);
		PathInfo info = (PathInfo) new ObjectInputStream(new ByteArrayInputStream(sent)).readObject();
		// Only the stroke drawn after clearing remains, and it carries the grey picked from child
		// 1.
		assertEquals("1 ff444444", info.mSerPaths.size() + " " + Integer.toHexString(info.mSerPaths.get(0).color));
		TuYa shown = (TuYa) topCard().findViewById(R.id.v_tuya);
		// The reader's board fills in once the graffiti file has been fetched.
		waitFor(() -> loaded(shown));
	}

	@Test
	public void image() throws Exception {
		JSONObject a = logInNew("photographer");
		AddPaperActivity p = open();
		File photo = photo(40, 34);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(p, R.id.addimage);
		tapDialog(R.id.photo); // camera: it writes the photo where it was told, which is then cropped
		Intent camera = nextForResult(p, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Plays the camera: the photo is written to the path given in EXTRA_OUTPUT before the
		// result is delivered.
		Files.copy(photo.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		crop(p, out);
		assertEquals(View.VISIBLE, p.findViewById(R.id.iv_closeimg).getVisibility());
		tap(p, R.id.iv_closeimg);
		tapDialog(R.id.textviewdialog_queding);
		// Confirming the close dialog removes the image and hides its close button.
		assertEquals(View.GONE, p.findViewById(R.id.iv_closeimg).getVisibility());
		tick(1);
		tap(p, R.id.tv_clear);
		// With the image gone the note is empty again, so publishing is refused.
		assertEquals("无发表内容！请输入", lastToast());
		pickImage(p, photo); // gallery
		JSONObject tip = throwNote(p);
		// contentType 4 is an image with no text or graffiti.
		assertEquals(4, tip.getIntValue("contentType"));
		byte[] sent = server.files.get("tips/" + a.getString("id") + "/" + tip.getString("imageName"));
		// The bytes uploaded are those of AddPaperActivity.imageFile, the compressed file crop
		// waits for.
		assertArrayEquals(Files.readAllBytes(AddPaperActivity.imageFile.toPath()), sent);
		Bitmap stored = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		// The 40x34 photo comes through the crop and upload at its own size.
		assertEquals("40x34", stored.getWidth() + "x" + stored.getHeight());
		View frame = topCard().findViewById(R.id.framelayout);
		waitFor(() -> hasImage(frame));
		// The card's frame shows the downloaded image as its background.
		assertEquals(40, ((BitmapDrawable) frame.getBackground()).getBitmap().getWidth());
	}

	@Test
	public void options() throws Exception {
		logInNew("secret");
		AddPaperActivity p = open();
		tap(p, R.id.textView3);
		// No position is known yet, so the address tap only shows a toast.
		assertEquals("获取位置失败！请再次获取", lastToast()); // no fix yet
		locate(31.2304, 121.4737);
		tap(p, R.id.textView3);
		// The address appears only after the geocode reply, which comes on a request thread.
		waitFor(() -> text(p, R.id.textView3).startsWith("所在位置:北"));
		assertEquals("所在位置:北纬31.2304°, 东经121.4737°附近", text(p, R.id.textView3));
		tap(p, R.id.textView1);
		assertTrue(((CheckBox) p.findViewById(R.id.namebtn)).isChecked());
		tap(p, R.id.textView2);
		ListView times = (ListView) dialog().findViewById(R.id.listviewdialog_lv);
		// Eight burn times are offered; position 3 is stored below as fireTime 4.
		assertEquals(8, times.getAdapter().getCount());
		times.performItemClick(times.getAdapter().getView(3, null, times), 3, 3); // 4秒
		idle();
		assertTrue(((CheckBox) p.findViewById(R.id.firepaper)).isChecked());
		type(p, "悄悄话");
		JSONObject tip = throwNote(p);
		// With the name hidden and burning chosen, releaseType becomes 0 and paperType 1, the
		// reverse of the plain note in typeAndThrow.
		assertEquals("0 1 4 北纬31.2304°, 东经121.4737°附近", fields(tip, "releaseType", "paperType", "fireTime", "address"));
		View card = topCard();
		assertEquals("匿名", text(card, R.id.name));
		assertEquals("北纬31.2304°, 东经121.4737°附近", text(card, R.id.tv_address));
		tick(4); // burnt on the reader's stack after 4 s
		// Four seconds on the reader's looper lead to the server marking the note deleted.
		waitFor(() -> tip.getBooleanValue("deleted"));
	}

	/** Thrown before the address lookup answers: the note goes without one. Closed: the word counter stops. */
	@Test
	public void throwBeforeTheAddressComesThenClose() throws Exception {
		logInNew("hasty");
		// The controller is kept so the test can destroy the screen itself later.
		ActivityController<AddPaperActivity> c = tab(startMain(), AddPaperActivity.class);
		AddPaperActivity p = c.setup().get();
		locate(31.2304, 121.4737);
		type(p, "快");
		tick(1);
		// performClick without idle: the lookup's answer is still queued when publishing starts.
		p.findViewById(R.id.textView3).performClick(); // the looper has not run the lookup's answer
		tap(p, R.id.tv_clear);
		waitFor(p::isFinishing);
		// The note just published is the last one stored, and its address is empty.
		assertEquals("", server.tips.get(server.tips.size() - 1).getString("address"));
		c.destroy();
		type(p, "再写");
		tick(1);
		// One character before destroy left 99; two more typed after it still show 99, so the
		// counter no longer runs.
		assertEquals("余99字", text(p, R.id.text_number));
	}

	@Test
	public void cancel() throws Exception {
		logInNew("changer");
		AddPaperActivity p = open();
		type(p, "写错了");
		pickImage(p, photo(20, 20));
		tap(p, R.id.tv_cancle);
		// The note stays open but is emptied.
		tapDialog(R.id.textviewdialog_queding); // 确定: the note is emptied in place
		assertEquals("", text(p, R.id.editcontent));
		assertFalse(p.isFinishing());
		type(p, "重写");
		// Only the new text remains: contentType 0, so the picked image was dropped with the old
		// text.
		assertEquals(0, throwNote(p).getIntValue("contentType")); // the image went too
		AddPaperActivity again = open();
		tap(again, R.id.tv_cancle);
		tapDialog(R.id.textviewdialog_quxiao); // 取消: back to the main screen
		assertTrue(again.isFinishing());
		// Consumes the MainActivity start that the cancel caused.
		startNext(MainActivity.class);
	}

	@Test
	public void visitorGetsLoginDialogOnEveryControl() throws Exception {
		int tips = server.tips.size();
		// No logIn call in this test, so the tab runs without a logged-in user.
		AddPaperActivity p = open(); // nobody logged in: the app keeps a visitor
		int[] controls = { R.id.tv_clear, R.id.tv_cancle, R.id.addimage, R.id.textView1, R.id.textView2, R.id.textView3,
				R.id.namebtn, R.id.firepaper, R.id.addresstext, R.id.bottom_open, R.id.bottom_del, R.id.bottom_font,
				R.id.note_bottom_qingkong, R.id.note_bottom_tiaoseban };
		for (int id : controls) {
			int before = ShadowDialog.getShownDialogs().size();
			// press, since several controls are check boxes that may not report a handled click.
			press(p.findViewById(id));
			assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
			// Every control opens the same login dialog, one new dialog per press.
			assertEquals("该功能需要用户登录", ((TextView) dialog().findViewById(R.id.textviewdialog_title)).getText().toString());
		}
		// None of the controls went further: no popup, no picker started and no note stored.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertNull(shadowOf(p).getNextStartedActivityForResult());
		assertEquals(tips, server.tips.size());
	}

	@Test
	public void contentTypeFollowsWhatWasWritten() throws Exception {
		JSONObject a = logInNew("mixer");
		File photo = photo(30, 20);
		// text?, image?, graffiti? -> contentType (0, 4 and 5 are thrown by the job tests)
		int[][] cases = { { 1, 1, 0, 1 }, { 1, 0, 1, 2 }, { 1, 1, 1, 3 }, { 0, 1, 1, 6 } };
		for (int[] c : cases) {
			// topCard logs in a reader, so the writer is logged in again at the start of every
			// round.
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
			assertEquals(words + " " + c[3], fields(tip, "content", "contentType"));
			// An image or graffiti was uploaded exactly when its file name in the note is
			// non-empty.
			assertEquals(c[1] + " " + c[2], (tip.getString("imageName").isEmpty() ? 0 : 1) + " " + (tip.getString("graffitiContent").isEmpty() ? 0 : 1));
			View card = topCard();
			View frame = card.findViewById(R.id.framelayout);
			assertEquals(View.VISIBLE, frame.getVisibility());
			// Mixed notes show their text inside the frame rather than in the plain text view.
			if (c[0] == 1) assertEquals(words, text(card, R.id.frame_content));
			if (c[1] == 1) waitFor(() -> hasImage(frame));
			if (c[2] == 1) waitFor(() -> loaded((TuYa) card.findViewById(R.id.v_tuya)));
		}
		// what was taken back does not count: a removed image, an undone stroke
		logIn(a);
		AddPaperActivity p = open();
		type(p, "只剩字");
		pickImage(p, photo);
		tap(p, R.id.iv_closeimg);
		tapDialog(R.id.textviewdialog_queding);
		mode(p, 2);
		draw(p, 30, 30);
		tap(p, R.id.note_bottom_chexiao);
		JSONObject tip = throwNote(p);
		// Only text remains: contentType 0 with empty image and graffiti names.
		assertEquals("0  ", fields(tip, "contentType", "imageName", "graffitiContent"));
	}

	@Test
	public void glyphsCountAsOneUpToTheLimit() throws Exception {
		logInNew("counter");
		AddPaperActivity p = open();
		MyNote note = (MyNote) p.findViewById(R.id.editcontent);
		// One glyph plus 99 characters is the 100-word limit.
		String full = "apz0uvn" + G + repeat('字', 99);
		write(p);
		// Of 120 characters appended after the glyph only 99 are kept.
		note.getText().append(repeat('字', 120)); // typed after the glyph: 99 fit
		assertEquals(full, note.getText().toString());
		// The token and its zero-width space count as one, so full counts 1 + 99 = 100.
		assertEquals(100, note.calContentCount(full));
		tick(1);
		assertEquals("余0字", text(p, R.id.text_number));
		// write still sees a new glyph in bitmapTables, but the full editor does not take it into
		// the text.
		write(p); // full: the glyph is not taken
		assertEquals(full, note.getText().toString());
		// Position 8 is just after the token and its zero-width space.
		note.setSelection(8);
		tap(p, R.id.bottom_del); // the glyph goes with its zero-width space
		assertEquals(repeat('字', 99), note.getText().toString());
		// With 99 characters there is room for one word, so of two glyph tokens only the first is
		// kept, never part of a token.
		note.getText().insert(0, "apz7uvn" + G + "apz8uvn" + G); // room for one: whole glyphs only
		assertEquals("apz7uvn" + G + repeat('字', 99), note.getText().toString());
	}

	@Test
	public void contentRoundTrip() throws Exception {
		Hashtable<String, PageModelInfo> glyphs = new Hashtable<String, PageModelInfo>();
		glyphs.put("apz3uvn", new PageModelInfo("<svg viewBox=\"0 0 200 100\"><path d=\"M20 20 Q60 30 180 80\" stroke=\"blue\"/></svg>", null));
		// Text without any glyph token is sent unchanged.
		assertEquals("只有字", ContentUtil.getContent("只有字", glyphs)); // plain text goes as it is
		// markup characters, a glyph, and a token that is no glyph come back as written
		Spanned words = RichWordUtil.parseXML(ContentUtil.getContent("a<b>&\"c\" apz3uvn" + G + " apz9uvn", glyphs), 40).getWords();
		// The stored glyph becomes U+FFFC, markup characters come back as typed, and apz9uvn stays
		// text because it has no zero-width space and no entry in the table.
		assertEquals("a<b>&\"c\" \uFFFC apz9uvn", words.toString());
		ImageSpan[] spans = words.getSpans(0, words.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		// The glyph is drawn 40 high and keeps its 200x100 viewBox's aspect: 40 * 2 = 80 wide.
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
		tap(p, R.id.note_bottom_huabi);
		draw(p, 20, 20);
		// The undone stroke is still saved, marked by its state.
		tap(p, R.id.note_bottom_chexiao); // the eraser stroke is undone
		File dir = new File(app().getCacheDir(), "saved");
		((TuYa) p.findViewById(R.id.tuya)).save(dir.getPath());
		String file = new File(dir, "tuya.pathinfo").getPath();
		PathInfo info = PathInfo.load(file);
		// Two strokes saved: the pen stroke and the undone eraser stroke.
		assertEquals(2, info.mSerPaths.size());
		PathInfo.SerPath pen = info.mSerPaths.get(0), eraser = info.mSerPaths.get(1);
		StringBuilder points = new StringBuilder(); // down, the start of each move, up
		for (SerPointser pt : pen.points) points.append(" ").append((int) pt.x).append(",").append((int) pt.y);
		assertEquals(" 20,20 20,20 25,22 35,26 50,32 70,40", points.toString());
		// The pen stroke is red, state 0, not an eraser; the eraser below has state 1.
		assertEquals("ffff0000 0 false", Integer.toHexString(pen.color) + " " + pen.state + " " + pen.eraser);
		assertEquals("1 true", eraser.state + " " + eraser.eraser);
		assertEquals(8f, info.transfer(2f).get(0).getPaint().getStrokeWidth(), 0);
		// loaded again: the undone stroke stays hidden, loaded strokes cannot be undone
		TuYa again = new TuYa(p, null);
		again.init(300, file, 1, -1);
		// Only the pen stroke shows after loading, and undo cannot remove it.
		assertEquals(1, again.isHaveTuYa());
		again.chexiao();
		assertEquals(1, again.isHaveTuYa());
		// After clearing, a stroke drawn by touch is undoable again, so undo leaves nothing
		// visible.
		again.clearn(); // cleared: what is drawn now can be undone
		touch(again, 20, 20, 25, 22, 35, 26, 50, 32, 70, 40);
		again.chexiao();
		assertEquals(0, again.isHaveTuYa());
		// A missing file loads as an empty list of strokes.
		assertEquals(0, PathInfo.load(new File(dir, "none").getPath()).mSerPaths.size());
	}

	/** A glyph comes out the same whatever was written or tapped before it; a tap puts the cursor before a glyph's token, not in it. */
	@Test
	public void glyphIgnoresEarlierWritingAndTaps() throws Exception {
		logInNew("small");
		AddPaperActivity p = open();
		MyNote note = (MyNote) p.findViewById(R.id.editcontent);
		// Points within a small box, far from the pad's edges.
		float[] comma = { 200, 40, 205, 45, 210, 50, 215, 55, 220, 60 }; // small writing: centred in a half-wide glyph
		write(p, comma);
		// Positions 1 to 3 fall inside the first glyph's token, and each maps back to 0, before
		// the token.
		for (int i = 1; i < 4; i++) assertEquals(0, note.caculateselectionPostion(i));
		write(p);
		// Written after the Z glyph, this comma becomes apz2uvn; after the tap below, the next one
		// becomes apz3uvn.
		write(p, comma);
		touch(p.findViewById(R.id.gesture), 250, 250, 251, 251); // a tap
		tick(1);
		write(p, comma);
		for (String key : new String[] { "apz2uvn", "apz3uvn" })
			assertEquals(note.bitmapTables.get("apz0uvn").getSvg(), note.bitmapTables.get(key).getSvg());
	}

	/** Only two fingers early in a stroke zoom; the pad's message shows; destroy stops what would use the areas it drops. */
	@Test
	public void padSecondFingerMessageAndDestroy() throws Exception {
		logInNew("pad");
		AddPaperActivity p = open();
		HandWriteGestrueView pad = (HandWriteGestrueView) p.findViewById(R.id.gesture);
		pad.showToast("提示", 10, 10);
		idle();
		// The message view is added to the window manager as a TextView with the given text.
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(p.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
				.anyMatch(v -> v instanceof TextView && "提示".equals(((TextView) v).getText().toString())));
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 20, 20));
		for (int i = 1; i <= 25; i++) pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 20 + 5 * i, 20));
		// A second finger after 25 moves does not zoom: the pad stays visible.
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 150, 20, 150, 120)); // late in the stroke
		assertEquals(View.VISIBLE, pad.getVisibility());
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 150, 20));
		idle();
		// Destroyed while the 1 s pause is pending; the tick below must then run without effect.
		pad.destroy(); // before the writing's 1 s pause ends
		tick(1);
		HandWriteGestrueView other = (HandWriteGestrueView) open().findViewById(R.id.gesture);
		other.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 20, 20));
		other.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 60, 20));
		// Drawing after destroy mid-stroke must not throw.
		other.destroy(); // mid-stroke, then drawn
		other.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
	}

	/** A second finger on the graffiti board makes a pinch, which draws no stroke. */
	@Test
	public void graffitiPinchDrawsNothing() throws Exception {
		logInNew("pincher");
		AddPaperActivity p = open();
		mode(p, 2);
		View board = p.findViewById(R.id.tuya);
		board.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 40, 40));
		// The pointer index 1 is shifted into the action, making this a second finger going down.
		board.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 40, 80, 80));
		// Both fingers move apart by d on each axis, a spreading pinch.
		for (int d : new int[] { 2, 6, 12, 20 }) board.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 40 - d, 40 - d, 80 + d, 80 + d));
		board.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 20, 20));
		assertEquals(0, ((TuYa) board).isHaveTuYa());
	}

	// ---- helpers ----

	private static JSONObject logInNew(String name) {
		// Pre-increment gives names such as writer1, different in every call.
		JSONObject u = addUser(name + ++users, 0);
		logIn(u);
		return u;
	}

	private static AddPaperActivity open() {
		return startTab(startMain(), AddPaperActivity.class);
	}

	/** The input mode from the bottom_open popup: 0 handwriting, 1 keyboard, 2 graffiti. */
	private static void mode(AddPaperActivity p, int pos) {
		tap(p, R.id.bottom_open);
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.note_change_lv);
		// Clicks through the adapter's own row view at the given position.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}

	private static void type(AddPaperActivity p, String s) {
		((TextView) p.findViewById(R.id.editcontent)).setText(s);
	}

	/** 发表 after the word counter's tick; returns the note as the server stored it. */
	private static JSONObject throwNote(AddPaperActivity p) throws Exception {
		int before = server.tips.size();
		// The counter must have run since the last change before publishing.
		tick(1);
		tap(p, R.id.tv_clear);
		waitFor(p::isFinishing);
		// Consumes the MainActivity start, so later start checks do not see it.
		startNext(MainActivity.class);
		assertEquals(before + 1, server.tips.size());
		// The new note is the one at the old size as index.
		return server.tips.get(before);
	}

	/** One Z-shaped glyph on the handwriting pad. */
	private static void write(AddPaperActivity p) throws Exception {
		write(p, 40, 40, 60, 40, 80, 40, 100, 40, 80, 60, 60, 80, 40, 100, 60, 100, 80, 100, 100, 100);
	}

	/** A one-stroke glyph through the points: waits for the pad to collect the stroke, then its 1 s pause. */
	private static void write(AddPaperActivity p, float... xy) throws Exception {
		HandWriteGestrueView pad = (HandWriteGestrueView) p.findViewById(R.id.gesture);
		MyNote note = (MyNote) p.findViewById(R.id.editcontent);
		// bitmapTables gains one entry per glyph made, so its size before the stroke is the
		// baseline for the final check.
		int glyphs = note.bitmapTables.size();
		touch(pad, xy);
		Field f = HandWriteGestrueView.class.getDeclaredField("dyna_ges_frist"); // what the pad collects the stroke into
		f.setAccessible(true);
		// The gesture the pad fills from touch events; once it holds a stroke, the 1 s pause can
		// be ticked through.
		Gesture collected = (Gesture) f.get(pad);
		waitFor(() -> collected.getStrokesCount() > 0);
		tick(1);
		assertEquals(glyphs + 1, note.bitmapTables.size());
	}

	/** A graffiti stroke; its steps change length as a finger's do (TuYa drops strokes whose steps never change). */
	private static void draw(AddPaperActivity p, float x, float y) {
		// Step lengths grow 5, 10, 15, 20 along x, with y rising with them.
		touch(p.findViewById(R.id.tuya), x, y, x + 5, y + 2, x + 15, y + 6, x + 30, y + 12, x + 50, y + 20);
	}

	/** A one-finger stroke through the points (x, y pairs). */
	private static void touch(View v, float... xy) {
		// Event times grow by 10 ms per point and all share one down time, as one gesture; at
		// least one x, y pair is needed.
		long t = SystemClock.uptimeMillis();
		int n = xy.length;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < n; i += 2) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		// The finger lifts at the last pair.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 10, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
		idle();
	}

	/** An event of as many fingers as there are points (x, y pairs). */
	private static MotionEvent fingers(int action, float... xy) {
		// Pointer ids run 0 to n - 1 in the order of the pairs; any pointer index bits stay inside
		// action as given.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A PNG the test writes, as a gallery or camera holds it. */
	private static File photo(int w, int h) throws Exception {
		// Named by size in the cache dir, so a second call for the same size overwrites the file.
		File f = new File(app().getCacheDir(), "photo" + w + "x" + h + ".png");
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The image from the gallery, then cropped. */
	private static void pickImage(AddPaperActivity p, File photo) throws Exception {
		tap(p, R.id.addimage);
		tapDialog(R.id.image);
		Intent gallery = nextForResult(p, Intent.ACTION_GET_CONTENT);
		assertEquals("image/*", gallery.getType());
		// The gallery's answer is the file's Uri, which crop then expects as its input.
		shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		crop(p, Uri.fromFile(photo));
	}

	/** Plays the cropper (its "data" bitmap is the picture it was given); waits for the compressed image file. */
	private static void crop(AddPaperActivity p, Uri expected) throws Exception {
		Intent crop = nextForResult(p, "com.android.camera.action.CROP");
		assertEquals(expected, crop.getData());
		assertTrue(crop.getBooleanExtra("return-data", false));
		// Deleted first, so the wait below sees the file written for this crop, not one left from
		// before.
		AddPaperActivity.imageFile.delete();
		// The cropper's data bitmap is decoded from the very file it was given.
		Bitmap cropped = BitmapFactory.decodeFile(crop.getData().getPath());
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor(AddPaperActivity.imageFile::exists);
	}

	private static Intent nextForResult(AddPaperActivity p, String action) {
		// Takes the next started-for-result intent, consuming it.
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
		Intent started; // the one the + tab started, among the app's started services
		// Each call consumes one started service; others the app started are skipped until
		// LocationService, so the tab must have started one.
		while (!LocationService.class.getName().equals((started = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService()).getComponent().getClassName())) ;
		// Runs the service once with flags 0 and start id 1.
		Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		idle();
	}

	/** The top card of the stack as a new user sees it. */
	private static View topCard() throws Exception {
		// A reader of sex 1 replaces the logged-in user in the preferences.
		logIn(addUser("reader" + ++users, 1));
		ZhiTiaoLanActivity z = startTab(startMain(), ZhiTiaoLanActivity.class);
		CardContainer cards = (CardContainer) z.findViewById(R.id.cardview);
		// The stack is filled from a request, so the selected card appears only after its reply.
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

	private static android.app.Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void tapDialog(int id) {
		click(dialog().findViewById(id));
	}

	/** A tap on a view that may have no click listener of its own (check boxes, radio buttons). */
	private static void press(View v) {
		// Unlike click, neither asserts that a listener ran nor clears the double-tap guard.
		v.performClick();
		idle();
	}

	private static String repeat(char c, int n) {
		// A char array starts as n zero chars, each replaced by c.
		return new String(new char[n]).replace('\0', c);
	}

	private static void tick(int seconds) {
		// Advances the main looper's clock by the seconds and runs every task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String fields(JSONObject o, String... keys) {
		// Values joined by single spaces, so an empty value leaves two spaces next to each other.
		return java.util.Arrays.stream(keys).map(o::getString).collect(java.util.stream.Collectors.joining(" "));
	}

	private static void tap(Activity a, int id) {
		click(a.findViewById(id));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
