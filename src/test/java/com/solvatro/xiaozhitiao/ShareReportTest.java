/*
 * Drives the "more" menus on a stack card, the comment screen and the chat screen: sharing a
 * note's rendered thumbnail to Sina Weibo, WeChat chat and moments and QZone, reporting a note or
 * a user, and deleting one's own note. The tests read the shares sent from the static lists
 * Platform.shares and WXAPIFactory.sentRequests, and the reports from the server's accusation
 * lists. @Before clears all of these and resets StaticUtil.IMGFILE, then logs in a new user named
 * share<n> from a static counter, so users never clash across tests. The helpers open the stack
 * tab, wait for its first card, open a menu and look up views in the latest dialog.
 */
package com.solvatro.xiaozhitiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.activity.CommentActivity;
import com.solvatro.xiaozhitiao.activity.PrivateChatActivity;
import com.solvatro.xiaozhitiao.activity.ZhiTiaoLanActivity;
import com.solvatro.xiaozhitiao.adapter.CardContainer;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

/** Share, report and delete from a note's "more" menu (ShareAccusateDialog). */
public class ShareReportTest extends TestBase {
	/**
	 * Static, so the count keeps rising across test instances and every addUser call gets a new
	 * name.
	 */
	private static int users;
	private JSONObject me;

	@Before
	public void loggedIn() {
		synchronized (server) {
			server.tips.clear();
			server.accusations.clear();
			server.accusationsOfUsers.clear();
		}
		Platform.shares.clear();
		WXAPIFactory.sentRequests.clear();
		// as in a new process: the static field keeps the first test's storage dir otherwise
		StaticUtil.IMGFILE = Environment.getExternalStorageDirectory() + "/thumnail";
		me = addUser("share" + ++users, 0);
		logIn(me);
	}

	@Test
	public void shareOwnNoteToSinaWeibo() throws Exception {
		JSONObject tip = note(me, "今天很开心");
		openMenu(topCard(stack()), R.id.iv_more);
		click(dialogView(R.id.ly_share_sina));
		click(dialogView(R.id.sharebtn));
		waitFor(() -> "分享成功".equals(lastToast()));
		assertEquals(1, Platform.shares.size());
		Platform.Share share = Platform.shares.get(0);
		assertEquals(SinaWeibo.NAME, share.platform);
		// The share points at the rendered thumbnail, and the file's non-zero length shows the
		// preview was written.
		assertEquals(thumbnail(tip), share.params.getImagePath());
		assertTrue(new File(thumbnail(tip)).length() > 0);
	}

	@Test
	public void shareOwnNoteToWeChatChatAndMoments() throws Exception {
		JSONObject tip = note(me, "想念一个人");
		View card = topCard(stack());
		// Each pair holds a menu choice and the WeChat scene it must send.
		int[][] choices = { { R.id.ly_share_weixin, SendMessageToWX.Req.WXSceneSession },
				{ R.id.ly_share_weixinfd, SendMessageToWX.Req.WXSceneTimeline } };
		for (int[] choice : choices) {
			// Cleared every round, so get(0) is this round's request.
			WXAPIFactory.sentRequests.clear();
			openMenu(card, R.id.iv_more);
			click(dialogView(choice[0]));
			click(dialogView(R.id.sharebtn));
			waitFor(() -> !WXAPIFactory.sentRequests.isEmpty());
			SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(0);
			assertEquals(choice[1], req.scene);
			assertEquals(thumbnail(tip), ((WXImageObject) req.message.mediaObject).imagePath);
			assertTrue(req.message.thumbData.length > 0);
			assertTrue(req.transaction.startsWith("img"));
		}
		assertTrue(new File(thumbnail(tip)).length() > 0);
	}

