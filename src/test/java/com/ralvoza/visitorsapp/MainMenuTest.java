/*
 * Clicks every main menu button in turn and checks three things: the class of the activity it
 * starts, the data URI it passes, and that the manifest declares the target. Each table row holds
 * a button id, a target class and the expected data string. Null means the intent carries no data.
 */
package com.ralvoza.visitorsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralvoza.visitorsapp.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void setUp() throws Exception {
		Host.resetStatics();
	}

	@Test
	public void eachButtonOpensItsScreen() {
		new Host();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		Object[][] buttons = {
			{R.id.introToTheIslandButton, HtmlViewActivity.class, "htmlview://?filename=intro"},
			{R.id.mapButton, PoiMapActivity.class, null},
			{R.id.mustDoButton, MustDoListActivity.class, null},
			{R.id.transportButton, CategoryListActivity.class, "category://?group=10"},
			{R.id.couponsButton, CouponListActivity.class, null},
			{R.id.toEatDrinkDanceButton, CategoryListActivity.class, "category://?group=7"},
			{R.id.toSleepButton, CategoryListActivity.class, "category://?group=0"},
			{R.id.shopsButton, CategoryListActivity.class, "category://?group=5"},
			{R.id.toDoToSeeButton, CategoryListActivity.class, "category://?group=13"},
			{R.id.tipsByLocalsButton, TipsByLocalsListActivity.class, null}};
		for (Object[] button : buttons) {
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent from its own click.
			menu.findViewById((Integer) button[0]).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
			assertEquals(button[2], started.getDataString());
			// resolveActivity returns null for an activity the manifest lacks, and the assertion
			// reports that with its message.
			assertNotNull("not in the manifest", menu.getPackageManager().resolveActivity(started, 0));
		}
	}
}
