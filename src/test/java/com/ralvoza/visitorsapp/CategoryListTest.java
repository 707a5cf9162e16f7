/*
 * Walks from the main menu into category group lists under the German locale and checks each row's
 * title and the screen and data URI it starts. A plain category opens its POI tabs, a subgroup
 * opens another list, an information row opens a bundled HTML page, and the currency menu lists
 * the converter and the tip calculator.
 */
package com.ralvoza.visitorsapp;

import static com.ralvoza.visitorsapp.host.Screens.click;
import static com.ralvoza.visitorsapp.host.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.ralvoza.visitorsapp.host.Host;
import com.ralvoza.visitorsapp.host.Screens;

@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {

	@Before
	public void setUp() throws Exception {
		Screens.withTestData();
	}

	@Test
	@Config(qualifiers = "de")
	public void groupListsShortcutsThenCategoriesAndEachRowOpensItsScreen() {
		new Host();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.toEatDrinkDanceButton).performClick();
		CategoryListActivity eat = Host.startNext(menu, CategoryListActivity.class);
		// Opening the group first starts the advertisement screen, before any row is clicked.
		assertEquals(AdvertisementActivity.class.getName(), shadowOf(eat).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList("Events", "Restaurants", "Strandbars"), titles(eat));
		assertOpens(eat, 2, PoiTabActivity.class, "pois://?category=2&info_page=beaches.html&title=Strandbars");
		assertOpens(eat, 1, CategoryListActivity.class, "category://?group=6");

		menu.findViewById(R.id.transportButton).performClick();
		CategoryListActivity transport = Host.startNext(menu, CategoryListActivity.class);
		assertEquals(Arrays.asList("Information", "Busse"), titles(transport));
		Intent opened = assertOpens(transport, 0, HtmlViewActivity.class, "webview://?filename=transport");
		HtmlViewActivity page = Robolectric.buildActivity(HtmlViewActivity.class, opened).setup().get();
		// HtmlViewActivity sets a bare WebView as its content, so it is the content frame's only
		// child.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/html/transport.html", shadowOf(web).getLastLoadedUrl());

		shadowOf(transport).clickMenuItem(R.id.mm_currency);
		CategoryListActivity currency = Host.startNext(transport, CategoryListActivity.class);
		// Calculator rows carry no data URI, so null is expected.
		assertOpens(currency, 0, CurrencyConvertorActivity.class, null);
		assertOpens(currency, 1, TipCalculatorActivity.class, null);
	}

	/**
	 * Clicks the row, checks that the next started activity is the given class with the given data
	 * string, and returns that intent for further checks.
	 */
	private static Intent assertOpens(ListActivity list, int position, Class<?> screen, String data) {
		click(list, position);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertEquals(data, started.getDataString());
		return started;
	}
}
