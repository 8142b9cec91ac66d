/*
 * An InputFilter that caps a note by its counted length rather than by its char count. filter
 * works out how much room the existing text leaves, keeps the whole input if it fits, and
 * otherwise walks it to find the longest prefix that fits. count is shared with
 * BaseNote.calContentCount, so the filter and the editor always agree on length.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the note at no more than max counted characters, counted as BaseNote.calContentCount
 * does: a glyph token counts as one, the zero-width space after it as none. Input that does not
 * fit is cut at the last whole character or glyph that fits.
 */
public class MyNoteLengthFilter implements InputFilter {
	private static final Pattern TOKEN = Pattern.compile(DataUtil.SVG_KEY_REGEX);
	private int max;

	public MyNoteLengthFilter(int max) {
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// The text as it would be without the range being replaced, so a replacement is charged
		// only for its net effect.
		String rest = dest.subSequence(0, dstart).toString()
				+ dest.subSequence(dend, dest.length()).toString();
		int room = max - count(rest);
		CharSequence input = source.subSequence(start, end);
		if (count(input.toString()) <= room) {
			// Returning null tells the framework to keep the source exactly as typed, spans
			// included.
			return null;// 全部保留
		}
		if (room <= 0) {
			// room can be negative when the existing text is already over max; all input is then
			// rejected.
			return "";
		}
		// Walk the input unit by unit (glyph token, zero-width space or plain character).
		String text = input.toString();
		Matcher m = TOKEN.matcher(text);
		int used = 0;
		int i = 0;
		while (i < text.length()) {
			int next;
			int weight;
			// find(i) searches forward from i, so a token only counts as a unit when its match
			// begins exactly at i. Otherwise one char is taken.
			if (m.find(i) && m.start() == i) {
				next = m.end();
				weight = 1;
			} else {
				next = i + 1;
				weight = text.charAt(i) == '\u200B' ? 0 : 1;
			}
			// Example: with room 1, an input of token, zero-width space, then "x" keeps the token
			// (1) and the zero-width space (0), and stops at "x". A token is never split.
			if (used + weight > room) {
				break;
			}
			used += weight;
			i = next;
		}
		return input.subSequence(0, i);
	}

	/**
	 * Counted length of a text: each glyph token is one, zero-width spaces are none.
	 */
	public static int count(String text) {
		if (text == null) {
			return 0;
		}
		// Each token collapses to a single '#', and the zero-width spaces are then dropped, so the
		// remaining length is the count.
		return TOKEN.matcher(text).replaceAll("#").replace("\u200B", "").length();
	}
}
