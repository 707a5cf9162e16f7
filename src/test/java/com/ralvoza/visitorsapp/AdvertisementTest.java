/*
 * Checks the advertisement screen shown over a category group list. Tapping the ad opens its URL
 * through a browser intent, and the close button finishes the screen. Without an advertisement
 * row, the screen finishes as soon as it opens.
 */
package com.ralvoza.visitorsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralvoza.visitorsapp.host.Host;
import com.ralvoza.visitorsapp.host.Screens;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {
	private DatabaseAdapter db;

	@Before
	public void setUp() throws Exception {
		// Kept so the test can remove the advertisement row between the two openings.
		db = Screens.withTestData();
	}

	@Test
	public void adTapOpensItsUrlCloseLeavesAndNoAdLeavesAtOnce() {
		AdvertisementActivity ad = openFromEatDrinkDance();
		assertFalse(ad.isFinishing());
		ad.findViewById(R.id.advertisement).performClick();
		Intent browser = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ads.example/1", browser.getDataString());
		ad.findViewById(R.id.buttonCloseAd).performClick();
		assertTrue(ad.isFinishing());

		db.removeAdvertisement(1);
		assertTrue(openFromEatDrinkDance().isFinishing());
	}

	private static AdvertisementActivity openFromEatDrinkDance() {
		// Group 7 is the list that starts the ad screen in the test data; removing advertisement 1
		// leaves that screen with nothing to show.
		Intent group = new Intent(null, Uri.parse("category://?group=7"), Host.app(), CategoryListActivity.class);
		return Host.startNext(Robolectric.buildActivity(CategoryListActivity.class, group).setup().get(), AdvertisementActivity.class);
	}
}
