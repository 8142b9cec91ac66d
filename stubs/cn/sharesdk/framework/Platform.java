// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (see ShareSDK). There is no social platform
// behind it: a share is kept in Platform.shares (so a test can look at it) and answered onComplete;
// a sign-in (authorize) is answered onError, since no sign-in service can be reached. The answer comes
// at once on the caller's thread (the SDK answers from its own thread; the app routes it to a Handler).
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	/** Every share made, oldest first. */
	public static final List<Share> shares = new ArrayList<Share>();

	private PlatformActionListener listener;

	/** The platform's NAME. */
	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		shares.add(new Share(getName(), params));
		if (listener != null) {
			// onComplete runs before share returns, so code after the share call runs after the
			// listener, unlike with the SDK.
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	public void authorize() {
		if (listener != null) {
			listener.onError(this, ACTION_AUTHORIZING,
					new Throwable(getName() + ": no sign-in service behind the ShareSDK stand-in"));
		}
	}

	/** One share: the platform's NAME and what was handed to it. */
	public static class Share {
		public final String platform;
		public final ShareParams params;

		Share(String platform, ShareParams params) {
			this.platform = platform;
			this.params = params;
		}
	}

	/** What a share carries. */
	public static class ShareParams {
		private String title;
		private String titleUrl;
		private String text;
		private String imageUrl;
		private String imagePath;
		private String site;
		private String siteUrl;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}
	}
}
