/*
 * An EditText whose content mixes typed text with glyph tokens. Each token is displayed as a
 * bitmap and backed by its SVG in bitmapTables. insertBitmap and spanJianPan create tokens and
 * their spans. LimitInputConnection sends its requests through the main-thread handler, and
 * deleteBackward removes a glyph together with its trailing zero-width space. The counted length
 * follows MyNoteLengthFilter.count.
 */
package com.solvatro.xiaozhitiao.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.solvatro.xiaozhitiao.model.PageModelInfo;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.DataUtil;
import com.solvatro.xiaozhitiao.uitl.MyNoteLengthFilter;

import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Note editor holding keyboard text and handwritten glyphs. A glyph is the token
 * DataUtil.SVG_KEY_HEAD + n + DataUtil.SVG_KEY_END covered by an ImageSpan of its bitmap and
 * followed by a zero-width space; bitmapTables maps the token to the glyph's SVG and bitmap.
 * Keyboard input goes through LimitInputConnection.
 */
public class BaseNote extends EditText {
	private static final Pattern TOKEN = Pattern.compile(DataUtil.SVG_KEY_REGEX);

	/**
	 * Keyed by the token text. Entries are only added here, so a token deleted from the text keeps
	 * its entry, which lets spanJianPan restore a pasted copy of it.
	 */
	public Hashtable<String, PageModelInfo> bitmapTables = new Hashtable<String, PageModelInfo>();
	/** Number of the next glyph token. */
	private int keyIndex = 0;

	/**
	 * Messages of LimitInputConnection: 670 puts the cursor at arg1, 980 says the limit is
	 * reached, 1500 is the IME's delete key.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		// Bound to the main looper, so every case runs on the UI thread, whatever thread sent the
		// message.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 670:
				// Clamped, because the text may have changed since the position was computed.
				setSelection(Math.max(0, Math.min(msg.arg1, length())));
				break;
			case 980:
				new ToastCustom().makeText(getContext(), "字数已达上限", 2, 200).show();
				break;
			case 1500:
				deleteBackward();
				break;
			}
		}
	};

	public BaseNote(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection target = super.onCreateInputConnection(outAttrs);
		if (target == null) {
			return null;
		}
		// A null from super, for an editor that takes no input, is passed through unwrapped.
		return new LimitInputConnection(target, false, this, handler, getContext());
	}

	/**
	 * Counted length: a glyph token counts as one character, the zero-width space after it as
	 * none (the same rule as MyNoteLengthFilter).
	 */
	public int calContentCount(String text) {
		return MyNoteLengthFilter.count(text);
	}

	/** Text size in pixels. */
	public void setDefaultTextSize(int px) {
		// Pixel units, so the size ignores the user's font scale.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
	}

	/**
	 * Inserts the glyphs at the cursor (replacing a selection), each as a new token with its
	 * bitmap, and keeps their SVG in bitmapTables. The lists are not kept.
	 */
	public void insertBitmap(List<Bitmap> bitmaps, List<StringBuilder> svgs) {
		SpannableStringBuilder glyphs = new SpannableStringBuilder();
		for (int i = 0; i < bitmaps.size(); i++) {
			String key = DataUtil.SVG_KEY_HEAD + keyIndex + DataUtil.SVG_KEY_END;
			// Skips numbers already in the table. Example: with tokens 0 and 1 present and
			// keyIndex 0, the glyph gets 2 and keyIndex becomes 3.
			while (bitmapTables.containsKey(key)) {
				keyIndex++;
				key = DataUtil.SVG_KEY_HEAD + keyIndex + DataUtil.SVG_KEY_END;
			}
			keyIndex++;
			Bitmap bitmap = bitmaps.get(i);
			// svgs must hold at least as many entries as bitmaps, paired by index.
			bitmapTables.put(key, new PageModelInfo(svgs.get(i).toString(), bitmap));
			int start = glyphs.length();
			glyphs.append(key);
			glyphs.setSpan(glyphSpan(bitmap), start, glyphs.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The zero-width space after each token counts as nothing, and deleteBackward removes
			// it together with the glyph.
			glyphs.append("\u200B");
		}
		Editable ed = getEditableText();
		int start = Math.min(getSelectionStart(), getSelectionEnd());
		int end = Math.max(getSelectionStart(), getSelectionEnd());
		// With no cursor, the glyphs go at the end.
		if (start < 0) {
			start = end = ed.length();
		}
		// Example: length 10 with selection 3..5 replaced by 4 chars gives length 12, so the
		// cursor goes to 3 + 12 - 10 + 2 = 7. If an input filter trimmed the insert, the smaller
		// growth moves the cursor back to match.
		int before = ed.length();
		// Editable.replace runs the view's input filters, so a length filter can shorten the
		// glyphs here.
		ed.replace(start, end, glyphs);
		// 光标移到插入内容之后（过滤器可能截掉一部分）
		setSelection(Math.min(ed.length(), start + ed.length() - before + (end - start)));
	}

	/**
	 * Keyboard text as it goes into the note: tokens of known glyphs in it (e.g. pasted ones) get
	 * their image span back.
	 */
	public SpannableStringBuilder spanJianPan(String text) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		Matcher m = TOKEN.matcher(text);
		while (m.find()) {
			PageModelInfo info = bitmapTables.get(m.group());
			// Tokens not in the table, or without a bitmap, stay plain text.
			if (info != null && info.getBitmap() != null) {
				ssb.setSpan(glyphSpan(info.getBitmap()), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ssb;
	}

	/**
	 * Inserts text at index (clamped). May be called from any thread: the text is copied and
	 * inserted on the UI thread.
	 */
	public void insertIntoEditText(SpannableStringBuilder text, final int index) {
		// Copied now, so later changes to the caller's builder cannot reach the posted insert.
		final SpannableStringBuilder copy = new SpannableStringBuilder(text);
		Runnable insert = new Runnable() {
			@Override
			public void run() {
				Editable ed = getEditableText();
				// The index is clamped when the insert runs, against the text as it is at that
				// moment.
				ed.insert(Math.max(0, Math.min(index, ed.length())), copy);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			insert.run();
		} else {
			handler.post(insert);
		}
	}

	/** Deletes before the cursor; a zero-width space goes together with the glyph before it. */
	private void deleteBackward() {
		// A snapshot taken before the key event, so the removed char can be checked afterwards.
		String before = getText().toString();
		int cursor = getSelectionStart();
		if (cursor > 0) {
			onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL));
			int now = getSelectionStart();
			// Repeats only when exactly one char, a zero-width space, was removed. The recursion
			// stops at position 0 or at any other char.
			if (now >= 0 && now < cursor
					&& "\u200B".equals(before.substring(now, cursor))) {
				deleteBackward();
			}
		}
	}

	private ImageSpan glyphSpan(Bitmap bitmap) {
		BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
		// Bounds at the bitmap's pixel size, so the glyph is drawn unscaled. ALIGN_BOTTOM matches
		// RichWordUtil.
		d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
	}
}
