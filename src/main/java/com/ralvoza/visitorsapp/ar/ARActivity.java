/*
 * Builds a camera-based augmented reality view of points of interest. onCreate turns each row of
 * the URI's cursor into an ARBillBoard and stores them in the static drawables array. onResume
 * registers the accelerometer and magnetometer and adds a camera preview plus a GL surface whose
 * ARRenderer draws those billboards. Sensor events refresh the static rotation matrix mR and slide
 * the compass strip. The renderer reports back through the delegate methods, which post changes to
 * the info panel, and the panel icon is loaded through ImageCache with this activity as the
 * request delegate. onPause removes both views, unregisters the sensors and tells each billboard
 * to reload its texture.
 */
package com.ralvoza.visitorsapp.ar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvoza.visitorsapp.RalvozaActivity;
import com.ralvoza.visitorsapp.PoiInfoActivity;
import com.ralvoza.visitorsapp.PoiListActivity;
import com.ralvoza.visitorsapp.R;
import com.ralvoza.visitorsapp.imagecache.ImageCache;
import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.imagecache.ImageRequestDelegate;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.util.Lang;
import com.ralvoza.visitorsapp.util.Util;

public class ARActivity extends RalvozaActivity implements SensorEventListener, ARRendererDelegate, ImageRequestDelegate {

  private ImageView iconImageView;
  
  /**
   * Public and static so code outside this instance can read the current device rotation. The 16
   * elements make getRotationMatrix fill a 4x4 matrix. mI receives the inclination matrix.
   */
  public static float[] mR = new float[16];
  private float[] mI = new float[16];

  /**
   * Latest accelerometer and magnetometer readings, combined on every sensor event.
   */
  private float[] mGData = new float[3];
  private float[] mMData = new float[3];

  private SensorManager mSensorManager;

  private ARCameraPreview mPreview;
  private ARSurfaceView surfaceView;
  /**
   * Replaced on each onCreate and read in onResume, to build the renderer, and in onPause.
   */
  public static ARBillBoard[] drawables;

