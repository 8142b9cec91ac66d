package com.solvatro.xiaozhitiao.uitl;

import com.solvatro.xiaozhitiao.model.PageModelInfo;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the note text as tip.content, read back by RichWordUtil.parseXML.
 * <p>
 * Text without handwritten glyphs is sent as it is. Otherwise the content is
 * {@code <zt>text<g>svg</g>text...</zt>}: text runs and each glyph's SVG, both XML-escaped
 * (&amp;amp; &amp;lt; &amp;gt; &amp;quot;). The zero-width space the editor keeps after a glyph is
 * left out. Plain text that itself starts with {@code <zt>} is wrapped too, so it reads back
 * unchanged.
 */
public class ContentUtil {
	static final String HEAD = "<zt>";
	static final String END = "</zt>";
	static final String GLYPH_HEAD = "<g>";
	static final String GLYPH_END = "</g>";
	private static final Pattern TOKEN = Pattern.compile(DataUtil.SVG_KEY_REGEX);

	public static String getContent(String text,
			Hashtable<String, PageModelInfo> bitmapTables) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(HEAD);
		boolean hasGlyph = false;
		int pos = 0;
		Matcher m = TOKEN.matcher(text);
		while (m.find()) {
			PageModelInfo info = bitmapTables == null ? null : bitmapTables.get(m.group());
			if (info == null || info.getSvg() == null) {
				continue;// 不是手写字，按普通文字保留
			}
			hasGlyph = true;
			sb.append(escape(text.substring(pos, m.start())));
			sb.append(GLYPH_HEAD).append(escape(info.getSvg())).append(GLYPH_END);
			pos = m.end();
			if (pos < text.length() && text.charAt(pos) == '\u200B') {
				pos++;
			}
		}
		if (!hasGlyph && !text.startsWith(HEAD)) {
			return text;
		}
		sb.append(escape(text.substring(pos))).append(END);
		return sb.toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&amp;", "&");
	}
}
