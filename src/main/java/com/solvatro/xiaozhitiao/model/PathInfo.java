/*
 * Saves a graffiti's strokes to a file and rebuilds them for drawing. TuYa appends each stroke
 * with add. save writes the whole object with Java serialization, and load reads it back, falling
 * back to an empty PathInfo on any failure. transfer turns the stored points and pen settings into
 * Path and Paint pairs, scaled to the current view.
 */
package com.solvatro.xiaozhitiao.model;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvatro.xiaozhitiao.entity.TuYaStackEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The strokes of a graffiti, kept so they can be saved (tuya.pathinfo, written with
 * ObjectOutputStream and uploaded as the note's graffiti) and drawn again. The class names,
 * serialVersionUIDs and fields of PathInfo, PathInfo.SerPath and SerPointser are the file format.
 */
public class PathInfo implements Serializable {
	/**
	 * Changing it makes existing files throw on read, which load turns into an empty PathInfo.
	 */
	private static final long serialVersionUID = 1L;
	private static final String FILE_NAME = "tuya.pathinfo";

	/** The strokes in drawing order; element i is stroke number i of TuYa. */
	public List<SerPath> mSerPaths = new ArrayList<SerPath>();

	/** One stroke: its points (as TuYa records them), pen and state (1 = undone). */
	public static class SerPath implements Serializable {
		private static final long serialVersionUID = 1L;
		public List<SerPointser> points;
		/**
		 * An ARGB colour int passed straight to Paint.setColor; erasers ignore it.
		 */
		public int color;
		public float width;
		public int state;
		public int index;
		public int screen;
		public boolean eraser;
	}

	public PathInfo() {
	}

	/**
	 * Reads a saved PathInfo; a missing or unreadable file gives an empty one.
	 */
	public static PathInfo load(String path) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(path));
			// Any failure, such as a missing file, a bad stream or a ClassCastException, lands in
			// the catch and yields an empty PathInfo, never null.
			PathInfo info = (PathInfo) in.readObject();
			// Deserialization does not run the field initializer, so a saved null list is replaced
			// here.
			info.create();
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return new PathInfo();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes this PathInfo to dir/tuya.pathinfo, creating dir.
	 */
	public void save(String dir) {
		File folder = new File(dir);
		// mkdirs' result is not checked; if the folder cannot be made, the stream constructor
		// throws and is caught below.
		folder.mkdirs();
		ObjectOutputStream out = null;
		try {
			// Replaces any earlier file of the same name.
			out = new ObjectOutputStream(new FileOutputStream(new File(folder, FILE_NAME)));
			out.writeObject(this);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** Makes sure the stroke list exists before add. */
	public void create() {
		if (mSerPaths == null) {
			mSerPaths = new ArrayList<SerPath>();
		}
	}

	/**
	 * Appends a stroke. b is not kept (TuYa always passes false).
	 */
	public void add(List<SerPointser> points, int color, float width, int state,
			int index, int screen, boolean b, boolean eraser) {
		create();
		SerPath sp = new SerPath();
		// Copies the list, so a later change to the caller's list leaves this stroke alone; the
		// point objects themselves are shared, and a null points argument throws.
		sp.points = new ArrayList<SerPointser>(points);
		sp.color = color;
		sp.width = width;
		sp.state = state;
		sp.index = index;
		sp.screen = screen;
		sp.eraser = eraser;
		mSerPaths.add(sp);
	}

	/**
	 * Rebuilds the strokes for TuYa, coordinates and widths multiplied by scale, keyed 0..n-1
	 * and keeping their state.
	 */
	public Hashtable<Integer, TuYaStackEntity> transfer(float scale) {
		Hashtable<Integer, TuYaStackEntity> table = new Hashtable<Integer, TuYaStackEntity>();
		if (mSerPaths == null) {
			return table;
		}
		for (int i = 0; i < mSerPaths.size(); i++) {
			SerPath sp = mSerPaths.get(i);
			Path path = new Path();
			List<SerPointser> pts = sp.points;
			if (pts != null && pts.size() > 0) {
				// Example with scale 2: a saved point (10, 5) becomes (20, 10).
				path.moveTo(pts.get(0).x * scale, pts.get(0).y * scale);
				// 与TuYa.onTouchEvent相同：从上一点到当前点的二次贝塞尔曲线
				for (int j = 1; j < pts.size(); j++) {
					// Each segment's control point is its start point, so consecutive points are
					// joined by what draws as a straight line.
					path.quadTo(pts.get(j - 1).x * scale, pts.get(j - 1).y * scale,
							pts.get(j).x * scale, pts.get(j).y * scale);
				}
			}
			Paint paint = new Paint();
			paint.setColor(sp.eraser ? Color.WHITE : sp.color);
			if (sp.eraser) {
				// DST_OUT clears what is already drawn wherever this stroke paints, so the white
				// colour only supplies full alpha.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			}
			paint.setAntiAlias(true);
			// Example: width 8 at scale 0.5 draws 4 pixels wide.
			paint.setStrokeWidth(sp.width * scale);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setDither(true);
			// Keys and indices come from list position i, not from the saved sp.index.
			table.put(i, new TuYaStackEntity(path, paint, sp.screen, sp.state, i,
					false, sp.eraser));
		}
		return table;
	}
}
