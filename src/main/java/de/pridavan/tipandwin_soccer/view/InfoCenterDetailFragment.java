/*
 * Shows one Info in a fragment of MultipanelActivity: its title and text as HTML in a WebView, its
 * like and dislike counts, and a comment list that loads page by page. onCreateView builds the
 * Info from the fragment arguments, and onResume passes it to refreshView. refreshView resets the
 * shown state and starts two AsyncTasks that fetch counts and the first page of comments through
 * the parent's ServerManager. A footer row loads further pages while the server reports has_more.
 * Posting comments and votes is limited to once a minute through static timestamps in Globals, and
 * the background tasks read and write fields (info, likes, dislikes, comments, hasMore) that the
 * UI thread also uses.
 */
package de.pridavan.tipandwin_soccer.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pridavan.tipandwin_soccer.R;
import de.pridavan.tipandwin_soccer.adapter.CommentAdapter;
import de.pridavan.tipandwin_soccer.control.ServerManager;
import de.pridavan.tipandwin_soccer.model.Comment;
import de.pridavan.tipandwin_soccer.model.Info;
import de.pridavan.tipandwin_soccer.util.Globals;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class InfoCenterDetailFragment extends Fragment {
	public static final String TAG = InfoCenterDetailFragment.class.getSimpleName();
	
	/**
	 * Set in onResume, not in onCreateView, so refreshView and the tasks that use it only work
	 * after the first resume.
	 */
	private MultipanelActivity parent = null;

	/* UI Elements */
	private WebView wv_content = null;
	private LinearLayout ll_likes = null;
	private TextView tv_empty = null;
	private TextView tv_likes = null;
	private TextView tv_dislikes = null;
	private ListView lv_list = null;
	private TextView footerView = null;
	private CommentAdapter adapter = null;
	private RelativeLayout rl_comments = null;
	private EditText et_comment = null;
	private Button btn_uploadComment = null;
	
	/**
	 * Trimmed text of the last comment posted successfully for the current Info;
	 * onClick_uploadComment refuses an identical repeat, and refreshView clears it when it
	 * reloads.
	 */
	private String lastComment = null;
	
	/* Data related variables */
	private Info info = null;
	/**
	 * Only the most recently started download tasks are kept here, so onDestroy cancels only those
	 * two.
	 */
	private DownloadLikesDislikesTask downloadLikesDislikesTask = null;
	private DownloadCommentsTask downloadCommentsTask = null;
	/**
	 * Written by DownloadLikesDislikesTask on its background thread and raised by one per
	 * successful vote; refreshView does not reset them, so they keep their previous values when a
	 * download fails.
	 */
	private int likes = 0;
	private int dislikes = 0;
	/**
	 * Null means no page has been loaded for the current Info yet, which makes the next download
	 * ask from id 0; otherwise it holds the server's pages in order, with newly posted comments
	 * inserted at index 0.
	 */
	private ArrayList<Comment> comments = null;
	/**
	 * Copied from has_more of the last downloaded page; addFooterViewIfHasMoreComments shows or
	 * removes the load-more row from it.
	 */
	private boolean hasMore = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() InfoCenterDetailFragment entered...");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.infocenter_detail_fragment, container, false);
		
		wv_content = (WebView) v.findViewById(R.id.wv_content);
		ll_likes = (LinearLayout) v.findViewById(R.id.ll_likes);
		tv_empty = (TextView) v.findViewById(R.id.tv_empty);
		tv_likes = (TextView) v.findViewById(R.id.tv_likes);
		tv_dislikes = (TextView) v.findViewById(R.id.tv_dislikes);
		lv_list = (ListView) v.findViewById(R.id.lv_list);
		rl_comments = (RelativeLayout) v.findViewById(R.id.rl_comments);
		et_comment = (EditText) v.findViewById(R.id.et_comment);
		btn_uploadComment = (Button) v.findViewById(R.id.btn_upload_comment);
		
		// Get Data from Arguments if data is passed
		Bundle extras = this.getArguments();
		// Without arguments info stays null, and onResume calls refreshView with null, which only
		// hides the tablet comment area.
		if(extras != null){
			// Keys that are absent keep these defaults: id 0, null strings and no image.
			int id = 0;
			String textEnglish = null;
			String textGerman = null;
			String titleEnglish = null;
			String titleGerman = null;
			boolean hasImage  = false;
			
			if(extras.containsKey("id")){
				id = extras.getInt("id");
			}
			
			if(extras.containsKey("text_english")){
				textEnglish = extras.getString("text_english");
			}
			
			if(extras.containsKey("text_german")){
				textGerman = extras.getString("text_german");
			}
			
			if(extras.containsKey("title_english")){
				titleEnglish = extras.getString("title_english");
			}
			
			if(extras.containsKey("title_german")){
				titleGerman = extras.getString("title_german");
			}
			
			if(extras.containsKey("has_image")){
				hasImage = extras.getBoolean("has_image");
			}
			
			// The arguments carry only these six keys, so the remaining constructor arguments are
			// fixed values.
			info = new Info(id, titleEnglish, titleGerman, textEnglish, textGerman, null, hasImage, -1, false);
		}
		
		return v;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// Fetched again on every resume; the cast requires the hosting activity to be a
		// MultipanelActivity.
		parent = (MultipanelActivity) getActivity();
		
		/* Customize the Action Bar */
		parent.setTitle(getString(R.string.infocenter));
		parent.hideSelectedLeagueIcon();
		
		// On phone devices, the list view handles its own touch events, so the surrounding view
        // doesn't intercept them while the finger is down
        if(!parent.isTablet()){
        	lv_list.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    // The list handles each event itself, and returning true consumes it so no
                    // other listener sees it.
                    v.onTouchEvent(event);
                    return true;
                }
            });
        }
        
        /* On Kindle devices, text in WebView should be displayed at 80% */
        try{
        	// setTextZoom exists only from API level 14, hence the version check; any exception
        	// here is ignored and the default zoom stays.
        	if(parent.isKindle()){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                	wv_content.getSettings().setTextZoom(80);
                }
            }
        }catch(Exception e){}
		
        // Refresh view
        refreshView(info);
	}
	
	@Override
	public void onDestroy() {
		// cancel(true) also interrupts the background thread, and AsyncTask then skips
		// onPostExecute. The PostCommentTask and PostLikeDislikeTask instances are not kept in
		// fields, so they are not cancelled here.
		super.onDestroy();
		
		/* Cancel likes/dislikes and comments download tasks */
		if(downloadLikesDislikesTask != null){
			downloadLikesDislikesTask.cancel(true);
		}
		if(downloadCommentsTask != null){
			downloadCommentsTask.cancel(true);
		}
	}
	
	/**
	 * Height of the comment list view is dynamically set depending on number of comments (Only for phones)
	 */
	private void setMinimumListViewSize(){
		// Runs only with an adapter, on phones and with at least two rows. measure(0, 0) passes
		// UNSPECIFIED specs, so each row reports its natural height. Example: three rows of 100 px
		// with a 2 px divider give 300 + 2 * 2 = 304 px. The list then is tall enough for every
		// row and needs no scrolling of its own.
		if(adapter != null && !parent.isTablet() && adapter.getCount() > 1){
	    	int totalHeight = 0;
	    	
		    for (int i = 0; i < adapter.getCount(); i++) {
		        View listItem = adapter.getView(i, null, lv_list);
		        listItem.measure(0, 0);
		        totalHeight += listItem.getMeasuredHeight();
		    }
		
		    ViewGroup.LayoutParams params = lv_list.getLayoutParams();
		    params.height = totalHeight + (lv_list.getDividerHeight() * (adapter.getCount() - 1));
		    lv_list.setLayoutParams(params);
	    }
	}
	
	/**
	 * Refreshes this View
	 * @param info The Info to show details for
	 */
	public void refreshView(final Info info){
		// Remembers the id shown before this call (0 if none), so tablets can tell whether a
		// different Info was chosen.
		int currentId = 0;
		if(this.info != null){
			currentId = this.info.id;
		}
		this.info = info;
		
		// On tablets the comment area is shown only while an Info is selected.
		if(parent.isTablet()){
			if(this.info != null){
				if(rl_comments != null){
					rl_comments.setVisibility(View.VISIBLE);
				}
			}else{
				if(rl_comments != null){
					rl_comments.setVisibility(View.GONE);
				}
			}
		}
		
		// Tablets reload only when the id changes, so choosing id 5 twice keeps the current counts
		// and comments, while switching to id 7 clears and reloads. Phones reload whenever info is
		// non-null.
		if((this.info != null && parent.isTablet() && this.info.id != currentId) || (this.info != null && !parent.isTablet())){
			lastComment = null;
			et_comment.setText("");
			tv_likes.setVisibility(View.INVISIBLE);
			tv_dislikes.setVisibility(View.INVISIBLE);
			// Clearing the list makes the next DownloadCommentsTask start from comment id 0 for
			// the new Info.
			comments = null;
			
			if(footerView != null){
				footerView.setVisibility(View.GONE);
			}
			
			if(adapter != null){
				adapter.clear();
			}
			
			// Show Info details
			
			StringBuilder htmlString = new StringBuilder("<html><head></head><body>");
			if(info.hasImage){
				float scale = getResources().getDisplayMetrics().density;
				// Image height in dp is the width in dp divided by 1.87, truncated. Example: 1080
				// px wide at density 3.0 gives 360 dp / 1.87 = 192. Before its first layout (phones,
				// on the first resume) the view has no width yet: the detail then fills the screen's width.
				int width = getView().getWidth() != 0 ? getView().getWidth() : getResources().getDisplayMetrics().widthPixels;
				int height = (int)((width / scale) / 1.87f); // Calculate image height from width (1.87=width/height)
				htmlString.append("<img src=\""+ "http://www.newsportal.example/infocenter/" + info.id + "_big.jpg\" width=\"100%\" height=\""+ height + "px"+"\"/></center>");
			}
			htmlString.append("<h2 style=\"text-align:center\">");
			htmlString.append(info.titleGerman);
			htmlString.append("</h2>");
			htmlString.append(info.textGerman);
			htmlString.append("</body></html>");
			
			// The base URL lets relative references in the text resolve against the same host as
			// the image; the empty last argument is the history URL.
			wv_content.loadDataWithBaseURL("http://www.newsportal.example", htmlString.toString(), "text/html", "utf-8", "");
			
			// On phones the layout's own visibility is kept; tablets swap the empty placeholder
			// for the detail views.
			if(parent.isTablet()){
				wv_content.setVisibility(View.VISIBLE);
				ll_likes.setVisibility(View.VISIBLE);
				tv_empty.setVisibility(View.GONE);
			}
			
			// Earlier tasks are not cancelled here; only the fields are replaced, and both new
			// tasks read info.id when they run.
			downloadLikesDislikesTask = new DownloadLikesDislikesTask();
			downloadLikesDislikesTask.execute();
			
			downloadCommentsTask = new DownloadCommentsTask();
			downloadCommentsTask.execute();
		}
	}
	
	/**
	 * Called after each successful comment download. The footer TextView is created once and
	 * reused; clicking it starts another DownloadCommentsTask, which continues after the id of the
	 * last loaded comment.
	 */
	private void addFooterViewIfHasMoreComments(){
		if(hasMore){
			if(footerView == null){
				footerView = new TextView(getActivity());
			}
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			footerView.setPadding(0, 15, 0, 15);
			// Semi-transparent grey background (alpha 220) with darker grey text, so the row
			// stands out from the comment rows.
			footerView.setBackgroundColor(Color.argb(220, 150, 150, 150));
			footerView.setText(getString(R.string.infocenter_load_more_comments));
			footerView.setTextColor(Color.argb(255, 80, 80, 80));
			footerView.setTextSize(18);
			footerView.setGravity(Gravity.CENTER);
			footerView.setClickable(true);
			footerView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					downloadCommentsTask = new DownloadCommentsTask();
					downloadCommentsTask.execute();	
				}
			});
			
			// refreshView hides the footer: show it again, and add it only once
			footerView.setVisibility(View.VISIBLE);
			// ListView keeps each added footer, so the count check stops the same row from being
			// added a second time after a later page.
			if(lv_list.getFooterViewsCount() == 0){
				lv_list.addFooterView(footerView);
			}
		}else{
			// Removes the load-more row once the server reports that no pages remain.
			lv_list.removeFooterView(footerView);
		}
	}
	
	/**
	 * Checks run in this order: empty text after trimming, the same text as the last successful
	 * post, then the one-minute limit, where 0 means nothing has been posted yet. Example: last
	 * post at 100000 ms and now 130000 ms gives 30000 < 60000, so the post is refused. The
	 * timestamp is set only when a post succeeds.
	 */
	public void onClick_uploadComment(){
		if(et_comment.getText().toString().trim().length()==0){
			parent.showToast(getString(R.string.infocenter_comment_cant_be_empty));
		}else if(lastComment != null && lastComment.equals(et_comment.getText().toString().trim())){
			parent.showToast(getString(R.string.infocenter_same_comment_as_before));
		}else if(Globals.timeLastComment != 0L && System.currentTimeMillis() - Globals.timeLastComment < 60000L){
			parent.showToast(getString(R.string.infocenter_comment_not_so_often));
		}else{
			new PostCommentTask().execute();
		}
	}
	
	/**
	 * Likes and dislikes share one timestamp, and it is set before the request runs, so a failed
	 * vote still blocks another one for 60 s. The task receives 1 for a like and 0 for a dislike.
	 */
	public void onClick_likeDislike(boolean isLike){
		// Dont allow two likes or dislikes (or likes and dislikes) within one minute
		if(Globals.timeLastLikeDislike == 0){
			Globals.timeLastLikeDislike = System.currentTimeMillis();
			if(isLike){
				new PostLikeDislikeTask().execute(1);
			}else{
				new PostLikeDislikeTask().execute(0);
			}
		}else if((System.currentTimeMillis() - Globals.timeLastLikeDislike) < 60000L){
			parent.showToast(getString(R.string.infocenter_like_dislike_not_so_often));
		}else{
			Globals.timeLastLikeDislike = System.currentTimeMillis();
			if(isLike){
				new PostLikeDislikeTask().execute(1);
			}else{
				new PostLikeDislikeTask().execute(0);
			}
		}
	}
	
	/**
	 * Fetches the counts for info.id into the likes and dislikes fields. Failures are only logged,
	 * and onPostExecute shows whatever values the fields hold.
	 */
	private class DownloadLikesDislikesTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "DownloadLikesDislikesTask entered...");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				/* Get likes and dislikes from server */
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				// Each request sends the alias and key from the local DatabaseManager together
				// with the Info's id.
				data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("info_id", String.valueOf(info.id)));
				data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
				
				JSONArray arr = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.GET_LIKES_DISLIKES, data);
				
				// A null response counts as a failure; otherwise the first array element carries
				// success, error_msg and the data.
				if(arr == null) throw new Exception(getString(R.string.error_contacting_server));
				
				int success = arr.getJSONObject(0).getInt("success"); // Get Status to check if everything was OK
				String msg = arr.getJSONObject(0).getString("error_msg"); // Get message to check for business logic errors
				
				// The localized error messages are only written to the log by the catch below; the
				// user sees no toast from this task.
				if(success == 0){
					if(msg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) throw new Exception(getString(R.string.error_authentication));
					if(msg.equals(ServerManager.SERVER_RESPONSE.MYSQL_SELECT_ERROR.toString())) throw new Exception(getString(R.string.error_select_server));
					throw new Exception(getString(R.string.general_error));
				}else{
					likes = arr.getJSONObject(0).getInt("likes");
					dislikes = arr.getJSONObject(0).getInt("dislikes");					
				}
			}catch(Exception e){
				Log.d("TipAndWin", "Error in DownloadLikesDislikesTask: " + e.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs even after a failed download, which makes the count views visible again after
			// refreshView hid them.
			tv_likes.setText(String.valueOf(likes));
			tv_dislikes.setText(String.valueOf(dislikes));
			tv_likes.setVisibility(View.VISIBLE);
			tv_dislikes.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * AsyncTask to download comments and add them to the list
	 */
	private class DownloadCommentsTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Inside doInBackground the local int success shadows this field, which is set only
		 * through this.success in the catch.
		 */
		boolean success = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "DownloadCommentsTask entered...");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				/* Get comments from server */
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("info_id", String.valueOf(info.id)));
				// The paging key: 0 for the first page, otherwise the commentId of the last entry,
				// so each request returns the comments after it.
				if(comments == null){
					data.add(new BasicNameValuePair("letzte_kommentar_id", String.valueOf(0)));	// 0 as starting point, if no comments exist yet
				}else{
					data.add(new BasicNameValuePair("letzte_kommentar_id", String.valueOf(comments.get(comments.size()-1).commentId))); // ID of last comment entry as starting point for the next download
				}				
				data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
									
				JSONArray arr = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.GET_COMMENTS, data);
				
				if(arr == null) throw new Exception(getString(R.string.error_contacting_server));
				
				int success = arr.getJSONObject(0).getInt("success"); // Get Status to check if everything was OK
				String msg = arr.getJSONObject(0).getString("error_msg"); // Get message to check for business logic errors
				
				if(success == 0){
					if(msg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) throw new Exception(getString(R.string.error_authentication));
					throw new Exception(getString(R.string.general_error));
				}else{
					if(comments == null){
						comments = new ArrayList<Comment>();
					}
					
					// Only the value 1 means more pages exist; anything else removes the footer.
					hasMore = arr.getJSONObject(0).getInt("has_more") == 1 ? true : false;
					
					if(arr.getJSONObject(0).getJSONArray("kommentare").length() > 0){					
						// A datum that does not match this pattern throws and marks the task
						// failed, but entries added earlier in the loop stay in comments.
						DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
						for(int i = 0; i < arr.getJSONObject(0).getJSONArray("kommentare").length(); i++){
							comments.add(new Comment(
									arr.getJSONObject(0).getJSONArray("kommentare").getJSONObject(i).getInt("kommentar_id"),
									info.id,
									arr.getJSONObject(0).getJSONArray("kommentare").getJSONObject(i).getString("kommentar"),
									fmt.parseDateTime(arr.getJSONObject(0).getJSONArray("kommentare").getJSONObject(i).getString("datum")),
									arr.getJSONObject(0).getJSONArray("kommentare").getJSONObject(i).getString("alias")));
						}
					}
				}
			}catch(Exception e){
				Log.d("TipAndWin", "Error in DownloadCommentsTask: " + e.getMessage());
				this.success = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// On failure the footer and the adapter stay as they were.
			if(!success){
				parent.showToast(getString(R.string.infocenter_error_loading_comments));
			}else{
				addFooterViewIfHasMoreComments();
				
				// A null or empty adapter is replaced by one over the comments list; otherwise the
				// existing adapter gets the list and redraws.
				if(adapter == null || adapter.getCount() == 0){
					adapter = new CommentAdapter(getActivity(), R.layout.row_comment, comments);
					lv_list.setAdapter(adapter);
				}else{
					adapter.setComments(comments);
					adapter.notifyDataSetChanged();
				}
				
				// With no comments at all, the section header is replaced by a centred "no
				// comments" text.
				if(adapter.getCount() == 0){
					TextView tv_comments = (TextView) getView().findViewById(R.id.tv_infocenter_comments);
					if(tv_comments != null){
						tv_comments.setText(getString(R.string.infocenter_no_comments));
						tv_comments.setGravity(Gravity.CENTER_HORIZONTAL);
						((LinearLayout.LayoutParams) tv_comments.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
					}
				}
				
				setMinimumListViewSize(); // set height of list view based on how many list view items there are
			}
		}
	}
	
	/**
	 * AsyncTask to upload a Comment to the server and add it to the list of Comments
	 */
	private class PostCommentTask extends AsyncTask<Void, Void, Void>{
		/**
		 * The field success, the text to post and the Comment built from the server's reply,
		 * shared between the three task methods.
		 */
		boolean success = true;
		String comment = null;
		Comment newComment = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "PostCommentTask entered...");
			// The button is disabled and the text read here, on the UI thread, before
			// doInBackground runs; onPostExecute enables the button again whatever the result.
			btn_uploadComment.setClickable(false);
			comment = et_comment.getText().toString().trim();
			
			parent.showProgressDialog(getString(R.string.please_wait), getString(R.string.infocenter_uploading_comment));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				/* Post Comment to server */
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("info_id", String.valueOf(info.id)));
				// The trimmed text captured in onPreExecute, so edits made while uploading are not
				// sent.
				data.add(new BasicNameValuePair("kommentar", comment));
				data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
				
				JSONArray arr = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.POST_COMMENT, data);
				
				if(arr == null) throw new Exception(getString(R.string.error_contacting_server));
				
				int success = arr.getJSONObject(0).getInt("success"); // Get Status to check if everything was OK
				String msg = arr.getJSONObject(0).getString("error_msg"); // Get message to check for business logic errors
				
				if(success == 0){
					if(msg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) throw new Exception(getString(R.string.error_authentication));
					if(msg.equals(ServerManager.SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString())) throw new Exception(getString(R.string.error_insert_into_server));
					throw new Exception(getString(R.string.general_error));
				}else{
					if(comments == null){
						comments = new ArrayList<Comment>();
					}
					
					DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
					// The new comment, with the server's id and date and the local alias; onPostExecute
					// puts it first (newest on top) on the UI thread, where the list is shown.
					newComment = new Comment(arr.getJSONObject(0).getInt("kommentar_id"), info.id, comment, fmt.parseDateTime(arr.getJSONObject(0).getString("datum")), parent.getDatabaseManager().getAlias());
				}
			}catch(Exception e){
				Log.d("TipAndWin", "Error in PostCommentTask: " + e.getMessage());
				this.success = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			parent.dismissProgressDialog();
			btn_uploadComment.setClickable(true);
			if(!success){
				parent.showToast(getString(R.string.infocenter_error_uploading_comment));
			}else{
				// The one-minute limit and the duplicate check start only from a successful post.
				Globals.timeLastComment =  System.currentTimeMillis();
				lastComment = comment;
				et_comment.setText("");
				comments.add(0, newComment);
				
				// The section header shows its own text again, left-aligned, after a first comment.
				TextView tv_comments = (TextView) getView().findViewById(R.id.tv_infocenter_comments);
				if(tv_comments != null){
					tv_comments.setText(getString(R.string.infocenter_comments));
					tv_comments.setGravity(Gravity.LEFT);
					((LinearLayout.LayoutParams) tv_comments.getLayoutParams()).gravity = Gravity.LEFT;
				}
				
				// Same adapter rule as in DownloadCommentsTask, so a first comment on an empty
				// list creates the adapter.
				if(adapter == null || adapter.getCount() == 0){
					adapter = new CommentAdapter(getActivity(), R.layout.row_comment, comments);
					lv_list.setAdapter(adapter);
				}else{
					adapter.setComments(comments);
					adapter.notifyDataSetChanged();
				}				
				
				setMinimumListViewSize(); // set height of list view based on how many list view items there are
				
				parent.showToast(getString(R.string.infocenter_success_uploading_comment));
			}
		}
	}
	
	/**
	 * AsyncTask to upload a Like or Dislike to server
	 */
	private class PostLikeDislikeTask extends AsyncTask<Integer, Void, Void>{
		/**
		 * Set in doInBackground from the parameter, then read in onPostExecute to pick the counter
		 * to raise.
		 */
		boolean success = true;
		boolean isLike = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "PostLikeDislikeTask entered...");
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			try{
				// 1 means a like; any other value, such as the 0 that onClick_likeDislike sends,
				// means a dislike.
				isLike = params[0] == 1 ? true : false;
				
				/* Post like or dislike to server */
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent.getDatabaseManager().getAlias()));
				data.add(new BasicNameValuePair("info_id", String.valueOf(info.id)));
				data.add(new BasicNameValuePair("is_like", String.valueOf(params[0])));
				data.add(new BasicNameValuePair("key", parent.getDatabaseManager().getKey()));
				
				JSONArray arr = parent.getServerManager().request(parent, ServerManager.SERVER_COMMAND.POST_LIKE_DISLIKE, data);
				
				if(arr == null) throw new Exception(getString(R.string.error_contacting_server));
				
				int success = arr.getJSONObject(0).getInt("success"); // Get Status to check if everything was OK
				String msg = arr.getJSONObject(0).getString("error_msg"); // Get message to check for business logic errors
				
				if(success == 0){
					if(msg.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED.toString())) throw new Exception(getString(R.string.error_authentication));
					if(msg.equals(ServerManager.SERVER_RESPONSE.MYSQL_INSERT_INTO_ERROR.toString())) throw new Exception(getString(R.string.error_insert_into_server));
					throw new Exception(getString(R.string.general_error));
				}
			}catch(Exception e){
				Log.d("TipAndWin", "Error in PostLikeDislikeTask: " + e.getMessage());
				this.success = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(!success){
				parent.showToast(getString(R.string.general_error));
			}else{
				// The shown count rises by one without downloading again. Example: 12 likes become
				// 13.
				if(isLike){
					tv_likes.setText(String.valueOf(++likes));
				}else{
					tv_dislikes.setText(String.valueOf(++dislikes));
				}
			}
		}
	}
}
