/*
 * Builds a TuyaTasks from a TuYa view alone, taking the context from the view itself.
 */
package com.solvatro.xiaozhitiao.uitl;

import com.solvatro.xiaozhitiao.view.TuYa;

/**
 * TuyaTasks for callers that have only the TuYa view: downloads the graffiti and shows it.
 */
public class TuyaTask extends TuyaTasks {
	public TuyaTask(TuYa tuya) {
		super(tuya, tuya.getContext());
	}
}
