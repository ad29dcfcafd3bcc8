package de.pridavan.tipandwin_soccer.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.pridavan.tipandwin_soccer.adapter.InfoCenterAdapter;
import de.pridavan.tipandwin_soccer.model.Info;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Lists info entries from the local database. Thumbnails are downloaded in the background and
 * handed to the adapter as each one arrives.
 */
public class InfoCenterFragment extends Fragment implements AdapterView.OnItemClickListener{
	public static final String TAG = InfoCenterFragment.class.getSimpleName();

	private MultipanelActivity parent = null;

	private ListView lv_list = null;
	private InfoCenterAdapter adapter = null;

	private ArrayList<Info> infos = null;
	private ArrayList<Bitmap> bitmaps = null;

	private DownloadImagesTask downloadImagesTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("TipAndWin", "onCreateView() InfoCenterFragment entered...");

		// inflate the layout for this fragment
		View v = inflater.inflate(R.layout.infocenter_fragment, container, false);

		this.lv_list = (ListView)v.findViewById(R.id.lv_list);
		// The listener is set once here, since refreshView only swaps the adapter, not the
		// ListView.
		this.lv_list.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.parent = (MultipanelActivity)getActivity();

		this.parent.setTitle(this.getString(R.string.infocenter));
		this.parent.hideSelectedLeagueIcon();

		this.parent.getDatabaseManager().resetNewCountInfos();

		// Every resume reloads the infos and starts a fresh download.
		refreshView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(this.downloadImagesTask != null)
	     {
	     	// The loop checks isCancelled before each image, so the download stops at the next
	     	// entry.
	     	this.downloadImagesTask.cancel(true);
	     }
	 }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		((InfoCenterActivity)this.parent).showInfoCenterDetailFragment(this.adapter.getItem(position));
	}

	/** 
	 * Recycles the downloaded bitmaps and those held by the adapter.
	 */
	public void recycle()
	{
		if(this.bitmaps != null)
		{
			 for(int i = 0; i < this.bitmaps.size(); i++) 
			 {
				 // Null entries stand for infos without an image or with a failed download.
				 if(this.bitmaps.get(i) != null)
				 {
					this.bitmaps.get(i).recycle();
				 }
			 }
		}
		if(this.adapter != null)
		{
			this.adapter.recycle();
		}
	}

	private void refreshView()
	{
		this.infos = this.parent.getDatabaseManager().getInfos();
        this.adapter = new InfoCenterAdapter(this.parent, R.layout.row_infocenter, this.infos);
        this.lv_list.setAdapter(this.adapter);

        // The task of an earlier resume stops: its entries belong to the earlier list
        if(this.downloadImagesTask != null)
        {
        	this.downloadImagesTask.cancel(true);
        }
        this.downloadImagesTask = new DownloadImagesTask();
        this.downloadImagesTask.execute();
	}

	/***********************************************************************************************
	 ** DownloadImagesTask
	 **/
	private class DownloadImagesTask extends AsyncTask<Void, Bitmap, Void>
	{
		@Override
	    protected void onPreExecute()
		{
	        super.onPreExecute();
	        Log.d("TipAndWin", "DownloadImagesTask entered...");

	        // Created on the UI thread before doInBackground starts, replacing any earlier list.
	        InfoCenterFragment.this.bitmaps = new ArrayList<Bitmap>();
		}

	    @Override
	    protected Void doInBackground(Void... params)
	    {
	    	// Exactly one entry, either a bitmap or null, is published per info and added to bitmaps
	    	// on the UI thread, where the adapter reads it. This keeps bitmaps index-aligned with
	    	// infos, so list row i matches bitmap i.
	    	for(int i = 0; i < InfoCenterFragment.this.infos.size() && !isCancelled(); i++)
	    	{
	    		try
	    		{
	    			Bitmap bmp;
	    			if(InfoCenterFragment.this.infos.get(i).hasImage)
	    			{
	    				URL imageUrl = new URL("http://www.infocenter.example/tipandwin_infocenter/" + InfoCenterFragment.this.infos.get(i).id + "_small.jpg");
						InputStream in = imageUrl.openStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
	    			
						// Scaled to the thumbnail dimensions, converted from pixels and truncated
						// to int. If decodeStream returned null, this call throws and the catch
						// publishes null instead.
						bmp = Bitmap.createScaledBitmap(bmp, (int)getResources().getDimension(R.dimen.iv_width_news), (int)getResources().getDimension(R.dimen.iv_height_news), false);
	    			}
	    			else
	    			{
	    				bmp = null;
	    			}

					// Publishing after each entry lets thumbnails appear one by one.
					publishProgress(bmp);
	    		}
	    		catch (Exception e)
	    		{
	    			Log.d("TipAndWin", "Error in DownloadImagesTask: " + e.getMessage());

	    			publishProgress((Bitmap)null);
	    		}
	    	}
	    	return null;
		}

	    @Override
	    protected void onProgressUpdate(Bitmap... values)
	    {
	       super.onProgressUpdate(values);
	       // An entry of a task that refreshView cancelled does not go into the new list.
	       if(isCancelled())
	       {
	    	   return;
	       }
	       InfoCenterFragment.this.bitmaps.add(values[0]);
	       // The same list is passed each time, holding only the entries downloaded so far.
	       InfoCenterFragment.this.adapter.setBitmaps(InfoCenterFragment.this.bitmaps);
	       InfoCenterFragment.this.adapter.notifyDataSetChanged();
	    }
	}
}
