/*
 * Serialises a Gesture as SVG markup. It writes a header sized to the writing area (halved in
 * width for small writing), then one path per stroke. Each path traces the same midpoint-quadratic
 * curve that Gesture.toPath draws. All coordinates are shifted by dx and offY and rounded to one
 * decimal.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.gesture.Gesture;
import android.gesture.GestureStroke;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Writes a handwritten gesture as an SVG document: one &lt;path&gt; per stroke (M, Q and L
 * commands, absolute coordinates), which SvgParse renders back.
 */
public class SVGStringBuilder {

	/**
	 * @param svgWidth  width of the writing area (the editor)
	 * @param svgHeight height of the writing area
	 * @param gesture   the strokes
	 * @param color     SVG colour name, e.g. "black"
	 * @param width     stroke width in writing-area pixels
	 * @param offX      x offset added to every point
	 * @param offY      y offset added to every point
	 * @param small     small writing: the glyph is half as wide, so the view box is halved and
	 *                  the strokes are centred in it horizontally
	 */
	public static StringBuilder getSvg(int svgWidth, int svgHeight,
			Gesture gesture, String color, float width, float offX, float offY,
			boolean small) {
		float boxW = small ? svgWidth / 2f : svgWidth;
		float dx = offX;
		if (small) {
			RectF box = gesture.getBoundingBox();
			// offX is ignored when small. Example: svgWidth 400 gives boxW 200, and a box centred
			// at x 300 gives dx = 100 - 300 = -200, so that centre lands at 100.
			dx = boxW / 2f - box.centerX();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"")
				.append(num(boxW)).append("\" height=\"").append(svgHeight)
				.append("\" viewBox=\"0 0 ").append(num(boxW)).append(' ')
				.append(svgHeight).append("\">");
		ArrayList<GestureStroke> strokes = gesture.getStrokes();
		for (GestureStroke stroke : strokes) {
			// points is a flat x,y array. A stroke without even one point is skipped.
			float[] p = stroke.points;
			if (p == null || p.length < 2) {
				continue;
			}
			sb.append("<path d=\"M").append(num(p[0] + dx)).append(' ')
					.append(num(p[1] + offY));
			float lastX = p[0];
			float lastY = p[1];
			// 与Gesture.toPath一样：以相邻两点的中点做二次贝塞尔曲线
			for (int i = 2; i + 1 < p.length; i += 2) {
				float x = p[i];
				float y = p[i + 1];
				// Example: points (0,0), (10,0), (20,10) give M0 0, Q0 0 5 0, Q10 0 15 5, then L20
				// 10. A single-point stroke becomes M and L to the same point, which the round cap
				// draws as a dot.
				sb.append(" Q").append(num(lastX + dx)).append(' ')
						.append(num(lastY + offY)).append(' ')
						.append(num((x + lastX) / 2 + dx)).append(' ')
						.append(num((y + lastY) / 2 + offY));
				lastX = x;
				lastY = y;
			}
			sb.append(" L").append(num(lastX + dx)).append(' ')
					.append(num(lastY + offY));
			sb.append("\" fill=\"none\" stroke=\"").append(color)
					.append("\" stroke-width=\"").append(num(width))
					.append("\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>");
		}
		sb.append("</svg>");
		return sb;
	}

	/** One decimal is enough for screen pixels and keeps tip.content short. */
	private static String num(float f) {
		// 12.345 becomes 123.45, rounds to 123, and gives "12.3". Whole numbers print as "5.0".
		return Float.toString(Math.round(f * 10) / 10f);
	}
}