	@Test
	public void shareToQZoneFromCommentScreen() throws Exception {
		JSONObject tip = note(me, "周末去爬山");
		click(topCard(stack()).findViewById(R.id.iv_comment));
		CommentActivity comments = startNext(CommentActivity.class);
		// The comment screen's more button is in its decor view, not on a card.
		openMenu(comments.getWindow().getDecorView(), R.id.comment_more);
		click(dialogView(R.id.ly_share_qqkongjian));
		click(dialogView(R.id.sharebtn));
		waitFor(() -> "分享成功".equals(lastToast()));
		Platform.Share share = Platform.shares.get(0);
		assertEquals(QZone.NAME, share.platform);
		// QZone gets the note text after a summary prefix, and the thumbnail as its image URL.
		assertEquals("摘要 ：周末去爬山", share.params.getText());
		assertEquals(thumbnail(tip), share.params.getImageUrl());
		assertTrue(new File(thumbnail(tip)).length() > 0);
	}

	/** The preview is drawn into the thumbnail on the UI thread, where the image and graffiti tasks change it. */
	@Test
	public void thumbnailDrawnOnUiThread() throws Exception {
		// Each case holds the content type, the share choice and a view inside the preview where a
		// probe child is added.
		int[][] cases = { { 0, R.id.ly_share_sina, R.id.share_text }, { 2, R.id.ly_share_sina, R.id.share_image },
				{ 2, R.id.ly_share_qqkongjian, R.id.share_image } }; // content type, share choice, a view drawn
		for (int[] c : cases) {
			synchronized (server) {
				server.tips.clear();
				// The content type is set on the note the server holds, inside the lock.
				note(me, "画面").put("contentType", c[0]);
			}
			openMenu(topCard(stack()), R.id.iv_more);
			click(dialogView(c[1]));
			Thread[] drawnOn = new Thread[1];
			((ViewGroup) dialogView(c[2])).addView(new View(app()) {
				@Override
				protected void onDraw(Canvas canvas) {
					drawnOn[0] = Thread.currentThread();
				}
			}, 10, 10);
			// The count is taken before the click, so the wait below is for this case's share.
			int shares = Platform.shares.size();
			click(dialogView(R.id.sharebtn));
			waitFor(() -> Platform.shares.size() > shares);
			assertEquals(Looper.getMainLooper().getThread(), drawnOn[0]);
		}
	}

	@Test
	public void reportSomeoneElsesNote() throws Exception {
		JSONObject author = addUser("share" + ++users, 1);
		JSONObject tip = note(author, "买买买");
		Dialog menu = openMenu(topCard(stack()), R.id.iv_more);
		// Delete is hidden on someone else's note.
		assertEquals(View.GONE, menu.findViewById(R.id.ly_del).getVisibility());
		click(dialogView(R.id.iv_accusate));
		Dialog reasons = ShadowDialog.getLatestDialog();
		click(reasons.findViewById(R.id.seqing));
		waitFor(() -> "已接受您的举报".equals(lastToast()));
		assertFalse(reasons.isShowing());
		JSONObject report = server.accusations.get(0);
		assertEquals(tip.getString("id"), report.getString("paperid"));
		// The report names the note's author, not the reporter. The seqing reason is stored as
		// accusationType 2.
		assertEquals(author.getString("id"), report.getString("userId"));
		assertEquals(2, report.getIntValue("accusationType"));
	}

	@Test
	public void reportUserFromChatMenu() throws Exception {
		JSONObject author = addUser("share" + ++users, 1);
		note(author, "有人聊天吗");
		// Chat opens with the top card's author, who is the user reported below.
		click(stack().findViewById(R.id.sixinta));
		PrivateChatActivity chat = startNext(PrivateChatActivity.class);
		openMenu(chat.getWindow().getDecorView(), R.id.iv_more);
		click(dialogView(R.id.accusteuser));
		Dialog reasons = ShadowDialog.getLatestDialog();
		click(reasons.findViewById(R.id.advertisement));
		waitFor(() -> "已接受您的举报".equals(lastToast()));
		assertFalse(reasons.isShowing());
		assertEquals(1, server.accusationsOfUsers.size());
		assertEquals(author.getString("id"), server.accusationsOfUsers.get(0).getString("userId"));
		// The advertisement reason is stored as accusationType 0.
		assertEquals(0, server.accusationsOfUsers.get(0).getIntValue("accusationType"));
	}

