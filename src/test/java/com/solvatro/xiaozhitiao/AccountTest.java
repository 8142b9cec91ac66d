/*
 * Drives the account screens end to end under Robolectric. Each test reaches a screen by clicking
 * through the app from the main tab, fills its fields and presses its button. It then checks the
 * toast, the "user" shared preferences and the entries in the server object's users, mails and
 * feedbacks lists. Input checks answer on the click, so their toasts are asserted at once, while
 * server replies are awaited with waitFor. Passwords are compared as MD5Util.md5 of the clear
 * text, and isregister reads 1 for a visitor and 0 for a logged-in user.
 */
package com.solvatro.xiaozhitiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.activity.FindBackPasswordActivity;
import com.solvatro.xiaozhitiao.activity.LoginActivity;
import com.solvatro.xiaozhitiao.activity.MainActivity;
import com.solvatro.xiaozhitiao.activity.MineActivity;
import com.solvatro.xiaozhitiao.activity.RegisterActivity;
import com.solvatro.xiaozhitiao.activity.SexActivity;
import com.solvatro.xiaozhitiao.activity.SuggestionActivity;
import com.solvatro.xiaozhitiao.activity.UpdatePasswordActivity;
import com.solvatro.xiaozhitiao.activity.UpdateRenameActivity;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.dialog.CustomProgressDialog;
import com.solvatro.xiaozhitiao.uitl.MD5Util;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account screens, reached from the personal centre (我的 tab) against the stand-in server. */
public class AccountTest extends TestBase {

	// ---- log in ----

	@Test
	public void logInStoresUserAndReturnsToMain() throws Exception {
		// Login succeeds with 123456, the password the tests use for users made by addUser.
		JSONObject u = addUser("alice", 1);
		MainActivity main = startMain();
		LoginActivity login = openLogin(main);
		type(login, R.id.login_username, "alice");
		type(login, R.id.login_password, "123456");
		click(login.findViewById(R.id.loginbtn));
		waitFor(login::isFinishing);
		SharedPreferences sp = prefs();
		// Login stores the server's id, the user name as realname and the hashed password.
		assertEquals(u.getString("id"), sp.getString("user_id", null));
		assertEquals("alice", sp.getString("realname", null));
		assertEquals(MD5Util.md5("123456"), sp.getString("password", null));
		assertEquals(0, sp.getInt("isregister", -1));
		// A successful login finishes the main screen that led to it, after which a new
		// MainActivity is expected.
		assertTrue(main.isFinishing());
		startNext(MainActivity.class);
	}

	@Test
	public void logInRefusesEmptyFieldsAndWrongPassword() throws Exception {
		addUser("bob", 0);
		LoginActivity login = openLogin(startMain());
		// Checks run in order: name, then password, then the server. Each click stops at the first
		// failure.
		click(login.findViewById(R.id.loginbtn));
		assertEquals("用户名不能为空", lastToast());
		type(login, R.id.login_username, "bob");
		click(login.findViewById(R.id.loginbtn));
		assertEquals("密码不能为空", lastToast());
		type(login, R.id.login_password, "999999");
		click(login.findViewById(R.id.loginbtn));
		// The server judges a wrong password, so its toast is awaited.
		waitFor(() -> "密码错误".equals(lastToast()));
		assertFalse(login.isFinishing());
		assertEquals(1, prefs().getInt("isregister", -1)); // still the visitor
	}

	// ---- register ----

