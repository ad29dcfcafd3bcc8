package de.pridavan.tipandwin_soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Info;
import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter to show the articles in the ListView. After the view has been loaded<br>
 * the bitmaps for an article will be set and then showed in the view.
 */
public class InfoCenterAdapter extends ArrayAdapter<Info> {
	
	/** Reference to the context. */
	private Context context = null;
	
	/** The list of infos to show in the view. */
	private ArrayList<Info> infos = null;
	
	/** The list of preview bitmaps images for each article. */
	private ArrayList<Bitmap> bitmaps = null;
	
	/** The array of holders. */
	private InfoCenterHolder[] holders = null;
	
	/**
	 * Built once in the constructor with the pattern "dd.MM.yyyy HH:mm".
	 */
	private DateTimeFormatter formatter = null;
	
	/**
	 * Constructor.
	 * 
	 * @param context Reference to the context.
	 * @param textViewResourceId Resource id for the view of a row.
	 * @param infos The list of infos to show in the view.
	 */
	public InfoCenterAdapter(Context context, int textViewResourceId, ArrayList<Info> infos) {
		super(context, textViewResourceId, infos);
		
		this.context = context;
		this.infos = infos;
		holders = new InfoCenterHolder[infos.size()];
		
		formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		InfoCenterHolder holder = null;
		
		if (row == null) {
			// The context must be an Activity, or this cast throws a ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.row_infocenter, parent, false);
			
			holder = new InfoCenterHolder();
			holder.pb_loading = (ProgressBar) row.findViewById(R.id.pb_loading);
			holder.tv_headline = (TextView) row.findViewById(R.id.tv_headline);
			holder.iv_image = (ImageView) row.findViewById(R.id.iv_image);
			holder.tv_text = (TextView) row.findViewById(R.id.tv_text);
			holder.tv_date = (TextView) row.findViewById(R.id.tv_date);
			
			row.setTag(holder);
		} else {
			holder = (InfoCenterHolder) row.getTag();
		}
		
		holders[position] = holder;
		
		// Only the German title and text fields are shown.
		holders[position].tv_headline.setText(infos.get(position).titleGerman);
		
		String previewText = infos.get(position).textGerman;
		// Texts longer than 120 characters are cut to 120 and given " ...", so the preview is at
		// most 124 characters. A null text is passed on unchanged.
		if (previewText != null && previewText.length() > 120) {
			previewText = previewText.substring(0, 120) + " ...";
		}
		holders[position].tv_text.setText(previewText);
		holders[position].tv_date.setText(infos.get(position).date.toString(formatter) + " " + context.getString(R.string.oclock));
		
		// Bitmaps pair with infos by position. Until setBitmaps supplies a list with an entry at
		// this position, the progress bar stays visible and the image is not touched.
		if (bitmaps != null && bitmaps.size() > position) {
			holders[position].iv_image.setVisibility(View.VISIBLE);
			holders[position].iv_image.setImageBitmap(bitmaps.get(position));
			
			holders[position].pb_loading.setVisibility(View.GONE);
		}
		
		return row;
	}
	
	/**
	 * The list is stored as given, and nothing is redrawn here. The caller has to refresh the view
	 * for the bitmaps to appear.
	 */
	public void setBitmaps(ArrayList<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}
	
	/**
	 * A recycled bitmap can no longer be drawn. Call this only once the list is no longer
	 * displayed, because the recycled bitmaps stay in the list.
	 */
	public void recycle() {
		if (bitmaps != null) {
			for (int i = 0; i < bitmaps.size(); i++) {
				if (bitmaps.get(i) != null) {
					bitmaps.get(i).recycle();
				}
			}
		}
	}
	
	/**
	 * Class to easier get the handles for the rows in the ListView.<br>
	 * <br>
	 * With this approach the findViewById-method only has to be called once for every row.
	 */
	private class InfoCenterHolder {
		/** The holder for the ProgressBar. */
		public ProgressBar pb_loading = null;
		
		/** The holder for the ImageView where the image will be showed. */
		public ImageView iv_image = null;
		
		/** The holder for the TextView where the headline will be showed. */
		public TextView tv_headline = null;
		
		/** The holder for the TextView where the text of the info will be showed. */
		public TextView tv_text = null;
		
		/** The holder for the TextView where the date of the info will be showed. */
		public TextView tv_date = null;
	}
}
