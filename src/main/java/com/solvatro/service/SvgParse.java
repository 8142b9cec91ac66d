/*
 * Draws a small subset of SVG into a new ARGB bitmap of w×h (each side at least 1 px), which stays
 * transparent wherever nothing is drawn. One regex walks the text for svg and path tags in
 * document order. An svg tag sets the canvas transform from its viewBox, or from its width and
 * height, and every later path tag is stroked through that transform by drawPath. Path data is
 * split into command letters and numbers and fed to an android.graphics.Path, so coordinates and
 * stroke widths are both in view-box units.
 */
package com.solvatro.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders the SVG that SVGStringBuilder writes: the &lt;svg&gt; view box and its &lt;path&gt;
 * elements (absolute M, L, Q and Z commands; stroke, stroke-width, round caps), scaled
 * uniformly and centred into a transparent bitmap.
 */
public class SvgParse {
	/**
	 * Matches opening svg and path tags only; in a self-closing tag the trailing "/" lands in
	 * group 2, and ATTR ignores it.
	 */
	private static final Pattern ELEMENT = Pattern.compile("<(svg|path)\\b([^>]*)>");
	/**
	 * Only double-quoted values are read; a repeated attribute keeps its last value because the
	 * map entry is overwritten.
	 */
	private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"");
	/**
	 * A token is one command letter or one number such as "-3", ".5" or "1e-2"; spaces and commas
	 * never match, so they are skipped.
	 */
	private static final Pattern TOKEN = Pattern.compile("[MLQZmlqz]|-?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?");

	public static Bitmap getBitmapFromSvgString(Context context, String svg,
			int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// With no viewBox, width or height, the box equals the bitmap and the scale is 1.
		float boxX = 0, boxY = 0, boxW = w, boxH = h;
		Matcher m = ELEMENT.matcher(svg);
		while (m.find()) {
			Map<String, String> attrs = attrs(m.group(2));
			if ("svg".equals(m.group(1))) {
				String vb = attrs.get("viewBox");
				if (vb != null) {
					String[] v = vb.trim().split("[\\s,]+");
					boxX = Float.parseFloat(v[0]);
					boxY = Float.parseFloat(v[1]);
					boxW = Float.parseFloat(v[2]);
					boxH = Float.parseFloat(v[3]);
				} else if (attrs.get("width") != null && attrs.get("height") != null) {
					boxW = Float.parseFloat(attrs.get("width"));
					boxH = Float.parseFloat(attrs.get("height"));
				}
				// 等比缩放到w×h并居中
				float scale = Math.min(w / boxW, h / boxH);
				// Example: a 200×100 bitmap and viewBox "0 0 100 100" give scale min(2, 1) = 1, so
				// the drawing is shifted 50 px right and 0 px down to sit centred.
				canvas.translate((w - boxW * scale) / 2, (h - boxH * scale) / 2);
				canvas.scale(scale, scale);
				// The view-box origin shift is applied last, so it acts first on each point; paths
				// that come before the svg tag are drawn without any of this transform.
				canvas.translate(-boxX, -boxY);
			} else {
				drawPath(canvas, attrs);
			}
		}
		return bitmap;
	}

	private static void drawPath(Canvas canvas, Map<String, String> attrs) {
		String d = attrs.get("d");
		if (d == null) {
			return;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		String stroke = attrs.get("stroke");
		paint.setColor(stroke == null ? Color.BLACK : Color.parseColor(stroke));
		String sw = attrs.get("stroke-width");
		// The stroke width defaults to 1 view-box unit and is scaled with the canvas.
		paint.setStrokeWidth(sw == null ? 1f : Float.parseFloat(sw));

		Path path = new Path();
		Matcher t = TOKEN.matcher(d);
		char cmd = 'M';
		float[] n = new float[4];
		int count = 0;
		while (t.find()) {
			String tok = t.group();
			char c = tok.charAt(0);
			if (Character.isLetter(c)) {
				// Lowercase commands are folded to uppercase, so their numbers are taken as
				// absolute coordinates; a new letter also drops any half-read coordinates.
				cmd = Character.toUpperCase(c);
				count = 0;
				if (cmd == 'Z') {
					path.close();
				}
				continue;
			}
			n[count++] = Float.parseFloat(tok);
			// Example: "M 10 20 30 40" calls moveTo(10, 20), and the extra pair then becomes
			// lineTo(30, 40).
			if ((cmd == 'M' || cmd == 'L') && count == 2) {
				if (cmd == 'M') {
					path.moveTo(n[0], n[1]);
					cmd = 'L';// 后续坐标对按L处理
				} else {
					path.lineTo(n[0], n[1]);
				}
				count = 0;
			} else if (cmd == 'Q' && count == 4) {
				path.quadTo(n[0], n[1], n[2], n[3]);
				count = 0;
			} else if (count == 4) {
				count = 0;
			}
		}
		canvas.drawPath(path, paint);
	}

	private static Map<String, String> attrs(String s) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher a = ATTR.matcher(s);
		while (a.find()) {
			map.put(a.group(1), a.group(2));
		}
		return map;
	}
}
