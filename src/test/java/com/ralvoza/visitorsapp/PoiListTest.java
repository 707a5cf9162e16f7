/*
 * Drives the POI screens through Robolectric on the small TestData set, as a user would: each test
 * opens a category list, taps a row and follows the activity it starts with Host.startNext, then
 * reads titles and info texts off row views built by Screens. setUp resets statics, creates the
 * image cache and reloads the data before every test, so rows one test adds through db never reach
 * another. Some tests skip the screens and check DatabaseAdapter queries, DistanceSortCursor, Lang
 * and ListCellLayout directly.
 */
package com.ralvoza.visitorsapp;

import static com.ralvoza.visitorsapp.host.Screens.click;
import static com.ralvoza.visitorsapp.host.Screens.row;
import static com.ralvoza.visitorsapp.host.Screens.text;
import static com.ralvoza.visitorsapp.host.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.ralvoza.visitorsapp.host.Host;
import com.ralvoza.visitorsapp.host.Screens;
import com.ralvoza.visitorsapp.host.TestData;
import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.models.DatabaseAdapter.SortingType;
import com.ralvoza.visitorsapp.models.DistanceSortCursor;
import com.ralvoza.visitorsapp.util.Lang;
import com.ralvoza.visitorsapp.views.ListCellLayout;

@RunWith(RobolectricTestRunner.class)
public class PoiListTest {
	private DatabaseAdapter db;

	@Before
	public void setUp() throws Exception {
		db = Screens.withTestData();
	}

	@Test
	public void categoryTabsListAndMapItsPois() {
		// Group 0 holds only the Hotels category, whose group argument in TestData is 0, so row 0
		// opens the Hotels tabs.
		PoiTabActivity tabs = openCategory(0, 0);
		assertEquals("Hotels", tabs.getTitle());
		assertEquals(2, tabs.getTabWidget().getTabCount()); // no sensors, so no 3D tab
		assertEquals(Arrays.asList("The Avila Hotel", "Kura Hulanda"), titles(tab(tabs, "list")));
		// Switching to tab 1 makes the framework's LocalActivityManager create the map activity,
		// which the next line looks up by its tab id.
		tabs.getTabHost().setCurrentTab(1);
		MapView map = (MapView) tabs.getLocalActivityManager().getActivity("map").findViewById(R.id.mapview);
		// Index 1 is the pin overlay, and the assertion expects one pin per hotel.
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(1);
		assertEquals(2, pins.size());
		// GeoPoint takes microdegrees: 12109300 and -68938600 are Kura Hulanda's 12.1093 and
		// -68.9386 from TestData, so the tap hits its pin and shows its title.
		pins.onTap(new GeoPoint(12109300, -68938600), map);
		assertEquals("Kura Hulanda", text(map, R.id.title));

		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		// With both an accelerometer and a magnetic field sensor registered, a freshly opened
		// category gets the third tab.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		assertEquals(3, openCategory(0, 0).getTabWidget().getTabCount()); // AR available: 3D tab
	}

	@Test
	public void listShowsDatesAndInfoPageAndRowOpensDetailsWhoseNearbyListsByDistance() {
		// The list opened here is Beach bars: header row 0 carries the info button for
		// beaches.html, row 1 is Carnival and row 2 is Mambo Beach.
		PoiListActivity list = tab(openCategory(7, 2), "list");
		assertEquals("Carnival", text(row(list, 1), R.id.title));
		// Carnival runs from FAR - 1000 to FAR seconds in TestData, so the two printed times lie
		// 1000 s, about 17 minutes, apart; the third line is its English info.
		assertEquals("Starts on May 17 2033 at 11:16 PM\nEnds on May 17 2033 at 11:33 PM\nGrand parade", text(row(list, 1), R.id.info));
		row(list, 0).findViewById(R.id.staticInformationButton).performClick();
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals(HtmlViewActivity.class.getName(), page.getComponent().getClassName());
		// The page name is the category's beaches.html without its extension.
		assertEquals("htmlview://?filename=beaches", page.getDataString());

		click(list, 2);
		PoiInfoActivity info = Host.startNext(list, PoiInfoActivity.class);
		// poi=3 is MAMBO, and coupons=true follows from the coupon TestData gives Mambo Beach.
		assertEquals("poi_info://?poi=3&coupons=true", info.getIntent().getDataString());
		// The menu item starts PoiTabActivity again, this time listing POIs by distance from Mambo
		// Beach.
		shadowOf(info).clickMenuItem(R.id.whats_nearby);
		PoiListActivity nearby = tab(Host.startNext(info, PoiTabActivity.class), "list");
		// POIs from every category appear, nearest first from Mambo Beach.
		assertEquals(Arrays.asList("Mambo Beach", "The Avila Hotel", "Bus station", "Kura Hulanda", "Carnival", "Shete Boka"), titles(nearby));
		assertEquals("Distance: 0 ft\nBeach club", text(row(nearby, 0), R.id.info));
		// Worked example: Avila lies 0.0252° north and 0.0314° west of Mambo; at latitude 12° that
		// is about 2.8 km and 3.4 km, some 4.4 km or 2.7 mi.
		assertEquals("Distance: 2.7 mi\nBeach hotel", text(row(nearby, 1), R.id.info));
	}