  /**
   * Pending request for the panel icon, or null when none is outstanding. Both request callbacks
   * reset it to null.
   */
  private ImageRequest imageRequest;
  /**
   * Id of the point shown in the panel; the panel click opens its details.
   */
  private int selectedPOIid;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ar_view);

    DatabaseAdapter database = new DatabaseAdapter(getBaseContext());
    // Column positions are resolved once by name and then reused for every row.
    Cursor cursor = PoiListActivity.cursorForUri(database, getIntent().getData());

    int idColumnIndex = cursor.getColumnIndex("_id");
    int timestampColumnIndex = cursor.getColumnIndex("timestamp");
    int latitudeColumnIndex = cursor.getColumnIndex("latitude");
    int longitudeColumnIndex = cursor.getColumnIndex("longitude");
    int addressColumnIndex = cursor.getColumnIndex("address");
    int showDetailsColumnIndex = cursor.getColumnIndex("show_info");

    iconImageView = (ImageView) findViewById(R.id.icon);

    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

    int poisCount = cursor.getCount();
    ARBillBoard[] myDrawables = new ARBillBoard[poisCount];

    // One billboard per row, in cursor order. Latitude and longitude are read as floats.
    for (int i = 0; i < poisCount; i++) {
      cursor.moveToPosition(i);
      int id = cursor.getInt(idColumnIndex);
      int timestamp = cursor.getInt(timestampColumnIndex);
      String title = Lang.getLocalizedString("title", cursor);
      String address = cursor.getString(addressColumnIndex);
      int showDetails = cursor.getInt(showDetailsColumnIndex);

      Location location = new Location("database");
      location.setLatitude(cursor.getFloat(latitudeColumnIndex));
      location.setLongitude(cursor.getFloat(longitudeColumnIndex));

      myDrawables[i] = new ARBillBoard(location, title, address, id, timestamp, showDetails, this);
    }

    // All needed values now live in the billboards, so the cursor and database are closed here.
    cursor.close();
    database.close();
    
    // Published only after the array is fully built.
    drawables = myDrawables;
    
    findViewById(R.id.selectedPoiButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Opens the details of the last point given to updatePOIMessage, with coupons=true added
        // to the query.
        startActivity(new Intent(null, Uri.parse("poi_info://?poi=" + Long.toString(selectedPOIid) + "&coupons=true"), v.getContext(), PoiInfoActivity.class));
      }
    });
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    // One listener serves both sensors; onSensorChanged tells the readings apart by sensor type.
    mSensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_NORMAL);
    mSensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_NORMAL);
    
    final FrameLayout arView = (FrameLayout) findViewById(R.id.camera_preview);

    // A camera failure is only logged, so the activity goes on with the overlay but no preview.
    try {
      mPreview = new ARCameraPreview(this);
      arView.addView(mPreview);
    } catch (Exception e) {
      Util.log_e("Camera initialization did go wrong: " + e.toString());
    }

    // A new renderer and surface are created on every resume from the current billboards, and the
    // delegate link lets the renderer drive the info panel.
    ARRenderer renderer = new ARRenderer(ARActivity.drawables);
    renderer.delegate = ARActivity.this;

    surfaceView = new ARSurfaceView(this);
    surfaceView.setRenderer(renderer);
    
    if (surfaceView != null) {
      surfaceView.onResume();
      arView.addView(surfaceView);
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();

    Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    // Matches the two registrations made in onResume.
    mSensorManager.unregisterListener(this, gsensor);
    mSensorManager.unregisterListener(this, msensor);
    
    final FrameLayout arView = (FrameLayout) findViewById(R.id.camera_preview);
    
    arView.removeView(mPreview);
    mPreview = null;
    
    if (surfaceView != null) {
      surfaceView.onPause();
      arView.removeView(surfaceView);
      surfaceView = null;
      
      // After the surface is gone, each billboard is asked to reload its texture so that the next
      // surface can draw it.
      for (ARBillBoard billboard : ARActivity.drawables) {
        billboard.reloadTexture(true);
      }
    }
  }

  /**
   * Slides two copies of the compass strip side by side so the heading sits near the screen
   * centre. Example: screen width 480, density 1.5 and strip width 720 (2 px per degree) at 350
   * degrees give 240 - 24 - 700 = -484. That is less than 480 - 720 = -240, so it wraps to 236,
   * and the second copy sits at 236 - 720 = -484.
   */
  public void setAngle(float realAngle) {
    float scale = getResources().getDisplayMetrics().density;
    Display display = getWindowManager().getDefaultDisplay();
    int screenWidth = display.getWidth();

    BitmapDrawable ourDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.compass_lines);
    Bitmap compassBitmap = ourDrawable.getBitmap();
    float compassBitmapWidth = compassBitmap.getWidth();

    // The compass bitmap covers a full 360 degrees
    float compassBitmapPixelsPerDegree = compassBitmapWidth / 360;

    // Normalize to the 0 - 359.9 degrees spectrum
    while (realAngle >= 360.0) {
      realAngle -= 360.0;
    }
    while (realAngle < 0) {
      realAngle += 360.0;
    }

    // Center our compass bitmap (0 - 359.9)
    float centeredPositionX = screenWidth / 2.0f - 16 * scale - (realAngle * compassBitmapPixelsPerDegree);

    // Wraps the strip when its right edge would end left of the screen's right edge.
    if (centeredPositionX < (screenWidth - compassBitmapWidth))
      centeredPositionX += compassBitmapWidth;
    // The second copy ends exactly where the first begins, so the two cover each other's gap.
    float centeredSecondaryPositionX = centeredPositionX - compassBitmapWidth;

    ImageView imgCompassBar = (ImageView) this.findViewById(R.id.compassbarA);
    // Only the left margin positions each strip. New params are built on every call.
    RelativeLayout.LayoutParams mMarginParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    mMarginParams.setMargins((int) centeredPositionX, 0, 0, 0);
    imgCompassBar.setLayoutParams(mMarginParams);

    imgCompassBar = (ImageView) this.findViewById(R.id.compassbarB);
    mMarginParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    mMarginParams.setMargins((int) centeredSecondaryPositionX, 0, 0, 0);
    imgCompassBar.setLayoutParams(mMarginParams);
  }

  /**
   * Checks if the device supports AR: it needs an accelerometer, a compass and a camera.
   * 
   * @param context
   * @return boolean
   */
  public static boolean isAvailable(Context context) {
    boolean available = true;

    SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    boolean accelAvailable = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
    boolean compassAvailable = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0;
    boolean cameraAvailable = false;

    // The camera is released right away so the probe does not keep it open. Any RuntimeException,
    // for example when no camera can be opened, counts as no camera.
    try {
      Camera mCameraDevice = Camera.open();
      mCameraDevice.release();
      cameraAvailable = true;
    } catch (RuntimeException e) {
      cameraAvailable = false;
    }

    // If any one of these is not available
    // the device doesn't support AR rendering
    if (!cameraAvailable || !compassAvailable || !accelAvailable)
      available = false;

    return available;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override
  public void onSensorChanged(SensorEvent event) {
    float data[];
    // Chooses which stored reading the new values overwrite. Other sensor types return before the
    // matrix is touched.
    switch (event.sensor.getType()) {
    case Sensor.TYPE_ACCELEROMETER: {
      data = mGData;
      break;
    }
    case Sensor.TYPE_MAGNETIC_FIELD: {
      data = mMData;
      break;
    }
    default:
      return;
    }

    // Copies the first three values into the fields so they outlive the event object.
    for (int i = 0; i < 3; i++) {
      data[i] = event.values[i];
    }

    // Recomputed on either sensor's event, so mR always reflects the newest pair of readings.
    SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
    // Only magnetometer events move the compass strip.
    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      float[] orientation = new float[3];
      SensorManager.getOrientation(mR, orientation);

      float azimuth = orientation[0]; // orientation contains: azimuth, pitch
      // and roll

      float baseAzimuth = (float) (azimuth * (180 / Math.PI));
      setAngle(baseAzimuth);
    }
  }

  @Override
  public void noItemsMessage(final boolean show) {
    // Posting to the UI thread lets the renderer call this from any thread.
    runOnUiThread(new Runnable() {
      public void run() {
        if (show) {
          findViewById(R.id.selectedPoiButton).setVisibility(View.INVISIBLE);
          findViewById(R.id.noPoiAvailable).setVisibility(View.VISIBLE);
        } else {
          findViewById(R.id.noPoiAvailable).setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  @Override
  public void updatePOIMessage(final String title, final String address, final int id, final int timestamp, final int detailsAvailable, final boolean selected) {
    runOnUiThread(new Runnable() {
      public void run() {
        // Set inside the runnable so the click handler always sees the id that matches the
        // displayed title.
        selectedPOIid = id;
        
        findViewById(R.id.noPoiAvailable).setVisibility(View.INVISIBLE);
  
        ((TextView) findViewById(R.id.poilabel)).setText(title);
        ((TextView) findViewById(R.id.poisublabel)).setText(address);
  
        if (selected) {
          findViewById(R.id.selectedPoiButton).setBackgroundResource(R.drawable.poi_panel_selected);
        } else {
          findViewById(R.id.selectedPoiButton).setBackgroundResource(R.drawable.poi_panel);
        }
  
        findViewById(R.id.selectedPoiButton).setVisibility(View.VISIBLE);
        // Only a value of exactly 1 shows the disclosure icon and makes the panel clickable.
        findViewById(R.id.poidisclosureicon).setVisibility((detailsAvailable == 1) ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.selectedPoiButton).setClickable(detailsAvailable == 1);
        
        
        int type = ImageRequest.POI_IMAGE_TYPE;

                 ImageCache imageCache = ImageCache.defaultCache();

                 // A pending request is kept when it is for the same type and id. A request for
                 // any other point is cancelled so its result cannot overwrite this icon.
                 if (imageRequest != null) {
                   if (imageRequest.type() != type || imageRequest.id() != id) {
                     imageCache.cancelImageRequest(imageRequest);
                     imageRequest = null;
                   }
                 }

                 if (imageRequest == null) {
                   Util.log_i("ImageReq is null");

            // A cached image is shown at once, and a cached null shows the not-found image.
            // Otherwise a request starts and the loading image stays until a callback arrives.
            if (imageCache.imageIsCached(type, id, timestamp)) {
                     Bitmap image = imageCache.getImage(type, id, timestamp);

                     if (image == null) {
                       iconImageView.setImageResource(R.drawable.image_notfound);
                     } else {
                       iconImageView.setImageBitmap(image);
                     }
                   } else {
                     imageRequest = new ImageRequest(type, id, timestamp, ARActivity.this);
                     imageCache.handleImageRequest(imageRequest);

                     iconImageView.setImageResource(R.drawable.image_loading);
                   }
                 } else {
                   // A request for this same point is still pending, so the loading image stays.
                   iconImageView.setImageResource(R.drawable.image_loading);
                 }
      }
    });
  }

  @Override
  public void hidePOIMessage() {
    runOnUiThread(new Runnable() {
      public void run() {
        findViewById(R.id.selectedPoiButton).setVisibility(View.INVISIBLE);
      }
    });
  }
  
  @Override
  public void imageRequestFailed(ImageRequest imageRequest, String errorMessage) {
    // Clearing the field in both callbacks lets the next updatePOIMessage start a new request.
    iconImageView.setImageResource(R.drawable.image_notfound);
    this.imageRequest = null;
  }

  @Override
  public void imageRequestFinished(ImageRequest imageRequest, Bitmap image) {
    iconImageView.setImageBitmap(image);
    this.imageRequest = null;
  }
}
