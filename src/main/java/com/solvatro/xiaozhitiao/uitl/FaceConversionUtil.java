package com.solvatro.xiaozhitiao.uitl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.solvatro.xiaozhitiao.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in comments and chats: the codes "[e01]".."[e20]" in the text stand for
 * R.drawable.emoji_1..emoji_20 and are shown as image spans.
 */
public class FaceConversionUtil {
	/** Emoji codes, in the order of FACE_RES; FaceRelativeLayout's panel shows them. */
	public static final String[] FACE_CODES = new String[20];
	public static final int[] FACE_RES = {
			R.drawable.emoji_1, R.drawable.emoji_2, R.drawable.emoji_3, R.drawable.emoji_4, R.drawable.emoji_5,
			R.drawable.emoji_6, R.drawable.emoji_7, R.drawable.emoji_8, R.drawable.emoji_9, R.drawable.emoji_10,
			R.drawable.emoji_11, R.drawable.emoji_12, R.drawable.emoji_13, R.drawable.emoji_14, R.drawable.emoji_15,
			R.drawable.emoji_16, R.drawable.emoji_17, R.drawable.emoji_18, R.drawable.emoji_19, R.drawable.emoji_20 };
	static {
		for (int i = 0; i < FACE_CODES.length; i++) {
			FACE_CODES[i] = "[e" + (i < 9 ? "0" : "") + (i + 1) + "]";
		}
	}
	private static final Pattern FACE = Pattern.compile("\\[e([0-9]{2})\\]");
	private static FaceConversionUtil instance;

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/**
	 * The text with every emoji code as an image span (20dp square). null gives an empty text.
	 */
	public SpannableString getExpressionString(Context context, String text) {
		SpannableString ss = new SpannableString(text == null ? "" : text);
		int size = StaticUtil.dp2px(20, context);
		Matcher m = FACE.matcher(ss);
		while (m.find()) {
			int n = Integer.parseInt(m.group(1));
			if (n < 1 || n > FACE_RES.length) {
				continue;
			}
			Drawable d = context.getResources().getDrawable(FACE_RES[n - 1]);
			d.setBounds(0, 0, size, size);
			ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}
}