	@Test
	@Config(qualifiers = "de")
	public void searchListsPoisWhoseLocalizedTitleMatches() {
		// With the German info cleared, the German screen must fall back to the English info text
		// while the titles stay German.
		db.database().execSQL("UPDATE poi SET info_de = NULL");
		CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class, categoryIntent(0)).setup().get();
		shadowOf(categories).clickMenuItem(R.id.mm_search);
		Intent search = shadowOf(categories).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(PoiListActivity.class.getName(), search.getComponent().getClassName());
		ActivityController<PoiListActivity> results = Robolectric.buildActivity(PoiListActivity.class, search).setup();
		// The search intent from the menu carries no query, so the list starts empty.
		assertEquals(0, titles(results.get()).size());
		// newIntent delivers the query to the running activity; "karn" matches the German title
		// Karneval, which the English Carnival would not.
		results.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "karn"));
		assertEquals(Arrays.asList("Karneval"), titles(results.get()));
		assertEquals("Grand parade", text(row(results.get(), 0), R.id.info).split("\n")[2]); // no German info: English

		// This cursor has only the plain info column, holding an empty string, and the localized
		// lookup must return that empty value.
		MatrixCursor plain = new MatrixCursor(new String[] { "info" });
		plain.addRow(new Object[] { "" });
		plain.moveToFirst();
		assertEquals("", Lang.getLocalizedString("info", plain));
	}

	@Test
	public void rowBoundAgainAfterItsImageWasDroppedShowsTheImage() throws Exception {
		ListCellLayout cell = new ListCellLayout(Host.app());
		ImageView icon = new ImageView(Host.app());
		icon.setId(R.id.icon);
		cell.addView(icon);
		cell.getImage(ImageRequest.POI_IMAGE_TYPE, TestData.AVILA, 1, R.id.icon); // downloading
		// The image is dropped while its download is pending; the next bind must still show what
		// is in the cache.
		cell.setNoImage(R.id.icon);
		// The cache file name is the image type, an underscore and the POI id, the name the cell
		// reads back.
		File cached = new File(Host.app().getCacheDir(), ImageRequest.POI_IMAGE_TYPE + "_" + TestData.AVILA);
		// A 13 by 7 PNG, so a width of 13 below proves this file was decoded.
		ImageIO.write(new BufferedImage(13, 7, BufferedImage.TYPE_INT_RGB), "png", cached);
		cell.getImage(ImageRequest.POI_IMAGE_TYPE, TestData.AVILA, 1, R.id.icon);
		assertEquals(13, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void expiredPoisLeaveCategoriesAndPoiListings() {
		// POI 7 ran from 1000 to 2000, long past, in Beach bars and Shops; every count below
		// leaves it out.
		db.addPoi(7, 1, "Alt", "Old fair", "Feria", "Oud", "", 1000, 2000, "", "", "", "", 12.1f, -68.9f, "", "", true, "",
				TestData.set(TestData.BEACH_BARS, TestData.SHOPS));
		// Even a coupon that ends at FAR does not bring the expired POI into the coupon list.
		db.addCoupon(3, 1, 7, 0, TestData.FAR);
		// Group 5 is Shops, whose only POI is the expired one, so the group shows no category.
		assertEquals(0, db.categoriesInGroup(5).getCount());
		Cursor group = db.categoriesInGroup(7);
		group.moveToFirst();
		// Beach bars counts only Mambo Beach and Carnival.
		assertEquals(2, group.getInt(group.getColumnIndex("poi_count")));
		assertEquals(2, db.poisInCategory(TestData.BEACH_BARS, SortingType.SORT_ON_TITLE).getCount());
		assertEquals(2, db.poisInGroup(7, SortingType.SORT_ON_EVENT_DATE).getCount());
		assertEquals(1, db.poisWithCouponsInCategory(TestData.BEACH_BARS, SortingType.SORT_ON_TITLE).getCount());
		// These are the six POIs of TestData, without the seventh.
		assertEquals(6, db.allPois().getCount());
	}

	@Test
	public void distanceSortListsNearestFirstFromAPoiItself() {
		// The new hotel sits exactly at the point the cursor measures from.
		db.addPoi(7, 1, "Hafen", "Harbour", "Puerto", "Haven", "", 0, 0, "", "", "", "", 12.0f, -68.9f, "", "", true, "", TestData.set(TestData.HOTELS));
		Cursor nearby = new DistanceSortCursor(db.poisInCategory(TestData.HOTELS, SortingType.SORT_ON_TITLE), 12.0f, -68.9f);
		List<Integer> ids = new ArrayList<Integer>();
		while (nearby.moveToNext())
			ids.add(nearby.getInt(nearby.getColumnIndex("_id")));
		// Nearest first: POI 7 at zero distance, then Avila at 12.1036, -68.9277 before Kura
		// Hulanda at 12.1093, -68.9386.
		assertEquals(Arrays.asList(7, TestData.AVILA, TestData.KURA_HULANDA), ids);
		nearby.moveToFirst();
		// The distance column comes from DistanceSortCursor and must be 0 within a tolerance of 1.
		assertEquals(0f, nearby.getFloat(nearby.getColumnIndex("distance")), 1f);
	}

	private static Intent categoryIntent(int group) {
		// The category list reads its group from the query of this URI.
		return new Intent(null, Uri.parse("category://?group=" + group), Host.app(), CategoryListActivity.class);
	}

	/** Opens the POI tabs from the row of a category list, as the user does. */
	private static PoiTabActivity openCategory(int group, int position) {
		CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, categoryIntent(group)).setup().get();
		// Drops activities started while the list was set up, so startNext takes the one the tap
		// starts.
		shadowOf(list).clearNextStartedActivities();
		click(list, position);
		return Host.startNext(list, PoiTabActivity.class);
	}

	private static PoiListActivity tab(PoiTabActivity tabs, String id) {
		// Tab activities are looked up by tab id, "list" or "map".
		return (PoiListActivity) tabs.getLocalActivityManager().getActivity(id);
	}

}