	@Test
	public void registerStoresNewUserAsLoggedIn() throws Exception {
		MainActivity main = startMain();
		RegisterActivity reg = openRegister(main);
		// Arguments are email, user name, password, repeated password and the agreement box.
		fillRegister(reg, "carol@example.com", "carol", "abcdef", "abcdef", true);
		click(reg.findViewById(R.id.registerbtn));
		waitFor(() -> "注册成功".equals(lastToast()));
		JSONObject stored = serverUser("userName", "carol");
		assertEquals("carol@example.com", stored.getString("email"));
		assertEquals(MD5Util.md5("abcdef"), stored.getString("password"));
		// openRegister picks boy, and the stored sex is 0 with imagePath male.png.
		assertEquals(0, stored.getIntValue("sex"));
		SharedPreferences sp = prefs();
		assertEquals(stored.getString("id"), sp.getString("user_id", null));
		assertEquals("carol", sp.getString("realname", null));
		assertEquals("male.png", sp.getString("imagePath", null));
		assertEquals(0, sp.getInt("isregister", -1));
		assertTrue(reg.isFinishing());
		// Registering finishes both the register screen and the main screen beneath it.
		assertTrue(main.isFinishing());
		startNext(MainActivity.class);
	}

	@Test
	public void registerChecksInputBeforeSending() throws Exception {
		addUser("dave", 0);
		RegisterActivity reg = openRegister(startMain());
		// Each row holds email, name, password, repeated password, agreement flag and the expected
		// toast. Every row breaks one rule and is refused on the click.
		String[][] cases = {
				{ "dave.example.com", "erin", "abcdef", "abcdef", "true", "邮箱格式不正确" },
				{ "erin@example.com", "erin", "abc", "abc", "true", "密码长度为6-16位" },
				{ "erin@example.com", "erin", "abcdef", "abcdeg", "true", "两次密码不一致" },
				{ "erin@example.com", "erin", "abcdef", "abcdef", "false", "请接受求安慰协议" } };
		for (String[] c : cases) {
			fillRegister(reg, c[0], c[1], c[2], c[3], Boolean.parseBoolean(c[4]));
			click(reg.findViewById(R.id.registerbtn));
			assertEquals(c[5], lastToast());
		}
		// None of the refused rows reached the server.
		assertNull(serverUser("userName", "erin"));
		// a taken user name: the server's message
		fillRegister(reg, "dave2@example.com", "dave", "abcdef", "abcdef", true);
		click(reg.findViewById(R.id.registerbtn));
		waitFor(() -> "用户名已存在".equals(lastToast()));
		// A refused registration leaves the user a visitor.
		assertFalse(reg.isFinishing());
		assertEquals(1, prefs().getInt("isregister", -1));
	}

	// ---- find back a password ----

	@Test
	public void findBackPasswordMailsNewOne() throws Exception {
		addUser("frank", 0);
		FindBackPasswordActivity find = openFindBack();
		type(find, R.id.find_email, "frank@example.com");
		click(find.findViewById(R.id.findbackbtn));
		waitFor(() -> "成功找回密码，已发送至邮箱".equals(lastToast()));
		assertTrue(loadingClosed());
		// The mail carries the new password in clear text, and the server's stored password is its
		// MD5.
		JSONObject mail = only(server.mails, "to", "frank@example.com");
		assertEquals("frank", mail.getString("userName"));
		assertEquals(MD5Util.md5(mail.getString("newPassword")), serverUser("userName", "frank").getString("password"));
	}

	@Test
	public void findBackRefusesBadAndUnknownEmail() throws Exception {
		FindBackPasswordActivity find = openFindBack();
		type(find, R.id.find_email, "nobody-at-example.com");
		click(find.findViewById(R.id.findbackbtn));
		// The format check is local, so its toast is immediate. The unknown address needs the
		// server's answer.
		assertEquals("邮箱格式不正确", lastToast());
		type(find, R.id.find_email, "nobody@example.com");
		click(find.findViewById(R.id.findbackbtn));
		waitFor(() -> "该邮箱未注册".equals(lastToast()));
		// No mail goes out for an unregistered address.
		assertNull(only(server.mails, "to", "nobody@example.com"));
	}

	// ---- personal centre: change password, rename, feedback ----

