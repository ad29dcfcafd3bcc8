/*
 * Shows the user's profile, read from the host activity's database manager, and sends edited
 * fields and new profile images to the server. onCreateView binds the widgets and onResume stores
 * the host as parent and fills them through refreshView, so a task or refresh must not run before
 * onResume. Each background task shows a progress dialog, sends alias, payload and key to the
 * server manager, and checks the first JSON object of the reply. Its result callback then shows a
 * toast or refreshes the view. For a new image, a gallery pick is passed as a URI string to
 * ProfileImageFromGalleryCropActivity. That activity sets the static
 * CameraActivity.hasTakenNewProfileImage flag, and the next refreshView starts the upload when it
 * sees the flag.
 */
package de.pridavan.tipandwin_soccer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import de.pridavan.tipandwin_soccer.control.ServerManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class ProfileFragment extends Fragment {

	// debugging
	public static final String TAG = ProfileFragment.class.getSimpleName();

	// for Starting the Gallery
	private final int REQUEST_CODE_GALLERY = 88;
	// for sharing given Uri with ProfileImageFromGallerCrop
	public static final String EXTRA_IMAGE_URI = "image_uri";

	// parent activity
	private MultipanelActivity parent = null;

	// layout object
	private EditText et_alias = null;
	private EditText et_registeredSince = null;
	private EditText et_favPlayer = null;
	private EditText et_favTeam = null;
	private EditText et_favNation = null;
	private EditText et_hometown = null;
	private EditText et_homeland = null;
	private ImageView iv_profileImage = null;
	/**
	 * Bitmap read from the database on each refresh; it is recycled in onDestroy.
	 */
	private Bitmap image = null;

	/**
	 * Default Constructor
	 */
	public ProfileFragment() {
		// The framework rebuilds fragments through this no-argument constructor; views are bound
		// later in onCreateView and parent in onResume.
		this.parent = null;
		this.et_alias = null;
		this.et_registeredSince = null;
		this.et_favPlayer = null;
		this.et_favTeam = null;
		this.et_favNation = null;
		this.et_hometown = null;
		this.et_homeland = null;
		this.iv_profileImage = null;
		this.image = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("TipAndWin", "onCreateView() ProfileFragment entered...");
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.profile_fragment, container, false);
		this.et_alias = (EditText) v.findViewById(R.id.et_alias);
		this.et_registeredSince = (EditText) v
				.findViewById(R.id.et_registered_since);
		this.et_favPlayer = (EditText) v.findViewById(R.id.et_fav_player);
		this.et_favTeam = (EditText) v.findViewById(R.id.et_fav_team);
		this.et_favNation = (EditText) v.findViewById(R.id.et_fav_nation);
		this.et_hometown = (EditText) v.findViewById(R.id.et_hometown);
		this.et_homeland = (EditText) v.findViewById(R.id.et_homeland);
		this.iv_profileImage = (ImageView) v
				.findViewById(R.id.iv_profile_image);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host must be a MultipanelActivity or this cast throws; parent is set here so that
		// refreshView and both tasks can reach the database and server managers.
		parent = (MultipanelActivity) this.getActivity();
		parent.setTitle(this.getString(R.string.profile));
		this.refreshView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// clear up ressources
		if (this.image != null) {
			// Frees the pixel memory at once instead of waiting for the collector; after recycle
			// the bitmap can no longer be drawn, so it is dropped as well.
			this.image.recycle();
			this.image = null;
			System.gc();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and intents without data are ignored, as is any request code other than
		// the gallery one.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case REQUEST_CODE_GALLERY:
				Uri selectedImageUri = data.getData();
				// give image over to ProfileImageFromGalleryCrop
				Intent intent = new Intent(parent,
						ProfileImageFromGalleryCropActivity.class);
				// The URI travels as a string and the crop activity rebuilds it with Uri.parse
				// under the same EXTRA_IMAGE_URI key.
				intent.putExtra(EXTRA_IMAGE_URI, selectedImageUri.toString());
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * Refresh the profile panels
	 */
	public void refreshView() {
		// local formatter for registered since
		DateTimeFormatter format = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");

		// display data from database
		et_alias.setText(parent.getDatabaseManager().getAlias());
		// Joda formats the registration time as day.month.year hours:minutes, and the localized
		// "o'clock" word is appended after a space.
		et_registeredSince.setText(parent.getDatabaseManager()
				.getRegisteredSince().toString(format)
				+ " "
				+ getString(R.string.oclock));
		et_favPlayer
				.setText(parent.getDatabaseManager().getFavouritePlayer());
		et_favTeam.setText(parent.getDatabaseManager().getFavouriteTeam());
		et_favNation
				.setText(parent.getDatabaseManager().getFavouriteNation());
		et_hometown.setText(parent.getDatabaseManager().getHometown());
		et_homeland.setText(parent.getDatabaseManager().getHomeland());

		// get image, if existent
		this.image = parent.getDatabaseManager().getProfileImage();
		// When no image is stored, the ImageView keeps whatever it showed before.
		if (image != null) {
			iv_profileImage.setImageBitmap(image);
		}

		// if a new profile image was taken from the camera
		// a uploadfromprofileimage task is executed
		if (CameraActivity.hasTakenNewProfileImage) {
			// The flag is cleared before the upload starts, because a successful upload calls
			// refreshView again and would otherwise upload a second time.
			CameraActivity.hasTakenNewProfileImage = false;
			new UploadProfileImageTask().execute();
		}
	}

	/**
	 * private AsyncTask to do this akwardly time consuming
	 * 
	 */
	private class ChangeProfileTask extends AsyncTask<String, Void, Void> {

		/**
		 * Only the catch block in doInBackground sets these to a failure and its message;
		 * onPostExecute reads them on the UI thread.
		 */
		private boolean success = true;
		private String resultMsg = null;
		private String field = null;
		private String value = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "ChangeProfileTask entered...");
			// This runs on the UI thread before doInBackground, so the dialog is visible for the
			// whole request.
			parent.showProgressDialog(getString(R.string.please_wait),
					getString(R.string.profile_uploading_data));
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// returns an Array with the field name at index 0
				// and the value of the field as index 1
				field = params[0];
				// Two parameters are needed; with fewer, the array access throws and the catch
				// block turns it into a failure carrying that exception's message.
				value = params[1];
				// add parameters alias, field, value and key
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent
						.getDatabaseManager().getAlias()));
				// The server expects the field name under "feld" and the new value under "wert",
				// next to the alias and key that authenticate the user.
				data.add(new BasicNameValuePair("feld", field));
				data.add(new BasicNameValuePair("wert", value));
				data.add(new BasicNameValuePair("key", parent
						.getDatabaseManager().getKey()));

				// do the request
				JSONArray serverResponse = parent
						.getServerManager()
						.request(parent,
								ServerManager.SERVER_COMMAND.CHANGE_PROFILE,
								data);
				// A null reply means the server could not be reached.
				if (serverResponse == null) {
					throw new Exception(
							getString(R.string.error_contacting_server));
				}

				// check the response of the request
				int success = serverResponse.getJSONObject(0).getInt("success");
				// This local success shadows the task field; it holds the server's 0 or non-zero
				// flag.
				String errorMsg = serverResponse.getJSONObject(0).getString(
						"error_msg");
				// A zero flag is mapped to a localized message by comparing error_msg with the
				// ServerManager.SERVER_RESPONSE names, and any unknown text gives the general
				// error.
				if (success == 0) {
					if (errorMsg
							.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED
									.toString())) {
						throw new Exception(
								getString(R.string.error_authentication));
					} else if (errorMsg
							.equals(ServerManager.SERVER_RESPONSE.MYSQL_UPDATE_ERROR
									.toString())) {
						throw new Exception(
								getString(R.string.error_update_server));
					} else if (errorMsg
							.equals(ServerManager.SERVER_RESPONSE.DATA_INVALID_FORMAT
									.toString())) {
						throw new Exception(
								getString(R.string.error_data_invalid_format));
					} else {
						throw new Exception(getString(R.string.general_error));
					}
				} else {
					// in case of everything is alright
					// correct profile field at client-side
					if (!parent.getDatabaseManager().setPlayerProfileField(
							field, value)) {
						throw new Exception(
								getString(R.string.profile_error_adding_to_profile_client));
					}
				}
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in ChangeProfileTask: "
						+ e.getMessage());
				// Each failure, from the network, the JSON or the local write, ends here as a
				// false flag and a message for the toast.
				success = false;
				resultMsg = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			parent.dismissProgressDialog();
			if (!success) {
				parent.showToast(resultMsg);
			} else {
				// refreshView reads every field back from the database, so the edited field now
				// shows the stored value.
				refreshView();
			}
		}
	}

	private class UploadProfileImageTask extends AsyncTask<Void, Void, Void> {

		private boolean success = true;
		private String resultMsg = null;
		/**
		 * Base64 text of the stored profile image, sent as the "image" parameter.
		 */
		private String image = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("TipAndWin", "UploadImageTask entered...");
			parent.showProgressDialog(getString(R.string.please_wait),
					getString(R.string.profile_uploading_image));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// get base64 encoded image from database
				image = parent.getDatabaseManager().getBase64ProfileImage();
				// add parameters alias, image and key
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("alias", parent
						.getDatabaseManager().getAlias()));
				// The whole image goes in one form parameter; a null image from the database is
				// passed on as it is.
				data.add(new BasicNameValuePair("image", image));
				data.add(new BasicNameValuePair("key", parent
						.getDatabaseManager().getKey()));

				// do the request
				JSONArray serverResponse = parent
						.getServerManager()
						.request(parent,
								ServerManager.SERVER_COMMAND.UPLOAD_PROFILE_IMAGE,
								data);
				if (serverResponse == null) {
					throw new Exception(
							getString(R.string.error_contacting_server));
				}

				// check the response of the request
				int success = serverResponse.getJSONObject(0).getInt("success");
				String errorMsg = serverResponse.getJSONObject(0).getString(
						"error_msg");
				// Unlike ChangeProfileTask, a non-zero flag needs no local write, because the
				// image is already stored on the client.
				if (success == 0) {
					if (errorMsg
							.equals(ServerManager.SERVER_RESPONSE.AUTHENTICATION_FAILED
									.toString())) {
						throw new Exception(
								getString(R.string.error_authentication));
					} else if (errorMsg
							.equals(ServerManager.SERVER_RESPONSE.MYSQL_UPDATE_ERROR
									.toString())) {
						throw new Exception(
								getString(R.string.error_update_server));
					} else if (errorMsg
							.equals(ServerManager.SERVER_RESPONSE.DATA_INVALID_FORMAT
									.toString())) {
						throw new Exception(
								getString(R.string.error_data_invalid_format));
					} else {
						throw new Exception(getString(R.string.general_error));
					}
				}
			} catch (Exception e) {
				Log.d("TipAndWin", "Error in ChangeProfileTask: "
						+ e.getMessage());
				success = false;
				resultMsg = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			parent.dismissProgressDialog();
			if (!success) {
				// get rid of the profile image on client side
				// if server does not know of it
				parent.getDatabaseManager().deleteProfileImage();
				iv_profileImage.setImageResource(R.drawable.profile_image);
				parent.showToast(resultMsg);
			} else {
				parent.showToast(getString(R.string.profile_upload_image_successful));
				// refreshView loads the uploaded image from the database, and the flag cleared
				// earlier stops a new upload.
				refreshView();
			}
		}
	}

	/**
	 * Dialog for surrent choice: Camera or Gallery?
	 */
	private void showDialogForGalleryOrCamera() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// The positive button opens the camera screen and the negative button the system gallery
		// picker.
		builder.setPositiveButton(getString(R.string.profile_from_camera),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Camera is available on the device start it:
						startActivity(new Intent(parent, CameraActivity.class));
					}
				});
		builder.setNegativeButton(getString(R.string.profile_from_gallery),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent photoPickerIntent = new Intent(
								Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						// The pick comes back in onActivityResult under REQUEST_CODE_GALLERY,
						// which forwards it to the crop screen.
						startActivityForResult(photoPickerIntent,
								REQUEST_CODE_GALLERY);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sends a changed profile field and its value to the server
	 * 
	 * @param field
	 * @param value
	 */
	public void onClick_doProfileChange(String field, String value) {
		// Both strings go to doInBackground as params[0] and params[1] in this order.
		new ChangeProfileTask().execute(field, value);
	}

	public void onClick_changeProfileImage() {
		// With no camera, the choice dialog is skipped and the gallery picker opens at once.
		if (Camera.getNumberOfCameras() > 0) {
			showDialogForGalleryOrCamera();
		} else {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
		}
	}
}
