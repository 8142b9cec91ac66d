package com.solvatro.xiaozhitiao.uitl;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * The current time as "yyyy-MM-dd HH:mm:ss" (register time and tip.time).
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
