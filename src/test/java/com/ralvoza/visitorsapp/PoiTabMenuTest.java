/*
 * Checks the options menu of the POI tabs: each of three items starts the expected activity, and
 * the two category lists it opens carry the currency and information titles.
 */
package com.ralvoza.visitorsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.ralvoza.visitorsapp.host.Host;

@RunWith(RobolectricTestRunner.class)
public class PoiTabMenuTest {

	@Before
	public void setUp() throws Exception {
		Host.resetStatics();
	}

	@Test
	public void optionsMenuGoesHomeToCurrencyAndToInformation() {
		// Creates the app's services so the tab activities can bind to them during setup.
		new Host();
		PoiTabActivity tabs = Robolectric.buildActivity(PoiTabActivity.class,
				new Intent(null, Uri.parse("pois://?category=1"), Host.app(), PoiTabActivity.class)).setup().get();
		// The cast picks the shadowOf overload for Activity, giving the ShadowActivity that clicks
		// menu items.
		ShadowActivity menu = shadowOf((Activity) tabs);

		menu.clickMenuItem(R.id.mm_home);
		// startNext fails on its own unless MainMenuActivity was started.
		Host.startNext(tabs, MainMenuActivity.class);

		menu.clickMenuItem(R.id.mm_currency);
		CategoryListActivity currency = Host.startNext(tabs, CategoryListActivity.class);
		assertEquals(tabs.getString(R.string.currency), currency.getTitle().toString());

		menu.clickMenuItem(R.id.mm_information);
		CategoryListActivity information = Host.startNext(tabs, CategoryListActivity.class);
		assertEquals(tabs.getString(R.string.information), information.getTitle().toString());
	}
}
