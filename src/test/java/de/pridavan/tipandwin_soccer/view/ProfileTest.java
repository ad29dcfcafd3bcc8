package de.pridavan.tipandwin_soccer.view;

import static de.pridavan.tipandwin_soccer.view.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import de.pridavan.tipandwin_soccer.stub.BackendServer;
import de.pridavan.tipandwin_soccer.view.custom_views.DrawView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J31, J32: the own profile, its fields and its image by camera and by gallery. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static final String PW = "secret1";
	private MainMenuActivity menu;
	private ActivityController<ProfileActivity> controller;

	@Before
	public void setUp() {
		BackendServer.start();
		BackendServer.reset();
		ShadowCamera.clearCameraInfo();
		CameraActivity.hasTakenNewProfileImage = false;
	}

	/** J31: each of the five fields is stored on the server and locally and shown again; a refused change keeps the stored value. */
	@Test
	public void editProfileFields() throws Exception {
		ProfileActivity profile = openProfile("anna");
		View screen = profile.getWindow().getDecorView();
		int[] ids = { R.id.et_fav_player, R.id.et_fav_team, R.id.et_fav_nation, R.id.et_hometown, R.id.et_homeland };
		for (int id : ids) {
			EditText field = (EditText) screen.findViewById(id);
			field.setText("new " + field.getTag());
			field.performClick();
			waitForTasks();
		}
		profile = reopen();
		JSONObject player = loginReply("anna", PW).getJSONArray("spieler").getJSONObject(0);
		for (int id : ids) {
			EditText field = (EditText) profile.findViewById(id);
			assertEquals("new " + field.getTag(), field.getText().toString());
			assertEquals("new " + field.getTag(), player.getString((String) field.getTag()));
		}
		assertEquals("new lieblings_verein", profile.getDatabaseManager().getFavouriteTeam());

		BackendServer.reset();
		EditText city = (EditText) profile.findViewById(R.id.et_hometown);
		city.setText("Bremen");
		city.performClick();
		waitForTasks();
		assertEquals(profile.getString(R.string.error_authentication), ShadowToast.getTextOfLatestToast());
		assertEquals("new stadt", profile.getDatabaseManager().getHometown());
	}

	/** J32 by camera: the front camera opens, the user switches cameras, discards a shot, takes another, crops it; it is stored and uploaded when the profile shows again. */
	@Test
	public void profileImageByCamera() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		ProfileActivity profile = openProfile("ben");
		profile.findViewById(R.id.iv_profile_image).performClick();
		click(dialog(), profile.getString(R.string.profile_from_camera));
		controller.pause();
		CameraActivity camera = next(profile, CameraActivity.class);
		View screen = camera.getWindow().getDecorView();

		// the device creates the preview surface
		SurfaceView surface = (SurfaceView) camera.findViewById(R.id.sfv_surface_view);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.iv_switch_camera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		click(screen, "Take photo");
		click(screen, "Discard");
		assertNotNull(find(screen, "Take photo"));
		click(screen, "Take photo");
		// the camera delivers its picture (Robolectric's camera shoots empty ones)
		camera.onPictureTaken(jpeg(640, 480), null);
		idle();
		drawScreen(camera);
		click(screen, "Use photo");
		assertTrue(camera.isFinishing());

		assertUploaded(profile, "ben");
	}

	/** J32 by gallery: the picked image goes through the crop screen, is stored and uploaded. */
	@Test
	public void profileImageFromGallery() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ProfileActivity profile = openProfile("cleo");
		profile.findViewById(R.id.iv_profile_image).performClick();
		click(dialog(), profile.getString(R.string.profile_from_gallery));
		controller.pause();
		ProfileImageFromGalleryCropActivity crop = pickFromGallery(profile, 640, 480);
		drawScreen(crop);
		click(crop.getWindow().getDecorView(), "Use this section");
		assertTrue(crop.isFinishing());

		assertUploaded(profile, "cleo");
	}

	/** A gallery picture as wide as the screen needs no scaling: the crop screen shows it and stores the crop. */
	@Test
	public void galleryPictureOfScreenWidth() throws Exception {
		ProfileActivity profile = openProfile("finn");
		profile.findViewById(R.id.iv_profile_image).performClick();
		controller.pause();
		ProfileImageFromGalleryCropActivity crop = pickFromGallery(profile, profile.getResources().getDisplayMetrics().widthPixels, 400);
		drawScreen(crop);
		click(crop.getWindow().getDecorView(), "Use this section");
		assertTrue(CameraActivity.hasTakenNewProfileImage);
	}

	/** The crop screen: the resize handle dragged up-left past the selection's corner leaves a square, which is cropped. */
	@Test
	public void cropShrunkPastItsCorner() throws Exception {
		ProfileActivity profile = openProfile("finn");
		profile.findViewById(R.id.iv_profile_image).performClick();
		controller.pause();
		ProfileImageFromGalleryCropActivity crop = pickFromGallery(profile, 640, 480);
		drawScreen(crop);
		DrawView selection = (DrawView) crop.findViewById(R.id.dv_rectangle);
		touch(selection, MotionEvent.ACTION_DOWN, selection.getRect().right, selection.getRect().bottom);
		touch(selection, MotionEvent.ACTION_MOVE, 0, 0);
		click(crop.getWindow().getDecorView(), "Use this section");
		assertTrue(crop.isFinishing());
		assertNotNull(profile.getDatabaseManager().getProfileImage());
	}

	/** No camera on the device: the gallery opens without the choice dialog. */
	@Test
	public void noCameraOpensTheGallery() throws Exception {
		ProfileActivity profile = openProfile("dora");
		Dialog before = ShadowDialog.getLatestDialog();
		profile.findViewById(R.id.iv_profile_image).performClick();
		idle();
		assertSame(before, ShadowDialog.getLatestDialog());
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
	}

	/** The crop screen: a selection off the screen or outside the picture is refused, nothing is stored. */
	@Test
	public void cropOutsideThePicture() throws Exception {
		ProfileActivity profile = openProfile("emil");
		profile.findViewById(R.id.iv_profile_image).performClick();
		controller.pause();
		// a wide picture: scaled to the screen width it is lower than the selection
		ProfileImageFromGalleryCropActivity crop = pickFromGallery(profile, 640, 80);
		drawScreen(crop);
		DrawView selection = (DrawView) crop.findViewById(R.id.dv_rectangle);
		touch(selection, MotionEvent.ACTION_DOWN, 5, 5);
		touch(selection, MotionEvent.ACTION_MOVE, 5, 5);
		click(crop.getWindow().getDecorView(), "Use this section");
		assertEquals(crop.getString(R.string.camera_drawview_out_of_window), ShadowToast.getTextOfLatestToast());

		touch(selection, MotionEvent.ACTION_MOVE, 160, 235);
		click(crop.getWindow().getDecorView(), "Use this section");
		assertEquals(crop.getString(R.string.camera_error_cropping_rect), ShadowToast.getTextOfLatestToast());
		assertFalse(crop.isFinishing());
		assertFalse(CameraActivity.hasTakenNewProfileImage);
		assertNull(profile.getDatabaseManager().getProfileImage());
	}

	private ProfileActivity openProfile(String alias) {
		menu = register(alias, PW, 0);
		return reopen();
	}

	/** Opens the profile from the main menu (again). */
	private ProfileActivity reopen() {
		if (controller != null)
			controller.pause().stop().destroy();
		click(menu.getWindow().getDecorView(), menu.getString(R.string.profile));
		controller = Robolectric.buildActivity(ProfileActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		return controller.get();
	}

	/** The gallery app returns the picked image; the profile starts the crop screen with it. */
	private ProfileImageFromGalleryCropActivity pickFromGallery(ProfileActivity profile, int width, int height) {
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri image = Uri.parse("content://media/external/images/media/7");
		shadowOf(profile.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg(width, height)));
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		return next(profile, ProfileImageFromGalleryCropActivity.class);
	}

	/** Back in the profile: UPLOAD_PROFILE_IMAGE, the server and the screen have the image. */
	private void assertUploaded(ProfileActivity profile, String alias) throws Exception {
		controller.resume();
		waitForTasks();
		assertEquals(profile.getString(R.string.profile_upload_image_successful), ShadowToast.getTextOfLatestToast());
		assertFalse(CameraActivity.hasTakenNewProfileImage);
		String image = profile.getDatabaseManager().getBase64ProfileImage();
		assertEquals(image, loginReply(alias, PW).getJSONArray("spieler").getJSONObject(0).getString("profilbild"));
		Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.iv_profile_image)).getDrawable()).getBitmap();
		assertEquals(150, shown.getWidth());
		assertEquals(150, shown.getHeight());
	}

	private static byte[] jpeg(int width, int height) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The screen draws the activity (the selection rectangle places itself on its first draw). */
	private static void drawScreen(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
