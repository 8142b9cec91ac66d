package com.solvatro.xiaozhitiao.uitl;

import java.util.regex.Pattern;

/**
 * Input checks of the account screens.
 */
public class CheckStrUtil {
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * 密码长度为6-16位
	 */
	public static boolean checkPasswordLength(String pwd) {
		return pwd != null && pwd.length() >= 6 && pwd.length() <= 16;
	}
}
