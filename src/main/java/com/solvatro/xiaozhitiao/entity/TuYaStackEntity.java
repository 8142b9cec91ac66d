/*
 * Pairs a stroke's path and paint with its number and undo state for the graffiti view's undo
 * stack; only the state can change after construction.
 */
package com.solvatro.xiaozhitiao.entity;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One graffiti stroke on TuYa's undo stack: its path and paint, its number and its state
 * (0 drawn, 1 undone, 2 redone).
 */
public class TuYaStackEntity {
	private Path path;
	private Paint paint;
	private int state;
	private int index;

	/**
	 * Leaves path and paint null, so such an entity has nothing to draw.
	 */
	public TuYaStackEntity() {
	}

	/**
	 * screen, b and eraser are what TuYa knows about the stroke; the paint already carries the
	 * eraser mode, so the entity keeps only what it is asked for.
	 */
	public TuYaStackEntity(Path path, Paint paint, int screen, int state,
			int index, boolean b, boolean eraser) {
		this.path = path;
		this.paint = paint;
		// PathInfo.transfer passes the saved state, so a stroke saved as undone comes back undone.
		this.state = state;
		this.index = index;
	}

	public Path getPath() {
		return path;
	}

	public Paint getPaint() {
		return paint;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getIndex() {
		return index;
	}
}
