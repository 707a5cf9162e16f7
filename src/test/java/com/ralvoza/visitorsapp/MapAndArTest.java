/*
 * Robolectric tests for the POI map, the route intent, LocationService's choice of the newest
 * location, the AR camera and renderer, and the ARMath matrix helpers. setUp loads the shared test
 * rows before each test. start builds an activity from a data URI. fix feeds a location through
 * the shadow LocationManager. pins finds the map's marker overlay, touch sends single touch
 * events, field reads private state, and gl yields a GL that does nothing. Most assertions compare
 * against coordinates and titles that come from TestData.
 */
package com.ralvoza.visitorsapp;

import static com.ralvoza.visitorsapp.host.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.ralvoza.visitorsapp.ar.ARActivity;
import com.ralvoza.visitorsapp.ar.ARBillBoard;
import com.ralvoza.visitorsapp.ar.ARCameraPreview;
import com.ralvoza.visitorsapp.ar.ARMath;
import com.ralvoza.visitorsapp.ar.ARRenderer;
import com.ralvoza.visitorsapp.ar.ARSurfaceView;
import com.ralvoza.visitorsapp.host.Host;
import com.ralvoza.visitorsapp.host.Screens;
import com.ralvoza.visitorsapp.host.TestData;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapAndArTest {
	@Before
	public void setUp() throws Exception {
		// Only the rows matter here, so the DatabaseAdapter returned by withTestData is closed at
		// once.
		Screens.withTestData().close();
	}

	private static <T extends Activity> T start(Class<T> cls, String uri) {
		// The URI goes in as intent data and the class is named explicitly, so the screen reads
		// its query from that data.
		return Robolectric.buildActivity(cls, new Intent(null, Uri.parse(uri), Host.app(), cls)).setup().get();
	}

	/** A fix from the given provider, as the device reports it to the app's LocationService. */
	private static void fix(String provider, double lat, double lon, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		// Elapsed realtime is set from the same milliseconds, times 1,000,000. A time of 1000 ms
		// becomes 1,000,000,000 ns, so both clocks put the locations in the same order.
		l.setElapsedRealtimeNanos(time * 1000000);
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling the main looper delivers the simulated location to the registered listeners
		// before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ItemizedOverlay<?> pins(MapView map) {
		for (Overlay o : map.getOverlays())
			if (o instanceof ItemizedOverlay)
				return (ItemizedOverlay<?>) o;
		// A map without an ItemizedOverlay fails the test here instead of with a null pointer
		// later.
		throw new AssertionError("no pins");
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both the current uptime, and the final 0 is the meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		// getDeclaredField looks only at the object's own class, and setAccessible lets it read
		// private fields such as camera and renderer.
		f.setAccessible(true);
		return f.get(o);
	}

	/** A GL whose calls do nothing: every billboard projects to the screen centre. */
	private static GL10 gl() {
		return (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == boolean.class ? (Object) false : null);
	}

	@Test
	public void mapPinsQueryCentredAndBalloonOpensPoiInfo() throws Exception {
		PoiMapActivity map = start(PoiMapActivity.class, "pois://?category=" + TestData.BEACH_BARS);
		MapView mapView = map.findViewById(R.id.mapview);
		ItemizedOverlay<?> pins = pins(mapView);
		// The beach bars category holds two POIs, and each becomes a pin.
		assertEquals(2, pins.size());
		GeoPoint centre = mapView.getController().getCenter();
		// The map centres on the middle of the pins' extent. For latitude that is (12.0784 +
		// 12.1090) / 2 = 12.0937. For longitude it is (-68.8963 - 68.9400) / 2 = -68.91815.
		// GeoPoint stores microdegrees, hence the division by 1e6.
		assertEquals((12.0784 + 12.1090) / 2, centre.getLatitudeE6() / 1e6, 1e-5);
		assertEquals((-68.8963 - 68.9400) / 2, centre.getLongitudeE6() / 1e6, 1e-5);

		// The tap lands on 12.109, -68.940 in microdegrees, the position of the pin whose balloon
		// shows Carnival.
		pins.onTap(new GeoPoint(12109000, -68940000), mapView);
		View balloon = mapView.getChildAt(0);
		assertEquals("Carnival", text(balloon, R.id.title));
		assertEquals("Otrobanda", text(balloon, R.id.address));
		assertEquals(View.VISIBLE, balloon.findViewById(R.id.disclosureIndicator).getVisibility());
		// A DOWN followed by an UP on the balloon's layout forms a tap. It opens the POI info
		// screen for Carnival.
		touch(balloon.findViewById(R.id.popup_layout), MotionEvent.ACTION_DOWN, 5, 5);
		touch(balloon.findViewById(R.id.popup_layout), MotionEvent.ACTION_UP, 5, 5);
		PoiInfoActivity info = Host.startNext(map, PoiInfoActivity.class);
		assertEquals("poi_info://?poi=" + TestData.CARNIVAL, info.getIntent().getDataString());
	}

	/** The bounds take in the user's fix; a pin without details gets a dead balloon, reused on the next tap. */
	@Test
	public void mapBoundsKeepUserAndBalloonWithoutDetailsLeadsNowhere() throws Exception {
		// The service must exist before the location is simulated, or nothing receives it.
		Robolectric.buildService(LocationService.class).create();
		fix(LocationManager.GPS_PROVIDER, 12.2050, -68.8330, 1000);
		PoiMapActivity map = start(PoiMapActivity.class, "pois://?category=" + TestData.BUSES);
		MapView mapView = map.findViewById(R.id.mapview);
		GeoPoint centre = mapView.getController().getCenter();
		// The centre is the midpoint between the user at 12.2050, -68.8330 and the pin corner at
		// 12.1050, -68.9330, the point tapped below. That is (12.2050 + 12.1050) / 2 = 12.1550 and
		// (-68.8330 - 68.9330) / 2 = -68.8830.
		assertEquals(12.1550, centre.getLatitudeE6() / 1e6, 1e-5);
		assertEquals(-68.8830, centre.getLongitudeE6() / 1e6, 1e-5);

		pins(mapView).onTap(new GeoPoint(12105000, -68933000), mapView);
		pins(mapView).onTap(new GeoPoint(12105000, -68933000), mapView);
		// Two taps on the same pin still leave a single child, so the balloon view is reused
		// rather than added again.
		assertEquals(1, mapView.getChildCount());
		View balloon = mapView.getChildAt(0);
		assertEquals("Bus station", text(balloon, R.id.title));
		// A pin without details hides its disclosure indicator, and tapping its balloon starts no
		// activity.
		assertEquals(View.INVISIBLE, balloon.findViewById(R.id.disclosureIndicator).getVisibility());
		touch(balloon.findViewById(R.id.popup_layout), MotionEvent.ACTION_DOWN, 5, 5);
		touch(balloon.findViewById(R.id.popup_layout), MotionEvent.ACTION_UP, 5, 5);
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void routeOpensMapsFromLastFixToPoi() throws Exception {
		Robolectric.buildService(LocationService.class).create();
		// This location, at 12.1, -68.9, becomes the route's start address in the URL below.
		fix(LocationManager.GPS_PROVIDER, 12.1, -68.9, 1000);
		PoiInfoActivity info = start(PoiInfoActivity.class, "poi_info://?poi=" + TestData.AVILA);
		shadowOf(info).clickMenuItem(R.id.map_route);
		Intent route = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The POI's coordinates are stored as floats: -68.9277f prints as -68.927696.
		assertEquals("http://maps.google.com/maps?saddr=12.100000,-68.900000&daddr=12.103600,-68.927696", route.getDataString());
	}

	/** A new fix from any provider is handed on; an older one arriving later is not. */
	@Test
	public void locationServiceHandsOnNewestFix() throws Exception {
		Robolectric.buildService(LocationService.class).create();
		fix(LocationManager.GPS_PROVIDER, 12.1, -68.9, 60000);
		// The first location, at time 60000, is taken.
		assertEquals(12.1, LocationService.getLastKnownLocation().getLatitude(), 1e-9);
		fix(LocationManager.NETWORK_PROVIDER, 12.2, -68.8, 30000);
		// A network location stamped 30000 is older than the one held, so the held latitude 12.1
		// stays.
		assertEquals(12.1, LocationService.getLastKnownLocation().getLatitude(), 1e-9);
		fix(LocationManager.NETWORK_PROVIDER, 12.3, -68.7, 90000);
		// A newer location stamped 90000 replaces it even though it comes from a different
		// provider.
		assertEquals(12.3, LocationService.getLastKnownLocation().getLatitude(), 1e-9);
	}

	/** The panel's icon comes from the image server; a finished or failed request is not left pending. */
	@Test
	public void arShowsQueryBillboardsAndTouchSelectsNearestIntoPanel() throws Exception {
		// The Host instance supplies waitFor, which polls a condition later in this test.
		Host host = new Host();
		// Synced just now, so resuming starts no sync that would replace the test data.
		Host.app().getSharedPreferences(Host.app().getString(R.string.setting_preferences), 0).edit()
				.putLong(Config.LAST_DATASYNC_TIMESTAMP_KEY, System.currentTimeMillis() / 1000).commit();
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		fix(LocationManager.GPS_PROVIDER, 12.105659, -68.933244, 1000);
		// What's nearby from Kura Hulanda: it comes first in the query, the Avila Hotel is nearer the user.
		ARActivity ar = start(ARActivity.class, "pois://?category=" + TestData.HOTELS + "&lat=12.1093&lon=-68.9386");
		// ARActivity.drawables is a static array filled in query order, not in order of distance
		// from the user.
		assertEquals(2, ARActivity.drawables.length);
		assertEquals("Kura Hulanda", ARActivity.drawables[0].getTitle());
		assertEquals("The Avila Hotel", ARActivity.drawables[1].getTitle());

		ViewGroup frame = ar.findViewById(R.id.camera_preview);
		ARCameraPreview preview = (ARCameraPreview) frame.getChildAt(0);
		// Robolectric's fake holder does not call surfaceCreated itself, so each registered
		// callback is invoked by hand to start the camera preview.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder());
		assertTrue(shadowOf((Camera) field(preview, "camera")).isPreviewing());

		ARSurfaceView surface = (ARSurfaceView) frame.getChildAt(1);
		ARRenderer renderer = (ARRenderer) field(surface, "renderer");
		GL10 gl = gl();
		// On a 480 by 800 surface the centre is (240, 400). The touch at (250, 390) below is 10 px
		// from it on each axis.
		renderer.onSurfaceChanged(gl, 480, 800);
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		// The dummy GL projects every billboard to the centre: the first one has the focus.
		View panel = ar.findViewById(R.id.selectedPoiButton);
		assertEquals("Kura Hulanda", text(panel, R.id.poilabel));

		// The focused POI's icon fails while the image server is away, and loads on a frame after it is back.
		ImageView icon = ar.findViewById(R.id.icon);
		// With no image server running, the icon falls back to the image_notfound resource.
		host.waitFor("no image server", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.image_notfound);
		// The stub server serves the files under stubs/data until it is stopped in the finally
		// block.
		StubServer server = Host.server(new File("stubs/data"));
		try {
			renderer.onDrawFrame(gl);
			// A result id of -1 means the drawable was not created from a resource, so it is the
			// downloaded bitmap.
			host.waitFor("image", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == -1);
			renderer.onDrawFrame(gl);
			// Another frame keeps the downloaded icon rather than replacing it.
			assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId());

			// A touch selects the nearest billboard under the finger.
			touch(surface, MotionEvent.ACTION_DOWN, 250, 390);
			// Every billboard projects to the centre, so the touch hits both. The Avila Hotel,
			// nearer the user, is chosen.
			assertEquals("The Avila Hotel", text(panel, R.id.poilabel));
			assertEquals("Penstraat 130", text(panel, R.id.poisublabel));
			assertEquals(R.drawable.poi_panel_selected, shadowOf(panel.getBackground()).getCreatedFromResId());
			assertEquals(View.VISIBLE, panel.findViewById(R.id.poidisclosureicon).getVisibility());
			panel.performClick();
			// A panel opened from the AR screen passes coupons=true to the POI info screen.
			assertEquals("poi_info://?poi=" + TestData.AVILA + "&coupons=true", Host.startNext(ar, PoiInfoActivity.class).getIntent().getDataString());
		} finally {
			// Stopping the server in finally keeps a failed assertion from leaving it running.
			server.stop();
		}
	}

	/** Frames and touches before the first fix pass; billboards less than a metre apart sort, nearest on top. */
	@Test
	public void arDrawsBeforeFixAndSortsCloseBillboards() throws Exception {
		// Config.DEBUG is switched off for this test only and set back to true whatever the
		// outcome.
		Config.DEBUG = false;
		try {
			ARBillBoard[] boards = new ARBillBoard[64];
			for (int i = 0; i < boards.length; i++) {
				Location l = new Location("database");
				// Due north, 300 to 302 m away in a shuffled order; board 0 is nearest.
				l.setLatitude(12.1 + (300 + (i * 37 % 64) / 32.0) / 110600);
				l.setLongitude(-68.9);
				// Each title is its index, so the selected board can be checked by name.
				boards[i] = new ARBillBoard(l, "" + i, "", i, 0, 0, Host.app());
			}
			ARRenderer renderer = new ARRenderer(boards);
			GL10 gl = gl();
			renderer.onSurfaceChanged(gl, 480, 800);
			renderer.onDrawFrame(gl);
			// No location has arrived yet, so this frame and this touch must run without one.
			renderer.touchedScreen(250, 390);
			// The service is created only now, so the location arrives between the first and
			// second frames.
			Robolectric.buildService(LocationService.class).create();
			fix(LocationManager.GPS_PROVIDER, 12.1, -68.9, 1000);
			renderer.onDrawFrame(gl);
			renderer.touchedScreen(250, 390);
			// Board 0, at 300 m, must win even though its neighbours are less than 1/32 m further
			// away.
			assertEquals("0", ((ARBillBoard) field(renderer, "selectedBillboard")).getTitle());
		} finally {
			Config.DEBUG = true;
		}
	}

	/** Mtx4Multiply(mv, p) is p after mv on GL's column-major arrays; Mtx4Vec4Multiply applies it. */
	@Test
	public void arMathAppliesModelviewThenProjection() {
		// Column-major order puts the translation by (1, 2, 3) in the last four entries.
		float[] translate = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1 };
		float[] scale = { 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1 };
		// The translation is applied first and the scale by 2 second. The origin goes to (1, 2, 3)
		// and then to (2, 4, 6). The point (1, 0, 0) goes to (2, 2, 3) and then to (4, 4, 6).
		float[] mvp = ARMath.Mtx4Multiply(translate, scale);
		assertArrayEquals(new float[] { 2, 4, 6, 1 }, ARMath.Mtx4Vec4Multiply(new float[] { 0, 0, 0, 1 }, mvp), 0f);
		assertArrayEquals(new float[] { 4, 4, 6, 1 }, ARMath.Mtx4Vec4Multiply(new float[] { 1, 0, 0, 1 }, mvp), 0f);
	}
}
