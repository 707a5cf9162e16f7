/*
 * Tests for the must-do list and the coupon screens, each opened from the main menu over the
 * shared test data. setUp keeps the DatabaseAdapter so tests can change rows before a screen reads
 * them, then builds the menu. open clicks a menu button and builds the activity from the intent
 * that click started. It returns the controller so tests can drive pause, resume and destroy.
 */
package com.ralvoza.visitorsapp;

import static com.ralvoza.visitorsapp.host.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ralvoza.visitorsapp.host.Host;
import com.ralvoza.visitorsapp.host.Screens;
import com.ralvoza.visitorsapp.host.TestData;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;

@RunWith(RobolectricTestRunner.class)
public class MustDoAndCouponTest {
	private DatabaseAdapter db;
	private MainMenuActivity menu;

	@Before
	public void setUp() throws Exception {
		db = Screens.withTestData();
		new Host();
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	private <T extends Activity> ActivityController<T> open(int button, Class<T> cls) {
		menu.findViewById(button).performClick();
		// getNextStartedActivity removes the intent, so each open call sees only its own click.
		return Robolectric.buildActivity(cls, shadowOf(menu).getNextStartedActivity()).setup();
	}

	@Test
	public void mustDoListShowsServerThenPersonalStrikesVisitedAndRemoves() {
		db.database().execSQL("UPDATE poi SET must_do_order = ? WHERE _id = ?", new Object[] { "2", TestData.KURA_HULANDA });
		// Kura Hulanda (2) is listed before Bus station (10). The orders therefore compare as
		// numbers, not as text.
		db.database().execSQL("UPDATE poi SET must_do_order = ? WHERE _id = ?", new Object[] { "10", TestData.BUS_STATION });
		db.updatePoiPersonalMustDo(TestData.AVILA, true);
		db.updatePoiPersonalMustDo(TestData.TIP, true);
		db.updatePoiVisited(TestData.AVILA, true);
		ActivityController<MustDoListActivity> controller = open(R.id.mustDoButton, MustDoListActivity.class);
		MustDoListActivity mustDo = controller.get();
		ListView list = mustDo.getListView();
		// Server must-dos come first in their order, then a header row, then the personal must-dos
		// of Shete Boka and the Avila Hotel.
		assertEquals(List.of("Mambo Beach", "Kura Hulanda", "Bus station", "My own must-dos", "Shete Boka", "The Avila Hotel"), titles(mustDo));
		TextView avila = (TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.title);
		TextView tip = (TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.title);
		// The visited Avila row is struck through, while the unvisited one at row 4 is not.
		assertTrue((avila.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(0, tip.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

		// Idling lets the list lay out its rows as child views, which getChildAt needs.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(2).performLongClick();
		// A long click on a server must-do (Bus station, row 2) opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		list.getChildAt(5).performLongClick();
		// Long-clicking Avila's personal row and choosing the first item removes it from the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(List.of("Mambo Beach", "Kura Hulanda", "Bus station", "My own must-dos", "Shete Boka"), titles(mustDo));

		Cursor shown = ((CursorAdapter) mustDo.getListAdapter()).getCursor();
		controller.pause().resume();
		// Pausing and resuming swaps in a new cursor and closes the one shown before. Destroy then
		// closes the last one.
		assertTrue(shown.isClosed());
		shown = ((CursorAdapter) mustDo.getListAdapter()).getCursor();
		controller.pause().stop().destroy();
		assertTrue(shown.isClosed());
	}

	@Test
	public void validCouponsTwoPerRowOpenDetailRedeemAndOpenPoi() {
		db.addCoupon(3, 1, TestData.MAMBO, 0, 1);
		// With Avila's website removed, the go_to_website menu item starts nothing.
		db.database().execSQL("UPDATE poi SET website = NULL WHERE _id = ?", new Object[] { TestData.AVILA });
		ActivityController<CouponListActivity> controller = open(R.id.couponsButton, CouponListActivity.class);
		ListView list = controller.get().getListView();
		// Only one row shows, holding two coupons side by side. The coupon added above is not
		// among them.
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(1, row.findViewById(R.id.couponA).getTag());
		assertEquals(View.VISIBLE, row.findViewById(R.id.couponB).getVisibility());
		row.findViewById(R.id.couponB).performClick();
		CouponDetailActivity detail = Host.startNext(controller.get(), CouponDetailActivity.class);
		// The right-hand slot holds coupon 2, the Avila Hotel's.
		assertEquals("coupon://?couponid=2", detail.getIntent().getDataString());
		assertEquals("The Avila Hotel", ((TextView) detail.findViewById(R.id.poilabel)).getText().toString());
		shadowOf(detail).clickMenuItem(R.id.go_to_website);
		assertNull(shadowOf(detail).getNextStartedActivity());

		detail.findViewById(R.id.poibutton).performClick();
		PoiInfoActivity poi = Host.startNext(detail, PoiInfoActivity.class);
		// A POI opened from a coupon's detail screen passes coupons=false.
		assertEquals("poi_info://?poi=1&coupons=false", poi.getIntent().getDataString());

		detail.findViewById(R.id.redeembuttom).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the redeem dialog finishes the detail screen.
		assertTrue(detail.isFinishing());
		controller.pause().resume();
		row = list.getAdapter().getView(0, null, list);
		assertEquals(1, row.findViewById(R.id.couponA).getTag());
		// After the resume, coupon 2 is gone and the row's second slot is hidden while coupon 1
		// stays.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.couponB).getVisibility());
	}
}
