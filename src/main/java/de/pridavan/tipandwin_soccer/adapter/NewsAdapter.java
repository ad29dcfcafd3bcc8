/*
 * Binds a list of News items to row views and fills each row's image from an in-memory bitmap
 * cache, starting a background download for any image the cache lacks. getView shows a progress
 * bar until the image arrives; DownloadImagesTask fetches, scales and stores the bitmap, then
 * calls notifyDataSetChanged so getView runs again and this time finds the bitmap. The LRU cache
 * is shared by all rows and keyed by the item's imageUrl. recycle() frees every cached bitmap, so
 * rows drawn afterwards trigger new downloads.
 */
package de.pridavan.tipandwin_soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.News;
import de.pridavan.tipandwin_soccer.view.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class NewsAdapter extends ArrayAdapter<News> {
	private Context context = null;
	private ArrayList<News> news = null;
	private LruCache lruCache = null;
	/**
	 * One slot per list position, sized from the list at construction. If the list later grows, a
	 * write to a position past the original size throws.
	 */
	private NewsHolder[] holders = null;

	private class NewsHolder {
		ProgressBar pb_loading;
		TextView tv_headline;
		ImageView iv_image;
		TextView tv_text;
		TextView tv_date;
	}

	public NewsAdapter(Context context, int textViewResourceId,
			ArrayList<News> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.news = objects;
		this.holders = new NewsHolder[objects.size()];
		// Capacity is one eighth of the maximum heap in kilobytes. For example, a 64 MB heap gives
		// 8192. Each bitmap counts with its size in kilobytes.
		lruCache = new LruCache<String, Bitmap>(
				(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		NewsHolder holder;

		if (row == null) {

			row = ((Activity) context).getLayoutInflater().inflate(
					R.layout.row_news, parent, false);

			holder = new NewsHolder();
			holder.pb_loading = (ProgressBar) row.findViewById(R.id.pb_loading);
			holder.tv_headline = (TextView) row.findViewById(R.id.tv_headline);
			holder.iv_image = (ImageView) row.findViewById(R.id.iv_image);
			holder.tv_text = (TextView) row.findViewById(R.id.tv_text);
			holder.tv_date = (TextView) row.findViewById(R.id.tv_date);
			row.setTag(holder);
		} else {
			holder = (NewsHolder) row.getTag();
		}

		// A recycled row's holder can be stored here for several positions; only the slot for the
		// current position is read below.
		holders[position] = holder;

		holders[position].tv_headline.setText(news.get(position).headline);
		holders[position].tv_text.setText(news.get(position).text);
		holders[position].tv_date.setText(
				news.get(position).pubDate + " " + context.getString(R.string.oclock));
		
		Bitmap bitmap = getBitmapFromMemCache(news.get(position).imageUrl);
		// On a cache miss, each getView call starts a new task, so a row redrawn before its image
		// arrives downloads the same URL again.
		if(bitmap == null) {			
			holders[position].pb_loading.setVisibility(View.VISIBLE);
			holders[position].iv_image.setVisibility(View.GONE);
			DownloadImagesTask task = new DownloadImagesTask();
			task.execute(news.get(position).imageUrl);
		}
		else {
			holders[position].iv_image.setImageBitmap(bitmap);
			holders[position].iv_image.setVisibility(View.VISIBLE);
			holders[position].pb_loading.setVisibility(View.GONE);
		}

		return row;
	}

	private class DownloadImagesTask extends AsyncTask<String, Object, Bitmap> {
		private String currentUrl = null;
		
		/**
		 * Returns null when the task is cancelled or when any step fails; the exception is only
		 * logged.
		 */
		protected Bitmap doInBackground(String... params) {
			currentUrl = params[0];
			boolean isCancelled = isCancelled();
			Bitmap bitmap = null;
			URL url = null;

			try {
				if (!isCancelled) {
					// the cache key stays the original url, only the request goes over https
					if ((currentUrl.contains("https")) == false) {
						url = new URL(currentUrl.replace("http","https"));
					} else {
						url = new URL(currentUrl);
					}

					InputStream in = url.openStream();
					Bitmap temp = BitmapFactory.decodeStream(in);
					in.close();
					// Scales to the news image dimensions so each cached bitmap's size depends
					// only on those dimensions and not on the source image.
					bitmap = Bitmap.createScaledBitmap(temp,
							(int) context.getResources().getDimension(
									R.dimen.iv_width_news), (int) context
									.getResources().getDimension(
											R.dimen.iv_height_news), false);				
				}
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in DownloadImagesTask: "
						+ e.getMessage());
			}

			return bitmap;
		}

		/**
		 * Runs on the UI thread. A null result caches nothing, so the row keeps its progress bar
		 * until a later getView retries.
		 */
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			if (result != null) {
				addBitmapToMemoryCache(currentUrl, result);
				
				// Triggers a full redraw; getView then hits the cache under the original URL key
				// and swaps the progress bar for the image.
				notifyDataSetChanged();
			}
		}

	}

	private Bitmap getBitmapFromMemCache(String url) {
		return (Bitmap) lruCache.get(url);
	}

	private void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		// Keeps the first bitmap stored for a URL, so parallel downloads of the same URL do not
		// replace it.
		if (getBitmapFromMemCache(url) == null) {
			lruCache.put(url, bitmap);
		}
	}

	public void recycle() {
		// Recycles each item's cached bitmap before removing it; any other cache entries are
		// cleared by evictAll below.
		for (News item : news) {
			Bitmap bmp = getBitmapFromMemCache(item.imageUrl);
			if(bmp != null) {
				bmp.recycle();
			}
			
			lruCache.remove(item.imageUrl);
		}

		lruCache.evictAll();
		System.gc();
	}
}