	@Test
	public void changePasswordSendsAndStoresNewOne() throws Exception {
		JSONObject u = loggedIn("grace");
		UpdatePasswordActivity upd = openFromMine(R.id.update_password, UpdatePasswordActivity.class);
		fillPasswords(upd, "123456", "654321", "654321");
		click(upd.findViewById(R.id.tv_clear));
		// Success closes the screen, and the new hash is stored both on the server and in
		// preferences.
		waitFor(upd::isFinishing);
		assertEquals("修改成功", lastToast());
		assertEquals(MD5Util.md5("654321"), serverUser("id", u.getString("id")).getString("password"));
		assertEquals(MD5Util.md5("654321"), prefs().getString("password", null));
	}

	@Test
	public void changePasswordChecksOldAndNew() throws Exception {
		JSONObject u = loggedIn("heidi");
		UpdatePasswordActivity upd = openFromMine(R.id.update_password, UpdatePasswordActivity.class);
		// 1234567 differs from the real 123456. The checks go old password, then match, then
		// length, each answered on the click.
		fillPasswords(upd, "1234567", "654321", "654321");
		click(upd.findViewById(R.id.tv_clear));
		assertEquals("原密码输入不正确", lastToast());
		fillPasswords(upd, "123456", "654321", "654322");
		click(upd.findViewById(R.id.tv_clear));
		assertEquals("两次密码不一致", lastToast());
		fillPasswords(upd, "123456", "65432", "65432");
		click(upd.findViewById(R.id.tv_clear));
		assertEquals("密码长度为6-16位", lastToast());
		assertFalse(upd.isFinishing());
		// The server password is unchanged after all three refusals.
		assertEquals(u.getString("password"), serverUser("id", u.getString("id")).getString("password"));
	}

	@Test
	public void renameSendsAndStoresNickname() throws Exception {
		JSONObject u = loggedIn("ivan");
		UpdateRenameActivity ren = openFromMine(R.id.rename, UpdateRenameActivity.class);
		// The rename field starts with the current name.
		assertEquals("ivan", ((EditText) ren.findViewById(R.id.edit_rename)).getText().toString());
		type(ren, R.id.edit_rename, "小伊");
		click(ren.findViewById(R.id.tv_clear));
		waitFor(ren::isFinishing);
		assertEquals("小伊", serverUser("id", u.getString("id")).getString("realName"));
		assertEquals("ivan", serverUser("id", u.getString("id")).getString("userName"));
		assertEquals("小伊", prefs().getString("realname", null));
		// The new nickname goes back to the caller in the result intent under "rename".
		assertEquals("小伊", shadowOf(ren).getResultIntent().getStringExtra("rename"));
	}

	@Test
	public void renameRefusesEmptyNicknameAndEndsOnAFailure() throws Exception {
		JSONObject u = loggedIn("judy");
		UpdateRenameActivity ren = openFromMine(R.id.rename, UpdateRenameActivity.class);
		// A field of only spaces counts as empty.
		type(ren, R.id.edit_rename, "  ");
		click(ren.findViewById(R.id.tv_clear));
		assertEquals("昵称不能为空", lastToast());
		assertFalse(ren.isFinishing());
		// Nothing listens on port 1 of loopback, so the request fails. StaticUtil.url is static
		// and stays changed after this line.
		StaticUtil.url = "http://127.0.0.1:1/"; // no server answers
		type(ren, R.id.edit_rename, "小伊");
		click(ren.findViewById(R.id.tv_clear));
		// On a network failure the screen stays open, the loading dialog closes and the server
		// keeps the old name.
		waitFor(() -> "网络不稳定".equals(lastToast()));
		assertTrue(loadingClosed());
		assertFalse(ren.isFinishing());
		assertEquals("judy", serverUser("id", u.getString("id")).getString("realName"));
	}

	@Test
	public void feedbackIsSentAndKept() throws Exception {
		JSONObject u = loggedIn("ken");
		SuggestionActivity sug = openFromMine(R.id.feedback, SuggestionActivity.class);
		type(sug, R.id.suggestioncontent, "字太小了");
		click(sug.findViewById(R.id.iv_save));
		waitFor(() -> "反馈意见发送成功".equals(lastToast()));
		assertTrue(sug.isFinishing());
		assertTrue(loadingClosed());
		// The feedback is stored under the user's id with the typed text.
		assertEquals("字太小了", only(server.feedbacks, "userId", u.getString("id")).getString("content"));
	}

