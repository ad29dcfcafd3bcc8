/*
 * Stand-in for the Facebook SDK's WebDialog (sharing service, not rebuilt): a plain dialog showing the
 * feed's name, caption, description and link. "Share" completes with a post_id, "Cancel" with a
 * FacebookOperationCanceledException; without a network connection (the device's ConnectivityManager
 * reports none: the real dialog's page cannot load), it reports a FacebookException.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Context context;
	private final Bundle params;
	private final OnCompleteListener listener;

	private WebDialog(Context context, Bundle params, OnCompleteListener listener) {
		this.context = context;
		this.params = params;
		this.listener = listener;
	}

	public void show() {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			listener.onComplete(null, new FacebookException("net::ERR_INTERNET_DISCONNECTED"));
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(params.getString("name"))
				.setMessage(params.getString("caption") + "\n" + params.getString("description") + "\n" + params.getString("link"))
				.setPositiveButton("Share", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle values = new Bundle();
						// The post_id is made up from the local clock in this stub, whereas the
						// SDK passes on the id of the post the server created.
						values.putString("post_id", "post_" + System.currentTimeMillis());
						listener.onComplete(values, null);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onComplete(new Bundle(), new FacebookOperationCanceledException("User canceled the dialog"));
					}
				})
				.show();
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session is ignored in this stub, unlike the Facebook SDK, whose builder takes the
		 * access token and app id for the feed request from it.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, params, listener);
		}
	}
}
