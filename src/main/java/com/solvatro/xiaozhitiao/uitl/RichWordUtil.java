/*
 * Turns stored note content back into displayable text. parseXML strips the outer HEAD and END
 * markers, then alternates between escaped text runs and glyph sections. Each glyph's SVG is
 * rasterised at glyphPx height and a width set by its aspect ratio, then placed as an image span.
 * The result is fixed once built and read through getWords.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.solvatro.service.SvgParse;
import com.solvatro.xiaozhitiao.activity.PushApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a note's content as ContentUtil writes it: text with each handwritten glyph drawn as an
 * ImageSpan (over one U+FFFC character) glyphPx high. Content that is not in that format is plain
 * text and comes back unchanged. Malformed content throws.
 */
public class RichWordUtil {
	/**
	 * Captures the last two numbers of the viewBox attribute, its width and height. For "0 0 240
	 * 480" the lazy prefix stops at "0 0 ", giving 240 and 480.
	 */
	private static final Pattern VIEWBOX = Pattern.compile("viewBox=\"[^\"]*?([0-9.]+)[\\s,]+([0-9.]+)\"");
	private SpannableStringBuilder words;

	private RichWordUtil(SpannableStringBuilder words) {
		this.words = words;
	}

	public static RichWordUtil parseXML(String content, int glyphPx) throws Exception {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (content == null) {
			return new RichWordUtil(ssb);
		}
		if (!content.startsWith(ContentUtil.HEAD) || !content.endsWith(ContentUtil.END)
				|| content.length() < ContentUtil.HEAD.length() + ContentUtil.END.length()) {
			ssb.append(content);
			return new RichWordUtil(ssb);
		}
		String body = content.substring(ContentUtil.HEAD.length(),
				content.length() - ContentUtil.END.length());
		Context context = PushApplication.getInstance();
		int pos = 0;
		while (pos < body.length()) {
			int g = body.indexOf(ContentUtil.GLYPH_HEAD, pos);
			String text = body.substring(pos, g < 0 ? body.length() : g);
			// Real angle brackets in text are always escaped, so a raw one means the glyph markers
			// are broken.
			if (text.indexOf('<') >= 0 || text.indexOf('>') >= 0) {
				throw new Exception("bad note content at " + pos);
			}
			ssb.append(ContentUtil.unescape(text));
			if (g < 0) {
				break;
			}
			int end = body.indexOf(ContentUtil.GLYPH_END, g);
			if (end < 0) {
				throw new Exception("unclosed glyph at " + g);
			}
			String svg = ContentUtil.unescape(body.substring(
					g + ContentUtil.GLYPH_HEAD.length(), end));
			// 宽度按SVG的宽高比
			int glyphW = glyphPx;
			Matcher m = VIEWBOX.matcher(svg);
			if (m.find()) {
				float vw = Float.parseFloat(m.group(1));
				float vh = Float.parseFloat(m.group(2));
				if (vw > 0 && vh > 0) {
					// Example: a viewBox of 240 by 480 at glyphPx 60 gives a width of 30. A
					// missing or zero-sized viewBox leaves the glyph square.
					glyphW = Math.max(1, Math.round(glyphPx * vw / vh));
				}
			}
			Bitmap bitmap = SvgParse.getBitmapFromSvgString(context, svg, glyphW, glyphPx);
			BitmapDrawable d = new BitmapDrawable(context == null ? null
					: context.getResources(), bitmap);
			d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			int start = ssb.length();
			// U+FFFC is the object replacement character; the image span covers this single char.
			ssb.append('\uFFFC');
			ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start,
					ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Continues right after the glyph's closing marker.
			pos = end + ContentUtil.GLYPH_END.length();
		}
		return new RichWordUtil(ssb);
	}

	public SpannableStringBuilder getWords() {
		return words;
	}
}
