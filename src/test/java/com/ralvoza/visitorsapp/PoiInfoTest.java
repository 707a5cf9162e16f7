/*
 * Tests for the POI info screen, opened as the hotels list opens it. They cover the header fields,
 * the must-do and visited toggles and their database flags, the coupon link, the shortening of the
 * Twitter text, the Facebook post, the binding of a Facebook row's image, the menu intents, hidden
 * contact rows, and a coupon redeemed elsewhere. The helpers feed these checks: header builds list
 * row 0, flag reads one column of Avila's row, and tweet renames Avila, presses share and returns
 * the shared text.
 */
package com.ralvoza.visitorsapp;

import static com.ralvoza.visitorsapp.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.ralvoza.visitorsapp.host.Host;
import com.ralvoza.visitorsapp.host.Screens;
import com.ralvoza.visitorsapp.host.TestData;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.models.FacebookPost;
import com.ralvoza.visitorsapp.views.FacebookCellLayout;

@RunWith(RobolectricTestRunner.class)
public class PoiInfoTest {
	private DatabaseAdapter db;

	@Before
	public void setUp() throws Exception {
		db = Screens.withTestData();
	}

	/** Opens a row of the hotels list (0 Avila, 1 Kura Hulanda) the way the list does. */
	private ActivityController<PoiInfoActivity> open(int row) {
		PoiListActivity list = Robolectric.buildActivity(PoiListActivity.class,
				new Intent(null, Uri.parse("pois://?category=" + TestData.HOTELS), Host.app(), PoiListActivity.class)).setup().get();
		shadowOf(list.getListView()).performItemClick(row);
		// The list's own started intent is used unchanged, so the info screen sees the URI the
		// list built.
		return Robolectric.buildActivity(PoiInfoActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	private static View header(PoiInfoActivity info) {
		ListView list = info.getListView();
		return list.getAdapter().getView(0, null, list);
	}

	private int flag(String column) {
		// Avila's row is read fresh, so the value shows what the buttons wrote to the database.
		Cursor c = db.poiWithId(TestData.AVILA);
		c.moveToFirst();
		return c.getInt(c.getColumnIndex(column));
	}

	private String tweet(PoiInfoActivity info, String title) {
		// The title changes after the screen has opened, so the share must read the title when
		// clicked.
		db.database().execSQL("UPDATE poi SET title_en = ? WHERE _id = ?", new Object[] { title, TestData.AVILA });
		info.findViewById(R.id.shareOnTwitterButton).performClick();
		Intent share = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://twitter.com/share", share.getAction() + " " + share.getDataString().split("\\?")[0]);
		// getQueryParameter decodes the text, so the comparison is made against the plain
		// characters.
		return share.getData().getQueryParameter("text");
	}

	@Test
	public void showsPoiTogglesFlagsOpensCouponSharesAndMenu() {
		PoiInfoActivity info = open(0).get();
		View header = header(info);
		assertEquals("The Avila Hotel|Penstraat 130|www.avilahotel.example|+5999 461 4377|Beach hotel", text(header, R.id.title) + "|"
				+ text(header, R.id.address) + "|" + text(header, R.id.url) + "|" + text(header, R.id.phone) + "|" + text(header, R.id.info));

		Button mustDo = (Button) info.findViewById(R.id.mustDoListButton);
		Button visited = (Button) info.findViewById(R.id.markAsVisitedButton);
		mustDo.performClick();
		visited.performClick();
		assertEquals(info.getString(R.string.remove_from_mustdo), mustDo.getText().toString());
		assertEquals(info.getString(R.string.mark_unvisited), visited.getText().toString());
		// Both flags read 1 after one click each, and a second must-do click sets its flag back to
		// 0.
		assertEquals("1 1", flag("personal_must_do") + " " + flag("visited"));
		mustDo.performClick();
		assertEquals(info.getString(R.string.add_to_mustdo), mustDo.getText().toString());
		assertEquals(0, flag("personal_must_do"));

		info.findViewById(R.id.coupon).performClick();
		assertEquals("coupon://?couponid=2", Host.startNext(info, CouponDetailActivity.class).getIntent().getDataString());

		String suffix = " (http://content.visitorsapp.example/poi/1) " + info.getString(R.string.twitter_share_string);
		String title = "The Avila Hotel, a grand old beach hotel ".repeat(4);
		// The title is 41 × 4 = 164 characters, too long to fit. It is cut to 137 minus the suffix
		// length and followed by "...", so the whole tweet is exactly 140 characters.
		assertEquals(title.substring(0, 137 - suffix.length()) + "..." + suffix, tweet(info, title));

		info.findViewById(R.id.shareOnFacebookButton).performClick();
		assertEquals("Message posted!", ShadowToast.getTextOfLatestToast());

		shadowOf(info).clickMenuItem(R.id.go_to_website);
		assertEquals("http://www.avilahotel.example", shadowOf(info).getNextStartedActivity().getDataString());
		shadowOf(info).clickMenuItem(R.id.whats_nearby);
		Intent nearby = shadowOf(info).getNextStartedActivity();
		assertEquals(PoiTabActivity.class.getName(), nearby.getComponent().getClassName());
		assertEquals(12.1036, Double.parseDouble(nearby.getData().getQueryParameter("lat")), 1e-4);
		assertEquals(-68.9277, Double.parseDouble(nearby.getData().getQueryParameter("lon")), 1e-4);
		shadowOf(info).clickMenuItem(R.id.phone);
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:+5999 461 4377", call.getAction() + " " + call.getDataString());
	}

	@Test
	public void tweetKeepsEveryCharacterOfATitleThatJustFits() {
		PoiInfoActivity info = open(0).get();
		String suffix = " (http://content.visitorsapp.example/poi/1) " + info.getString(R.string.twitter_share_string);
		// This title is exactly 140 minus the suffix length, so the tweet fits with no "...".
		// Every &, #, % and + must come back unchanged.
		String title = "Bed & Breakfast #1, 100% Park+Ride ".repeat(3).substring(0, 140 - suffix.length());
		assertEquals(title + suffix, tweet(info, title));
	}

	@Test
	public void facebookRowReboundToAPostWithItsPictureKeepsIt() {
		FacebookCellLayout cell = new FacebookCellLayout(Host.app(), null);
		ImageView picture = new ImageView(Host.app());
		picture.setId(R.id.icon);
		cell.addView(picture);
		FacebookPost pending = new FacebookPost(), shown = new FacebookPost();
		pending.picture = "http://localhost/picture.jpg";
		shown.image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// AsyncTask work now runs at once on the calling thread. Its result is still posted to the
		// main looper and delivered at the idle below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		cell.getImage(pending, R.id.icon);
		// The cell is rebound to a post that already has its bitmap while the first post's
		// download is still waiting to deliver.
		cell.getImage(shown, R.id.icon);
		shadowOf(Looper.getMainLooper()).idle(); // the first post's download ends
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The late download must not replace the bitmap of the post the row now shows.
		assertSame(shown.image, ((BitmapDrawable) picture.getDrawable()).getBitmap());
	}

	@Test
	public void hidesMissingContactsAndACouponRedeemedMeanwhile() {
		// With the website removed here and no phone in Kura Hulanda's row, all four contact views
		// are hidden.
		db.database().execSQL("UPDATE poi SET website = NULL WHERE _id = ?", new Object[] { TestData.KURA_HULANDA });
		PoiInfoActivity kura = open(1).get();
		View header = header(kura);
		for (int id : new int[] { R.id.url, R.id.websiteLabel, R.id.phone, R.id.phoneLabel })
			assertEquals(View.GONE, header.findViewById(id).getVisibility());
		shadowOf(kura).clickMenuItem(R.id.go_to_website);
		assertNull(shadowOf(kura).getNextStartedActivity());

		ActivityController<PoiInfoActivity> avila = open(0);
		View coupon = avila.get().findViewById(R.id.coupon);
		assertEquals(View.VISIBLE, coupon.getVisibility());
		coupon.performClick();
		CouponDetailActivity detail = Host.startNext(avila.get(), CouponDetailActivity.class);
		detail.findViewById(R.id.redeembuttom).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		avila.pause().resume();
		// The redeem happened on another screen. Pausing and resuming Avila's screen reloads it
		// and hides the coupon.
		assertEquals(View.GONE, coupon.getVisibility());
	}
}
