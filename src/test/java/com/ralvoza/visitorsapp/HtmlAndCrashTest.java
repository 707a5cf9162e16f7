/*
 * Robolectric tests for the screens that show bundled HTML pages and for the crash report. They
 * check that the main menu and the information list load the right asset URL, that an unknown or
 * absent page name loads nothing, and that a crash passed to the default handler is offered as
 * mail once, at the next splash start. Each test first calls Host.resetStatics. loadedUrl reads
 * the last URL the screen's WebView was asked to load, so null means no load happened.
 */
package com.ralvoza.visitorsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralvoza.visitorsapp.host.Host;

@RunWith(RobolectricTestRunner.class)
public class HtmlAndCrashTest {

	@Before
	public void setUp() throws Exception {
		Host.resetStatics();
	}

	@Test
	public void introOpensFromMainMenu() {
		new Host();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.introToTheIslandButton).performClick();
		// Host.startNext receives the intent the click started, and the URL that screen loaded is
		// then compared. The intro button leads to html/intro.html under the app's assets.
		assertEquals("file:///android_asset/html/intro.html", loadedUrl(Host.startNext(menu, HtmlViewActivity.class)));
	}

	@Test
	public void informationRowOpensItsPage() {
		// The data URI group=11 selects the information category, whose title and four rows are
		// checked next.
		CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class,
				new Intent(null, Uri.parse("category://?group=11"), Host.app(), CategoryListActivity.class)).setup().get();
		assertEquals(list.getString(R.string.information), list.getTitle().toString());
		ListView listView = list.getListView();
		ListAdapter adapter = listView.getAdapter();
		assertEquals(4, adapter.getCount());
		// performItemClick needs a row view, so the adapter builds one for position 2 with no
		// recycled view. Position 2 is the third row, which maps to info_health.html.
		listView.performItemClick(adapter.getView(2, null, listView), 2, adapter.getItemId(2));
		assertEquals("file:///android_asset/html/info_health.html", loadedUrl(Host.startNext(list, HtmlViewActivity.class)));
	}

	@Test
	public void nameWithNoPageShowsNothing() {
		// An unknown filename and an intent with no data at all both leave the WebView with no
		// loaded URL.
		assertNull(loadedUrl(html(new Intent(null, Uri.parse("htmlview://?filename=nosuchpage"), Host.app(), HtmlViewActivity.class))));
		assertNull(loadedUrl(html(new Intent(Host.app(), HtmlViewActivity.class))));
	}

	@Test
	public void savedCrashIsMailedOnceAtNextStart() {
		new Host();
		// The crash is handed straight to the default handler, as an uncaught exception would be.
		// Its message is searched for later in the mail body.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("test crash 4711"));

		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The first screen the splash starts is a chooser that wraps the ACTION_SEND mail.
		Intent chooser = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: test crash 4711"));

		// The report went out: the start after that has nothing to send
		Activity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	private static HtmlViewActivity html(Intent intent) {
		return Robolectric.buildActivity(HtmlViewActivity.class, intent).setup().get();
	}

	private static String loadedUrl(Activity html) {
		ViewGroup content = html.findViewById(android.R.id.content);
		// The WebView must be the first child of android.R.id.content. Any other layout makes this
		// cast fail.
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}
}