	/** Cancel sends nothing; offline, the report is not sent and the user is told. */
	@Test
	public void reportNotSentWhenCancelledOrOffline() throws Exception {
		note(addUser("share" + ++users, 1), "今天下雨");
		View card = topCard(stack());
		openMenu(card, R.id.iv_more);
		click(dialogView(R.id.iv_accusate));
		Dialog reasons = ShadowDialog.getLatestDialog();
		click(reasons.findViewById(R.id.cancel));
		assertFalse(reasons.isShowing());

		openMenu(card, R.id.iv_more);
		click(dialogView(R.id.iv_accusate));
		// A null active network is how the app finds it is offline; the reason click then only
		// shows the error toast.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(dialogView(R.id.other));
		assertEquals("网络连接出错", lastToast());
		// The short sleep and the idle give a stray request time to arrive before the test checks
		// that none did.
		Thread.sleep(200);
		idle();
		assertTrue(server.accusations.isEmpty());
	}

	@Test
	public void deleteOwnNote() throws Exception {
		JSONObject tip = note(me, "删掉这一条");
		ZhiTiaoLanActivity stack = stack();
		Dialog menu = openMenu(topCard(stack), R.id.iv_more);
		// On one's own note, report is hidden and delete is offered.
		assertEquals(View.GONE, menu.findViewById(R.id.ly_accusate).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ly_del).getVisibility());
		click(menu.findViewById(R.id.iv_del));
		// the stack loads the next page, which is empty now
		waitFor(() -> stack.findViewById(R.id.isnull).getVisibility() == View.VISIBLE);
		assertFalse(menu.isShowing());
		assertTrue(tip.getBooleanValue("deleted"));
	}

	/** A note already deleted elsewhere: the server's refusal is shown and the card stays. */
	@Test
	public void deleteRefusedKeepsCard() throws Exception {
		JSONObject tip = note(me, "已经删过了");
		ZhiTiaoLanActivity stack = stack();
		Dialog menu = openMenu(topCard(stack), R.id.iv_more);
		synchronized (server) {
			// Marked deleted on the server after the menu is open, so the app's delete request is
			// refused.
			tip.put("deleted", true);
		}
		click(menu.findViewById(R.id.iv_del));
		waitFor(() -> "纸条不存在或已被删除".equals(lastToast()));
		// On a refusal the menu stays open and the one card stays in the container.
		assertTrue(menu.isShowing());
		assertEquals(View.GONE, stack.findViewById(R.id.isnull).getVisibility());
		assertEquals(1, ((CardContainer) stack.findViewById(R.id.cardview)).getChildCount());
	}

	// ---- helpers ----

	private static JSONObject note(JSONObject author, String content) {
		JSONObject tip = new JSONObject();
		tip.put("userId", author.getString("id"));
		tip.put("content", content);
		return server.addTip(tip);
	}

	/** Where ShareDialog renders a note's preview (ImageUitl.saveBmpToSd). */
	private static String thumbnail(JSONObject tip) {
		// The path has the form IMGFILE/<userId>/<tipId>/thumbnail.PNG.
		return StaticUtil.IMGFILE + "/" + tip.getString("userId") + "/" + tip.getString("id") + "/thumbnail.PNG";
	}

	/** The stack tab, once its first page is shown. */
	private static ZhiTiaoLanActivity stack() throws InterruptedException {
		ZhiTiaoLanActivity stack = startTab(startMain(), ZhiTiaoLanActivity.class);
		CardContainer cards = (CardContainer) stack.findViewById(R.id.cardview);
		// Waits until the first page has put at least one card in the container.
		waitFor(() -> cards.getChildCount() > 0);
		return stack;
	}

	private static View topCard(ZhiTiaoLanActivity stack) {
		return ((CardContainer) stack.findViewById(R.id.cardview)).getSelectedView();
	}

	/** Taps a "more" button and returns the menu it opens. */
	private static Dialog openMenu(View screen, int more) {
		click(screen.findViewById(more));
		// The menu is the newest dialog and must be showing.
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		return menu;
	}

	private static View dialogView(int id) {
		// Always reads from the newest dialog, so after a reasons dialog opens, lookups go to it
		// rather than to the menu.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d.findViewById(id);
	}
}
