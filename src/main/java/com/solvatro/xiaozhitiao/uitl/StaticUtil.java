/*
 * Static helpers and shared constants: server base paths, SharedPreferences file and key names,
 * and setting flags. The helpers rebuild the current User from the "user" preferences, record a
 * first-open flag, derive a device identifier hash from telephony, Build and Android ID values,
 * build a visitor User from that identifier, and convert dp to pixels. checkFirstOpen keeps the
 * preferences it last read and its result in the static fields sp and flag.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.solvatro.xiaozhitiao.entity.User;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StaticUtil {
	private static boolean flag = false;
	private static SharedPreferences sp;
	public static String url ="http://203.0.113.10:8082/xztserver/";
	public static String picUrl ="http://203.0.113.10:8082/xztserver/notes/";
	public static String imgUrl ="http://203.0.113.10:8082/xztserver/tips/";
	/**
	 * Evaluated once when the class loads, so it reflects the external storage root at that
	 * moment.
	 */
	public static String IMGFILE = Environment.getExternalStorageDirectory()+"/thumnail" ;
	public static String USER_VISITOR = "游客";
	public static String AUTO_LOGIN = "自动登录";
	public static String FIRST_OPEN = "第一次打开";
	public static String FIRST_INTALL = "第一次安装";
	public static String SCREEN_SP = "screen_sp";
	public static String SCREEN_WIDTH = "screen_width";
	public static String SCREEN_HEIGHT = "screen_height";
	public static String SVGSAVEFLAG_TRUE="0";
	public static String SVGSAVEFLAG_FALSE="1";
	public static String SVGSAVEFLAG_DYNAMIC="2";
	public static String SVGSAVEFLAG_TRILINE="3";
	public static String SETTING_SP="setting_sp";
	public static String SETTING_HANDWRITE_SIZE="setting_handwrite_size";
	public static String  SETTING_HANDWRITE_COLOR="setting_handwrite_color";
	public static String SETTINGS_HANDWRITENUM="setting_handwritenum";
	public static String SETTINGS_HANDWRITELINE="setting_handwriteline";
	public static String IS_PAD="is_pad";
	public static String SETTINGS_YINSHUA_SIZE="font_size";
	/**
	 * Several activity names kept as one comma-separated string.
	 */
	public static String ALL_EXIT_ACTIVITY = "ZhiTiaoLanActivity,DongTaiActivity,AddPaperActivity,MineActivity,SiXinActivity";


	/*
	 * 从本地sharedPreferences读取当前用户信息
	 */
	public static User getCurrUser(Context context) {
		// Every field falls back to a default when its key is absent, so an empty preferences file
		// yields a User with empty id and name, realname 未命名, address 未知 and image default.jpg.
		User user = new User();
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		user.setId(sp.getString("user_id", ""));
		user.setUserName(sp.getString("user_name", ""));
		user.setPassword(sp.getString("password", ""));
		user.setRealName(sp.getString("realname", "未命名"));
		user.setEmail(sp.getString("email", ""));
		user.setSex(sp.getInt("sex", 0));
		user.setAddress(sp.getString("address", "未知"));
		user.setUserType(sp.getInt("usertype", 0));
		user.setImagePath(sp.getString("imagePath", "default.jpg"));
		user.setCommentNotice(sp.getInt("commentnotice", 0));
		user.setPrivatechatNotice(sp.getInt("privatechatnotice", 0));
		user.setIdentificationCode(sp.getString("Identificationcode", ""));
		user.setIsRegister(sp.getInt("isregister", 0));
		return user;
	}

	/**
	 * Returns false on the very first call and stores true under firstopen, so every later call
	 * returns true; the result means "already opened", not "first open".
	 */
	public static boolean checkFirstOpen(Context context) {
		sp = context.getSharedPreferences(StaticUtil.FIRST_OPEN, Context.MODE_PRIVATE);
		flag = sp.getBoolean("firstopen", false);
		if (!flag) {
			sp = context.getSharedPreferences(FIRST_OPEN, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("firstopen", true);
			editor.commit();
		}
		return flag;
	}
	/*
	 * 生成手机唯一标识码
	 */
	public static String getPhoneIdentity(Context context){
		TelephonyManager phoneMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String m_szImei = phoneMgr.getDeviceId(); // Requires READ_PHONE_STATE
		// Builds "35" followed by 13 digits, each the length of one Build string modulo 10; for
		// example, a 12-character MODEL contributes the digit 2.
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
				+ (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
				+ (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
				+ (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
				+ (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
		
		// 获得AndroidId
		String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
				
		// String concatenation turns a null IMEI or Android ID into the text "null", so the hashed
		// input itself is never null.
		String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID;
		// compute md5
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		// get md5 bytes
		byte p_md5Data[] = m.digest();
		
		// create a hex string
		String m_szUniqueID = new String();
		for (int i = 0; i < p_md5Data.length; i++) {
			// Masking with 0xFF maps a negative byte into 0 to 255; a byte of 0x0A gives 10, which
			// is padded to "0a" and later uppercased to "0A", so the 16 MD5 bytes always give 32
			// hex characters.
			int b = (0xFF & p_md5Data[i]);
			// if it is a single digit, make sure it have 0 in front (proper
			// padding)
			if (b <= 0xF)
				m_szUniqueID += "0";
			// add number to string
			m_szUniqueID += Integer.toHexString(b);
		} // hex string to uppercase
		m_szUniqueID = m_szUniqueID.toUpperCase();
		return m_szUniqueID;
	}
	/**
	 * Visitor users get USER_VISITOR as id and name, user type 1 and isRegister 1, with the device
	 * hash as identification code and the line number stored in the phone brand field.
	 */
	public static User createVisitor(Context context) {
		User user  =new User();
		user.setId(USER_VISITOR);
		user.setUserName(USER_VISITOR);
		user.setUserType(1);
		user.setIdentificationCode(getPhoneIdentity(context));
		user.setPhoneBrand(getPhoneNum(context));
		user.setIsRegister(1);
		return user;
	}
	
	public static String getPhoneNum(Context context) {
		TelephonyManager phoneMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String m_szNum = phoneMgr.getLine1Number(); // Requires READ_PHONE_STATE
		return m_szNum;
		
	}
	
	public static int  dp2px(int dp,Context context){
		// applyDimension multiplies by the display density and the cast truncates: 3 dp at density
		// 1.5 is 4.5, returned as 4.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,  
	            context.getResources().getDisplayMetrics());  
		return px;
	}
}
