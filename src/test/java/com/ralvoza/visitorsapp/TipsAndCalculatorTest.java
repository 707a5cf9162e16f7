/*
 * Follows the tips-by-locals path from the main menu to a tip's info and on to the POI its link
 * names, and runs the tip calculator opened from the currency category list. Rows are read by
 * asking the list adapters for fresh row views instead of reading the laid-out screen.
 */
package com.ralvoza.visitorsapp;

import static com.ralvoza.visitorsapp.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralvoza.visitorsapp.host.Host;
import com.ralvoza.visitorsapp.host.Screens;
import com.ralvoza.visitorsapp.host.TestData;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;

@RunWith(RobolectricTestRunner.class)
public class TipsAndCalculatorTest {
	private DatabaseAdapter db;

	@Before
	public void setUp() throws Exception {
		db = Screens.withTestData();
	}

	/**
	 * Builds the row view anew from the adapter and reads its title, so rows off screen can be
	 * read too.
	 */
	private static String title(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void tipsListedByTitleOpenInfoWhosePoiLinkOpensPoi() {
		// Linking Avila into Local tips gives the list a second tip next to Shete Boka.
		db.database().execSQL("INSERT INTO category_poi (category_id, poi_id) VALUES (?, ?)", new Object[] { TestData.LOCAL_TIPS, TestData.AVILA });
		new Host();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.tipsByLocalsButton).performClick();
		TipsByLocalsListActivity tips = Host.startNext(menu, TipsByLocalsListActivity.class);
		ListView list = tips.getListView();
		assertEquals(2, list.getCount());
		assertEquals("The Avila Hotel", title(list, 0));
		assertEquals("Shete Boka", title(list, 1));

		shadowOf(list).performItemClick(1);
		TipsByLocalsInfoActivity info = Host.startNext(tips, TipsByLocalsInfoActivity.class);
		assertEquals("Shete Boka", title(info.getListView(), 0));
		ViewGroup body = (ViewGroup) info.getListView().getAdapter().getView(0, null, info.getListView()).findViewById(R.id.linearLayout2);
		// The info text is shown in a WebView, the last child of the row's body.
		WebView web = (WebView) body.getChildAt(body.getChildCount() - 1);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Waves!</p><a href=\"poi://3\">Mambo</a>"));
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://mambo.example"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "poi://3"));
		PoiInfoActivity poi = Host.startNext(info, PoiInfoActivity.class);
		assertEquals("Mambo Beach", title(poi.getListView(), 0));
	}

	@Test
	public void calculatorGivesTipAndTotalAndZeroForNoNumber() {
		CategoryListActivity currency = Robolectric.buildActivity(CategoryListActivity.class,
				new Intent(null, Uri.parse("category://?group=4"), Host.app(), CategoryListActivity.class)).setup().get();
		// Row 1 of the currency group opens the calculator.
		shadowOf(currency.getListView()).performItemClick(1);
		View calc = Host.startNext(currency, TipCalculatorActivity.class).getWindow().getDecorView();
		((TextView) calc.findViewById(R.id.amountInput)).setText("40");
		((SeekBar) calc.findViewById(R.id.seekbar)).setProgress(15);
		// 40 at 15% gives a tip of 40 × 0.15 = 6.00 and a total of 46.00; the labels update
		// without any further action.
		assertEquals("15%", text(calc, R.id.labelPercentage));
		assertEquals("6.00", text(calc, R.id.labelTip));
		assertEquals("46.00", text(calc, R.id.labelTotal));
		((TextView) calc.findViewById(R.id.amountInput)).setText("forty");
		// Text that is no number counts as zero for both tip and total.
		assertEquals("0.00", text(calc, R.id.labelTip));
		assertEquals("0.00", text(calc, R.id.labelTotal));
	}
}
