/*
 * Checks that the options menu shared by three screens starts the same four targets from each.
 * clicked presses an item and flattens the next started intent into one string: short class name,
 * action, data and flags. A missing action or data prints as null, and no flags as 0.
 */
package com.ralvoza.visitorsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralvoza.visitorsapp.host.Screens;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	@Before
	public void setUp() throws Exception {
		Screens.withTestData();
	}

	private static String clicked(Activity screen, int item) {
		shadowOf(screen).clickMenuItem(item);
		Intent i = shadowOf(screen).getNextStartedActivity();
		return i.getComponent().getShortClassName() + " " + i.getAction() + " " + i.getDataString() + " " + i.getFlags();
	}

	@Test
	public void menuOpensHomeCurrencyInformationAndSearch() {
		Class<?>[] screens = { TipCalculatorActivity.class, TipsByLocalsListActivity.class, PoiMapActivity.class };
		for (Class<?> cls : screens) {
			// Each screen is built without intent data, which its menu must cope with.
			Activity screen = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup().get();
			assertEquals(".MainMenuActivity null null 0", clicked(screen, R.id.mm_home));
			assertEquals(".CategoryListActivity null category://?group=4 0", clicked(screen, R.id.mm_currency));
			assertEquals(".CategoryListActivity null category://?group=11 0", clicked(screen, R.id.mm_information));
			// Search is the only item that sets an action and FLAG_ACTIVITY_CLEAR_TOP.
			assertEquals(".PoiListActivity " + Intent.ACTION_SEARCH + " null " + Intent.FLAG_ACTIVITY_CLEAR_TOP, clicked(screen, R.id.mm_search));
		}
	}
}
