package com.solvatro.xiaozhitiao.uitl;

import android.graphics.Color;

import com.solvatro.xiaozhitiao.R;

/**
 * Constants of the note editor (AddPaperActivity, NoteTextDialog, MyNote).
 */
public class DataUtil {

	/** Input modes of the bottom_open popup, in the order AddPaperActivity.onItemClick reads them: 0 handwriting, 1 keyboard, 2 graffiti. */
	public static final String[] NOTE_TUYA_SOFT = { "手写", "键盘", "涂鸦" };
	/** Icons of the input modes, same order and length as NOTE_TUYA_SOFT. */
	public static final int[] NOTE_TUYA_SOFT_DRAWABLE = { R.drawable.bottom_pen,
			R.drawable.bottom_key, R.drawable.bottom_tuya };

	/** Handwriting colours as SVG colour names, indexed by NoteTextDialog's radio buttons: 0 black, 1 red, 2 blue. */
	public static final String[] NOTE_COLOR = { "black", "red", "blue" };
	/** The same colours as ARGB values. */
	public static final int[] NOTE_COLOR_VALUES = { Color.BLACK, Color.RED,
			Color.BLUE };

	/** what of NoteTextDialog's pen message, which AddPaperActivity.generalHandler takes. */
	public static final int FONT_SET = 30;

	/** A handwritten glyph sits in the note text as the token SVG_KEY_HEAD + n + SVG_KEY_END, e.g. "apz12uvn". */
	public static final String SVG_KEY_HEAD = "apz";
	public static final String SVG_KEY_END = "uvn";
	/** Regular expression matching one glyph token. */
	public static final String SVG_KEY_REGEX = SVG_KEY_HEAD + "[0-9]+" + SVG_KEY_END;
}
