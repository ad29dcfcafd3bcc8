package de.pridavan.tipandwin_soccer.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.pridavan.tipandwin_soccer.control.DatabaseManager;
import de.pridavan.tipandwin_soccer.util.Globals;
import de.pridavan.tipandwin_soccer.view.custom_views.DrawView;

/**
 * The camera is opened when the preview surface is created and released when it is destroyed, so
 * camera lifetime follows the surface.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends MultipanelActivity implements SurfaceHolder.Callback, Camera.PictureCallback {

	public static boolean hasTakenNewProfileImage = false;
	
	private Camera camera = null;
	
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private boolean isFrontFacing = false;
	private boolean was90DegreesForced = false;
	private int backCameraIndex = -1;
	private int frontCameraIndex = -1;
	
	private LinearLayout ll_photoTaken = null;
	private Button btn_takePhoto = null;
	private DrawView dv_rectangle = null;
	private ImageView iv_switchCamera = null;
	
	private byte[] takenImage = null;

	DatabaseManager db = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(Globals.logTag, "onCreate() CameraActivity entered...");
		setContentView(R.layout.camera_activity);
		
		setIsTablet(findViewById(R.id.v_is_tablet) != null);
		
		ll_photoTaken = (LinearLayout) findViewById(R.id.ll_photo_taken);
		btn_takePhoto = (Button) findViewById(R.id.btn_take_photo);
		dv_rectangle = (DrawView) findViewById(R.id.dv_rectangle);
		iv_switchCamera = (ImageView) findViewById(R.id.iv_switch_camera);
		surfaceView = (SurfaceView) findViewById(R.id.sfv_surface_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		
		db = new DatabaseManager(this);
	}
	
	private void openCamera() {
		// Öffnet die Kamera
		try {
			// Kameras durchgehen und IDs der Front- und Rückkamera merken
			final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			// If several cameras share a facing, the last index wins, and any camera that is not
			// front-facing counts as the back camera.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					frontCameraIndex = i;
				} else {
					backCameraIndex = i;
				}
			}
			// Wechsel-Button nur zeigen, wenn Front- und Rückkamera vorhanden sind
			if (frontCameraIndex != -1 && backCameraIndex != -1) {
				iv_switchCamera.setVisibility(View.VISIBLE);
			} else {
				iv_switchCamera.setVisibility(View.GONE);
			}
			// Front- bzw. Rückkamera starten
			if (frontCameraIndex != -1) {
				isFrontFacing = true;
				// Frontkamera öffnen
				camera = Camera.open(frontCameraIndex);
			} else {
				isFrontFacing = false;
				// Rückkamera öffnen
				camera = Camera.open(backCameraIndex);
			}
			// Kamerabild auf Handy um 90 Grad drehen
			if (!isTablet()) {
				// Phones show the preview turned by 90 degrees. was90DegreesForced tells
				// onClick_confirmPhoto to rotate the crop the same way.
				camera.setDisplayOrientation(90); 
				was90DegreesForced = true;
			}
			// Kamera mit SurfaceView verknüpfen und starten
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			// Fehler merken: Kein Index für Front- bzw. Rückkamera vorhanden, daher bleibt nachfolgendes Vorgehen aus
			frontCameraIndex = -1;
			backCameraIndex = -1;
			Log.d(Globals.logTag, "Fehler beim Öffnen der Kamera (frontIndex " + frontCameraIndex + ", backIndex " + backCameraIndex + "): " + e.getMessage());
			e.printStackTrace();
			Log.d(Globals.logTag, "Versuche Camera.Open() ohne Index!");
			try {
				// Wenn Kamera-Objekt erstellt wurde, dann Kamera-Vorschau beenden und Kamera freigeben
				if (camera != null) {
					camera.stopPreview();
					camera.release();
					camera = null;
				}
				// Kamera öffnen
				camera = Camera.open();
				// Kamerabild auf Handy um 90 Grad drehen
				if (!isTablet()) {
					camera.setDisplayOrientation(90); 
					was90DegreesForced = true;
				}
				// Kamera mit SurfaceView verknüpfen und starten
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (Exception ex) {
				Log.d(Globals.logTag, "Fehler beim Öffnen der Kamera ohne Index: " + ex.getMessage());
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.camera_error_open_camera), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Wenn eine Kamera geöffnet ist...
		if (camera != null) {
			// Index von Front- und Rückkamera löschen
			frontCameraIndex = -1;
			backCameraIndex = -1;
			// Kamera-Vorschau beenden
			camera.stopPreview();
			// Kameralock lösen und Freigeben für andere Anwendungen
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Buttons ausblenden
		btn_takePhoto.setVisibility(View.GONE);
		dv_rectangle.setVisibility(View.VISIBLE);
		ll_photoTaken.setVisibility(View.VISIBLE);
		if (frontCameraIndex != -1 && backCameraIndex != -1) {
			iv_switchCamera.setVisibility(View.GONE);
		}
		// Aufgenommene Daten merken
		takenImage = data;
	}

	
	//------------------------------------------//
	//--- BUTTONEVENTS -------------------------//
	//------------------------------------------//
	
	// Bild aufnehmen
	public void onClick_takePhoto(View view) {
		// Aufnahme ausführen
		if (camera != null) {
			camera.takePicture(null, null, this);
		}
	}
	
	// Bild verwenden
	public void onClick_confirmPhoto(View view) {
		// Nur wenn das Rechteck sich komplett auf dem Bild befindet
		Rect rect = dv_rectangle.getRect();
		// The bitmap is scaled to exactly the surface size, so the rectangle's view coordinates
		// map one to one to pixels and must lie inside it.
		if (rect.left >= 0 && rect.top >= 0 &&
				rect.right <= surfaceView.getWidth() && rect.bottom <= surfaceView.getHeight()) {
			try {
				// Bild aus den Daten erstellen
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel instead of 4. A 720 x 1280 bitmap takes 1,843,200
				// bytes.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap takenImageProcessed = BitmapFactory.decodeByteArray(takenImage, 0, takenImage.length, opts);
				// Bild auf die Bildschirmgröße vergrößern
				Bitmap takenImageProcessed2 = Bitmap.createScaledBitmap(takenImageProcessed, surfaceView.getWidth(), surfaceView.getHeight(), false);
				takenImageProcessed.recycle();
				System.gc();
				takenImageProcessed = null;
				// Bild horizontal gespiegelt, falls Frontkamera verwendet
				if (isFrontFacing) {
					Matrix m = new Matrix();
					// A horizontal flip undoes the mirroring of the front camera.
					m.preScale(-1, 1);
					takenImageProcessed = Bitmap.createBitmap(takenImageProcessed2, 0, 0, takenImageProcessed2.getWidth(), takenImageProcessed2.getHeight(), m, false);
					takenImageProcessed.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				} else {
					takenImageProcessed = takenImageProcessed2;
				}
				// Nicht vorgedrehtes Bild
				Bitmap takenImageProcessed3 = takenImageProcessed;
				takenImageProcessed = null;
				// Nur den Ausschnitt des Rechtecks auswählen und weiterverarbeiten
				if (!was90DegreesForced) {
					// Ausschnitt davon (ohne Vordrehung)
					takenImageProcessed = Bitmap.createBitmap(takenImageProcessed3, rect.left, rect.top, rect.width(), rect.height());
				} else {
					// Bild um 90 Grad drehen
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					// The crop is taken from the unrotated bitmap and then turned 90 degrees, so
					// the result is rect.height() wide and rect.width() high.
					Bitmap takenImageProcessed4 = Bitmap.createBitmap(takenImageProcessed3, rect.left, rect.top, rect.width(), rect.height(), matrix, false);
					// Density setzen
					takenImageProcessed4.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					// Ausschnitt davon (mit Vordrehung)
					takenImageProcessed = takenImageProcessed4;
					takenImageProcessed4 = null;
				}
				// Each intermediate bitmap is recycled once it is no longer needed, to limit peak
				// memory before the next allocation.
				takenImageProcessed3.recycle();
				System.gc();
				takenImageProcessed3 = null;
				// Bild als Profilbild speichern und bei Erfolg ein dementsprechendes Flag setzen
				if (!db.setProfileImage(takenImageProcessed)) {
					Toast.makeText(this, getString(R.string.camera_error_base64), Toast.LENGTH_LONG).show();
				} else {
					// Set only when saving succeeds.
					hasTakenNewProfileImage = true;
				}
				takenImageProcessed.recycle();
				System.gc();
				takenImageProcessed = null;
			} catch (OutOfMemoryError e) {
				Toast.makeText(this, getString(R.string.camera_out_of_memory), Toast.LENGTH_LONG).show();
			}
			
			// The activity finishes after an attempt, whether it succeeded or ran out of memory.
			finish();
		} else {
			// Hinweis wenn Rechteck nicht vollständig im Bild liegt
			showToast(getString(R.string.camera_drawview_out_of_window));
		}
	}
	
	// Bild verwerfen
	public void onClick_discardPhoto(View view) {
		if (camera != null) {
			// Buttons und Ansicht anpassen
			btn_takePhoto.setVisibility(View.VISIBLE);
			dv_rectangle.setVisibility(View.GONE);
			ll_photoTaken.setVisibility(View.GONE);
			if (frontCameraIndex != -1 && backCameraIndex != -1) {
				iv_switchCamera.setVisibility(View.VISIBLE);
			}
			// Kamera-Livebild wird wieder gestartet
			camera.stopPreview();
			camera.startPreview();
			takenImage = null;
		}
	}
	
	// Kamera wechseln
	public void onClick_switchCamera(View view) {
		// Wenn eine Kamera geöffnet ist...
		if (camera != null) {
			// The current camera must be released before the other one is opened, since a camera
			// still in use cannot be opened. The button is visible only when both indices are
			// known.
			try {
				// ...diese Stoppen
				camera.stopPreview();
				// Kameralock lösen und Freigeben für andere Anwendungen
				camera.release();
				camera = null;
				
				// Frontkamera und Rückkamera wechseln
				if (isFrontFacing) {
					// Von Frontkamera auf Rückkamera wechseln
					camera = Camera.open(backCameraIndex);
					isFrontFacing = false;
				} else {
					// Von Rückkamera auf Frontkamera wechseln
					camera = Camera.open(frontCameraIndex);
					isFrontFacing = true;
				}
				
				// Kamerabild auf Handy um 90 Grad drehen
				if (!isTablet()) {
					camera.setDisplayOrientation(90); 
					was90DegreesForced = true;
				}
				
				// Kamera mit SurfaceView verknüpfen und starten
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (Exception e) {
				Log.d(Globals.logTag, "Fehler beim Wechseln der Kamera (frontIndex " + frontCameraIndex + ", backIndex " + backCameraIndex + "): " + e.getMessage());
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.camera_error_open_camera), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	@Override
	public void onLeagueChanged(int resIdLeague) {
		// Nicht benötigt
	}
}
