/*
 * Hosts the info center list and detail fragments. It uses two panes when the layout contains
 * ll_fragments and one swapped pane otherwise. When the list fragment passes a clicked Info to
 * showInfoCenterDetailFragment, a phone pushes a new detail fragment whose arguments carry the
 * Info's fields, and a tablet refreshes the detail pane in place. The onClick_ methods forward
 * comment uploads and votes to the detail fragment found by its tag, and onDestroy recycles the
 * list fragment's bitmaps.
 */
package de.pridavan.tipandwin_soccer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.model.Info;

public class InfoCenterActivity extends MultipanelActivity{
	// extras needed to build the InfoCenterDetailFragment
	public static final String EXTRA_ID = "id";
	/**
	 * These are the argument keys under which showInfoCenterDetailFragment packs an Info for a new
	 * detail fragment.
	 */
	public static final String EXTRA_TITLE_ENGLISH = "title_english";
	public static final String EXTRA_TITLE_GERMAN = "title_german";
	public static final String EXTRA_TEXT_ENGLISH = "text_english";
	public static final String EXTRA_TEXT_GERMAN = "text_german";
	public static final String EXTRA_HAS_IMAGE = "has_image";

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        Log.d("TipAndWin", "onCreate() InfoCenterActivity entered...");

        // The layout decides the mode: only a layout that contains ll_fragments counts as a
        // tablet, and every later branch tests this.
        setIsTablet((LinearLayout)findViewById(R.id.ll_fragments) != null);

        //Set header and icons
        this.tv_header = ((TextView)findViewById(R.id.tv_header));
        this.iv_selectedLeague = (ImageView)findViewById(R.id.iv_selected_league);

        // On a tablet both panes are replaced on every creation, including after a restore.
        if(isTablet())
        {
        	//show InfoCenterFragment in fl_fragment1
            Fragment infoCenterFragment = new InfoCenterFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_fragment1, infoCenterFragment, InfoCenterFragment.TAG);
            ft.commit();

            //show InfoCenterDetailFragment in fl_fragment2
            Fragment infoCenterDetailFragment = new InfoCenterDetailFragment();
            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_fragment2, infoCenterDetailFragment, InfoCenterDetailFragment.TAG);
            ft.commit();
        }
        else if(savedInstanceState == null)
        {
        	// (a recreated activity gets its list or its open detail back from the fragment manager)
        	//show InfoCenterFragment in fl_fragment
        	Fragment infoCenterFragment = new InfoCenterFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_fragment, infoCenterFragment, InfoCenterFragment.TAG);
            ft.commit();
        }
    }

    @Override
    protected void onResume()
    {
        // The new-info count is reset each time the activity comes to the foreground.
        getDatabaseManager().resetNewCountInfos();
        super.onResume();
    }

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// recycle bitmaps
		InfoCenterFragment infoCenterFragment = (InfoCenterFragment)getSupportFragmentManager().findFragmentByTag(InfoCenterFragment.TAG); 
		 // The lookup returns null when no list fragment is registered under its tag, and then
		 // nothing is recycled.
		 if (infoCenterFragment!= null) 
	     {
			 infoCenterFragment.recycle();
	     }
	}

	/**
	 * League changes have no effect in the info center.
	 */
	@Override
	public void onLeagueChanged(int leagueId)
	{

	}

	public void onClick_uploadComment(View v)
	{
		InfoCenterDetailFragment infocenterDetailFragment = (InfoCenterDetailFragment)getSupportFragmentManager().findFragmentByTag(InfoCenterDetailFragment.TAG); 
		 // The lookup returns null when no detail fragment is present, for example on a phone
		 // before any info is opened, and the click is then ignored.
		 if (infocenterDetailFragment != null) 
		 {
			 infocenterDetailFragment.onClick_uploadComment();
		 }
	}

	public void onClick_like(View v)
	{
		InfoCenterDetailFragment infocenterDetailFragment = (InfoCenterDetailFragment)getSupportFragmentManager().findFragmentByTag(InfoCenterDetailFragment.TAG); 
		 if (infocenterDetailFragment != null) 
		 {
			 // true records a like; onClick_dislike passes false for a dislike.
			 infocenterDetailFragment.onClick_likeDislike(true);
		 }
	}

	public void onClick_dislike(View v)
	{
		InfoCenterDetailFragment infocenterDetailFragment = (InfoCenterDetailFragment)getSupportFragmentManager().findFragmentByTag(InfoCenterDetailFragment.TAG); 
		 if (infocenterDetailFragment != null) 
		 {
			 infocenterDetailFragment.onClick_likeDislike(false);
		 }
	}

	public void showInfoCenterDetailFragment(Info info)
	{
		// in phone mode show InfoCenterDetailFragment in fl_fragment
		if(!this.isTablet())
		{
			// pack info data into Bundle
			Bundle extras = new Bundle();
			// Copies the six Info fields into the new fragment's arguments under the keys declared
			// above.
			extras.putInt(EXTRA_ID, info.id);
			extras.putString(EXTRA_TITLE_ENGLISH, info.titleEnglish);
			extras.putString(EXTRA_TITLE_GERMAN, info.titleGerman);
			extras.putString(EXTRA_TEXT_ENGLISH, info.textEnglish);
			extras.putString(EXTRA_TEXT_GERMAN, info.textGerman);
			extras.putBoolean(EXTRA_HAS_IMAGE, info.hasImage);

			//show InfoCenterDetailFragment
			Fragment infoCenterDetailFragment = new InfoCenterDetailFragment();
			infoCenterDetailFragment.setArguments(extras);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fl_fragment, infoCenterDetailFragment, InfoCenterDetailFragment.TAG);
			// The back stack entry makes Back return from the detail to the list.
			ft.addToBackStack(null);
			ft.commit();
		}
		//in tablet mode refresh the InfoCenterDetailFragment in fl_fragment2 
		else
		{
			InfoCenterDetailFragment infoCenterDetailFragment = (InfoCenterDetailFragment)getSupportFragmentManager().findFragmentByTag(InfoCenterDetailFragment.TAG);
			if(infoCenterDetailFragment != null)
			{
				// On a tablet no new fragment is made; the detail pane added in onCreate is
				// refreshed with this info, if it is found.
				infoCenterDetailFragment.refreshView(info);
			}
		}
	}
}
