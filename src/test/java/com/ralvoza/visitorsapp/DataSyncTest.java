/*
 * Drives DataSyncService against a stub server fed from files in a temporary folder, and checks
 * the results through the database, the preferences and the started services. The tests cover the
 * first start from splash to main menu, updates and removals in a later sync, and when resuming a
 * screen starts a sync. They also cover how list icons load from the server, that a failed or
 * unappliable answer changes nothing, and which rows the bundled images serve.
 */
package com.ralvoza.visitorsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralvoza.visitorsapp.host.Host;
import com.ralvoza.visitorsapp.host.TestData;
import com.ralvoza.visitorsapp.imagecache.ImageCache;
import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
	/**
	 * The key serve writes for a working server; failedSyncChangesNothing writes another key to
	 * make the sync fail.
	 */
	private static final String KEY = "visitorsapp-key";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Started lazily by serve and stopped after each test that started it.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Host.resetStatics();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	@Test
	public void firstStartGoesFromSplashToMainMenuAndSyncFillsTheDatabase() throws Exception {
		serve(KEY, "{\"pois\":[" + poi(7, 10, "Seaquarium") + "]}");
		Host host = new Host();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		host.waitFor("bundled data", () -> DataSyncService.isDataInitialized(splash));
		MainMenuActivity menu = Host.startNext(splash, MainMenuActivity.class);
		assertTrue(splash.isFinishing());
		// The last sync time turns positive only after a server answer is applied, so this waits
		// for the real sync, not the bundled load.
		host.waitFor("sync", () -> DataSyncService.getLastDataSyncTimestamp(menu) > 0);
		assertEquals(Map.of(7, "Seaquarium"), poiTitles());
	}

	@Test
	public void laterSyncUpdatesAndRemovesRows() throws Exception {
		serve(KEY, "{\"pois\":[" + poi(1, 10, "Old") + "," + poi(2, 10, "Two") + "]}");
		Host host = new Host();
		ImageCache.createDefaultCache(Host.app());
		sync(host);
		assertEquals(Map.of(1, "Old", 2, "Two"), poiTitles());
		// the cached image of poi 1 (the cache names files <type>_<id>)
		File cached = new File(Host.app().getCacheDir(), ImageRequest.POI_IMAGE_TYPE + "_1");
		// An empty file is enough; the test only checks that the update deletes it.
		assertTrue(cached.createNewFile());

		// A newer row timestamp for poi 1 and no poi 2, which the sync is expected to drop.
		serve(KEY, "{\"pois\":[" + poi(1, 20, "New") + "]}");
		sync(host);
		assertEquals(Map.of(1, "New"), poiTitles());
		assertFalse("an updated row's cached image is dropped", cached.exists());
	}

	@Test
	public void resumeStartsSyncOnlyWhenLastOneIsStale() {
		long now = System.currentTimeMillis() / 1000;
		// Checked for a calculator screen and a list screen, so both kinds start the sync on
		// resume.
		for (Class<? extends Activity> screen : List.of(TipCalculatorActivity.class, CategoryListActivity.class)) {
			// 60 seconds inside the update interval, so resuming must not start a sync; the second
			// edit puts it 60 seconds past.
			prefs().edit().putLong(Config.LAST_DATASYNC_TIMESTAMP_KEY, now - Config.DATA_UPDATE_INTERVAL + 60).commit();
			Robolectric.buildActivity(screen).setup();
			assertNull(screen.getSimpleName(), shadowOf(Host.app()).getNextStartedService());

			prefs().edit().putLong(Config.LAST_DATASYNC_TIMESTAMP_KEY, now - Config.DATA_UPDATE_INTERVAL - 60).commit();
			Robolectric.buildActivity(screen).setup();
			Intent started = shadowOf(Host.app()).getNextStartedService();
			assertEquals(screen.getSimpleName(), DataSyncService.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void listRowIconIsDownloadedOrShowsNotFound() throws Exception {
		File images = new File(folder.getRoot(), "images");
		images.mkdir();
		// Only Avila gets an image on the stub server; Kura Hulanda's is missing until later in
		// the test.
		ImageIO.write(new BufferedImage(13, 7, BufferedImage.TYPE_INT_RGB), "png", new File(images, "poi_" + TestData.AVILA + ".png"));
		serve(KEY, "{}");
		TestData.load(Host.app()).close();
		ImageCache.createDefaultCache(Host.app()); // as the splash screen does
		Intent intent = new Intent(null, Uri.parse("pois://?category=" + TestData.HOTELS), Host.app(), PoiListActivity.class);
		PoiListActivity list = Robolectric.buildActivity(PoiListActivity.class, intent).setup().get();
		shadowOf(Host.app()).clearStartedServices(); // the resume's sync is not this test's job
		ImageView avila = icon(list, TestData.AVILA), kura = icon(list, TestData.KURA_HULANDA);

		// Both rows start with the loading placeholder; the wait ends once each has been replaced.
		new Host().waitFor("images", () -> resId(avila) != R.drawable.image_loading && resId(kura) != R.drawable.image_loading);
		assertEquals(13, ((BitmapDrawable) avila.getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.image_notfound, resId(kura));

		// the server's answer for the missing image is not kept: once it has one, a new list shows it
		ImageIO.write(new BufferedImage(13, 7, BufferedImage.TYPE_INT_RGB), "png", new File(images, "poi_" + TestData.KURA_HULANDA + ".png"));
		ImageView again = icon(Robolectric.buildActivity(PoiListActivity.class, intent).setup().get(), TestData.KURA_HULANDA);
		shadowOf(Host.app()).clearStartedServices();
		new Host().waitFor("image", () -> resId(again) != R.drawable.image_loading);
		assertEquals(13, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void failedSyncChangesNothing() throws Exception {
		// poi 1 changed, poi 99 added, and a coupon row the app cannot apply (no poi_id)
		String content = "{\"pois\":[" + poi(1, 1800000000, "Changed") + "," + poi(99, 1800000000, "Added") + "],"
				+ "\"coupons\":[{\"id\":5,\"timestamp\":1800000000}]}";
		// The answer is served under a different key, so the sync fails outright and nothing may
		// change.
		serve("another-key", content);
		Host host = new Host();
		sync(host);
		Map<Integer, String> titles = poiTitles();
		assertFalse(titles.containsKey(99));
		assertFalse("Changed".equals(titles.get(1)));
		assertEquals(0, DataSyncService.getLastDataSyncTimestamp(Host.app()));

		// Same answer with the working key; the coupon cannot be applied, and the asserts expect
		// pois 1 and 99, earlier in the same answer, to be rolled back with it.
		serve(KEY, content);
		sync(host);
		assertEquals("rows before the bad one are rolled back", titles, poiTitles());
		assertEquals(0, DataSyncService.getLastDataSyncTimestamp(Host.app()));
		// The response timestamp is not advanced either, so the next sync asks again from 0.
		assertEquals(0, prefs().getInt(Config.RESPONSE_TIMESTAMP_KEY, 0));
	}

	@Test
	public void bundledImageServesOnlyRowsNotNewerThanBundledData() {
		// With bundled timestamp 100, a request for row timestamp 100 may use the bundled image
		// and one for 101 may not.
		prefs().edit().putInt(Config.BUNDLED_DATA_TIMESTAMP_KEY, 100).commit();
		ImageCache.createDefaultCache(Host.app());
		ImageCache cache = ImageCache.defaultCache();
		// assets/images holds 0_1.dat (poi 1), none for poi 2
		assertNotNull(cache.getImage(ImageRequest.POI_IMAGE_TYPE, 1, 100));
		assertFalse(cache.imageIsCached(ImageRequest.POI_IMAGE_TYPE, 1, 101));
		assertFalse(cache.imageIsCached(ImageRequest.POI_IMAGE_TYPE, 2, 100));
	}

	/** Starts the sync service as Android would and waits until it stops itself. */
	private static void sync(Host host) throws Exception {
		// Flags 0 and start id 1, as for a first start, so onStartCommand runs and sends its
		// request.
		DataSyncService service = Robolectric.buildService(DataSyncService.class).create().startCommand(0, 1).get();
		host.waitFor("sync", () -> shadowOf(service).isStoppedBySelf());
	}

	private void serve(String key, String content) throws Exception {
		// Rewritten on each call; the tests expect the running server to answer with the latest
		// files.
		Files.writeString(new File(folder.getRoot(), "server.properties").toPath(), "consumer_key=" + key);
		Files.writeString(new File(folder.getRoot(), "content.json").toPath(), content);
		if (server == null)
			server = Host.server(folder.getRoot());
	}

	private static String poi(int id, int timestamp, String title) {
		// Latitude and longitude are included because applyData reads them as required values;
		// other text fields are left out.
		return "{\"id\":" + id + ",\"timestamp\":" + timestamp + ",\"title_en\":\"" + title + "\",\"latitude\":12.1,\"longitude\":-68.9}";
	}

	private static Map<Integer, String> poiTitles() {
		DatabaseAdapter db = new DatabaseAdapter(Host.app());
		Map<Integer, String> titles = new HashMap<Integer, String>();
		// Reads through a fresh adapter, so the check sees what the sync committed.
		for (int id : db.getPoiIds()) {
			Cursor c = db.poiWithId(id);
			c.moveToFirst();
			titles.put(id, c.getString(c.getColumnIndex("title_en")));
			c.close();
		}
		db.close();
		return titles;
	}

	private static SharedPreferences prefs() {
		return Host.app().getSharedPreferences(Host.app().getString(Config.CURACAO_PREFERENCES), Context.MODE_PRIVATE);
	}

	/** The icon of the list row showing the given poi. */
	private static ImageView icon(PoiListActivity list, int poiId) {
		ListView view = list.getListView();
		// Row item ids equal poi ids; getChildAt counts only visible rows, hence the offset by the
		// first visible position.
		for (int i = 0; i < view.getCount(); i++)
			if (view.getItemIdAtPosition(i) == poiId)
				return (ImageView) view.getChildAt(i - view.getFirstVisiblePosition()).findViewById(R.id.icon);
		throw new AssertionError("no row for poi " + poiId);
	}

	private static int resId(ImageView view) {
		// The resource a drawable was created from tells the loading and not-found placeholders
		// apart from a downloaded bitmap.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
