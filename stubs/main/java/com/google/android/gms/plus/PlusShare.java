/*
 * Stand-in for Google+ PlusShare (sharing service, not rebuilt): the Builder makes a plain share
 * intent from its type, text and content URL.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra("content_url", uri.toString());
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
