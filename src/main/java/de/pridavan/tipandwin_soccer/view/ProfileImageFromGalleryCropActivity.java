package de.pridavan.tipandwin_soccer.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.pridavan.tipandwin_soccer.control.DatabaseManager;
import de.pridavan.tipandwin_soccer.view.custom_views.DrawView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Scales a gallery image to fill the screen width (phone) or height (tablet) and lets the user
 * mark a rectangle. The crop is stored as the profile image and flagged for upload by
 * ProfileFragment.
 */
public class ProfileImageFromGalleryCropActivity extends MultipanelActivity {

	// layout
	private ImageView iv_crop = null;
	private DrawView dv_rectangle = null;

	// image and database
	private Bitmap image = null;
	private DatabaseManager db = null;

	// calculation from cropping
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int desiredWidth = 0;
	private int desiredHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_image_from_gallery_crop_activity);
		// isTablet() is set from whether the tablet layout variant was inflated, and it must be
		// set before the scaling below reads it.
		setIsTablet(findViewById(R.id.v_is_tablet) != null);

		iv_crop = (ImageView) findViewById(R.id.iv_crop);
		dv_rectangle = (DrawView) findViewById(R.id.dv_rectangle);
		db = new DatabaseManager(this);
		
		// get extra givne by ProfileFragment
		Bundle extras = getIntent().getExtras(); 
		if (extras != null && extras.containsKey(ProfileFragment.EXTRA_IMAGE_URI)) {
			InputStream imageStream = null;
			try {
				Uri selectedImageUri = Uri.parse(extras.getString(ProfileFragment.EXTRA_IMAGE_URI));
				imageStream = getContentResolver()
						.openInputStream(selectedImageUri);
				Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
				
				// get screen dimensions
				DisplayMetrics metrics = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(metrics);
			    
				this.screenHeight = metrics.heightPixels;
				this.screenWidth = metrics.widthPixels;
				
				// check if device is a tablet or smartphone
				if (!isTablet()) {
					// Phone: width fills the screen and height keeps the aspect. A 1000x1500 image
					// on a 720 px wide screen gives ratio 1.5, so 720x1080.
					float ratio = (float) selectedImage.getHeight() / (float)selectedImage.getWidth();
					this.desiredWidth = this.screenWidth;
					this.desiredHeight = Math.round(this.desiredWidth * ratio);
				} else {
					// Tablet: height fills the screen. A 1600x1200 image on an 800 px high screen
					// gives ratio 1.333, so width 1067.
					float ratio = (float) selectedImage.getWidth() / (float) selectedImage.getHeight();
					this.desiredHeight = this.screenHeight;
					this.desiredWidth = Math.round(this.desiredHeight * ratio);
				} 
				
				// create scaled bitmap from the decoded image
				this.image = Bitmap.createScaledBitmap(selectedImage, desiredWidth, desiredHeight, false);
				// realease ressources (an image of the desired size is returned itself, not copied)
				if (selectedImage != this.image)
					selectedImage.recycle();
				System.gc();
				if (this.image == null) {
					throw new NullPointerException();
				} else {
					iv_crop.setImageBitmap(this.image);
				}
			} catch (Exception e) {
				Log.d("TipAndWin", "Fehler beim Erstellen des Bildes in ProfileImageFromGalleryCropActivity: " + e.getMessage());
				e.printStackTrace();
				// Any failure closes the activity without storing anything.
				finish();
			} finally {
				// closing inputstream
				try {
					if (imageStream != null)
						imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Confirm the cropping of the gallery
	 * 
	 * @param v
	 */
	public void onClick_confirmCrop(View v) {
		//get coordinates by DrawView
		Rect rect = dv_rectangle.getRect();
		
		// check if the window is in between the image
		// so there weiren't any Exep.
		if (rect.left >= 0 && rect.top >= 0 
				&& rect.right <= this.screenWidth 
				&& rect.bottom <= this.screenHeight) {
			Bitmap croppedImage = null;
			try {
				// check if device is tablet
				if (!isTablet()) {
					// The image is assumed vertically centred, so half the unused screen height is
					// taken off. Screen 1280 and image 1080 give offset 100, so a screen top of
					// 300 becomes bitmap row 200.
					int top = rect.top 
							- Math.round((this.screenHeight - this.desiredHeight) / 2.0f);
					// a negative offset is clamped to 0
					if (top < 0) {
						top = 0;
					}
					croppedImage = Bitmap.createBitmap(image, rect.left, top, rect.width(), rect.height());
				} else {
					int left = rect.left 
							- Math.round((this.screenWidth - this.desiredWidth) / 2.0f);
					if (left < 0) {
						left = 0;
					}
					croppedImage = Bitmap.createBitmap(image, left, rect.top, rect.width(), rect.height());
				}
			} catch (Exception e) {
				Log.d("TipAndWin", "Fehler in onClick_confirmCrop() nach Auswahl aus Galerie: " + e.getMessage());
				e.printStackTrace();
				this.showToast(this.getString(R.string.camera_error_cropping_rect));
				return;
			}
			
			// reached here everything has gone wright
			// writing image into database
			if (!db.setProfileImage(croppedImage)) {
				this.showToast(this.getString(R.string.camera_error_base64));
			} else {
				// if everything has gone was, the new image will be uploaded
				CameraActivity.hasTakenNewProfileImage = true;
			}
			// realease ressources
			croppedImage.recycle();
			iv_crop.setImageBitmap(null);
			iv_crop.invalidate();
			this.image.recycle();
			this.image = null;
			System.gc();
			finish();
		} else {
			this.showToast(this.getString(R.string.camera_drawview_out_of_window));
		}
	}
	
	/**
	 * Not in use here
	 */
	@Override
	public void onLeagueChanged(int leagueId) {
		return;
	}
}