	@Test
	public void feedbackRefusesBlankText() throws Exception {
		JSONObject u = loggedIn("leo");
		SuggestionActivity sug = openFromMine(R.id.feedback, SuggestionActivity.class);
		type(sug, R.id.suggestioncontent, "   ");
		click(sug.findViewById(R.id.iv_save));
		assertEquals("反馈意见不能为空", lastToast());
		assertFalse(sug.isFinishing());
		assertNull(only(server.feedbacks, "userId", u.getString("id")));
	}

	// ---- helpers ----

	/** 我的 tab as a visitor → 登录. */
	private static LoginActivity openLogin(MainActivity main) {
		MineActivity mine = startTab(main, MineActivity.class);
		// The Mine tab's login button, as a visitor sees it.
		click(mine.findViewById(R.id.logbtn));
		return startNext(LoginActivity.class);
	}

	/** Login screen → 注册 → boy. */
	private static RegisterActivity openRegister(MainActivity main) {
		LoginActivity login = openLogin(main);
		click(login.findViewById(R.id.login_register));
		SexActivity sex = startNext(SexActivity.class);
		// Registration goes through a sex choice first, and boy is picked here.
		click(sex.findViewById(R.id.boy));
		return startNext(RegisterActivity.class);
	}

	private static FindBackPasswordActivity openFindBack() {
		LoginActivity login = openLogin(startMain());
		click(login.findViewById(R.id.login_zhaohui));
		return startNext(FindBackPasswordActivity.class);
	}

	/** A server user stored as the logged-in one. */
	private static JSONObject loggedIn(String name) {
		JSONObject u = addUser(name, 0);
		// logIn stores u as the current user.
		logIn(u);
		return u;
	}

	/** 我的 tab as a logged-in user → one of its rows. */
	private static <T extends Activity> T openFromMine(int row, Class<T> screen) {
		MineActivity mine = startTab(startMain(), MineActivity.class);
		click(mine.findViewById(row));
		return startNext(screen);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void fillRegister(RegisterActivity reg, String email, String name, String pwd, String repwd,
			boolean agree) {
		type(reg, R.id.edit_email, email);
		type(reg, R.id.edit_username, name);
		type(reg, R.id.edit_password, pwd);
		type(reg, R.id.edit_repassword, repwd);
		((CheckBox) reg.findViewById(R.id.checkBox1)).setChecked(agree);
	}

	private static void fillPasswords(UpdatePasswordActivity upd, String old, String pwd, String repwd) {
		type(upd, R.id.edit_oldpassword, old);
		type(upd, R.id.edit_newpassword, pwd);
		type(upd, R.id.edit_newrepassword, repwd);
	}

	/** The loading dialog was shown for the request and is closed again. */
	private static boolean loadingClosed() {
		Dialog d = ShadowDialog.getLatestDialog();
		// True only if the latest dialog is the progress dialog and it has been dismissed. A
		// request that shows no dialog fails this check.
		return d instanceof CustomProgressDialog && !d.isShowing();
	}

	private static SharedPreferences prefs() {
		// The preference file named user, opened in private mode, which the assertions read.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/** A copy of the server's user with the given field value, or null. */
	private static JSONObject serverUser(String key, String value) {
		return only(server.users, key, value);
	}

	/** A copy of the one entry of a server list with the given field value, or null (the server lives for the class). */
	private static JSONObject only(List<JSONObject> list, String key, String value) {
		JSONObject found = null;
		// The list is scanned while holding the server object's monitor.
		synchronized (server) {
			for (JSONObject o : list) {
				// Entries lacking the key give null and never match. A second match fails the
				// test.
				if (value.equals(o.getString(key))) {
					assertNull("more than one", found);
					found = (JSONObject) o.clone();
				}
			}
		}
		return found;
	}
}
