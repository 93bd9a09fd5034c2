/* Stand-in for a ShareSDK platform: a share fails as on a phone without the platform's client. */
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public class Platform {
	/** The action code of a share, as handed to the listener. */
	public static final int ACTION_SHARE = 9;

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		if (listener != null) {
			listener.onError(this, ACTION_SHARE, new IllegalStateException(name + " client is not installed"));
		}
	}

	public static class ShareParams {
		public void setTitle(String title) {
		}

		public void setText(String text) {
		}

		public void setUrl(String url) {
		}

		public void setImageData(Bitmap image) {
		}

		public void setImageUrl(String url) {
		}

		public void setShareType(int type) {
		}
	}
}
