package com.ralvoza.visitorsapp.host;

import android.app.ListActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.ralvoza.visitorsapp.R;
import com.ralvoza.visitorsapp.imagecache.ImageCache;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;

/** What the tests read off and do on a screen, as a user would. */
public class Screens {

	/** A fresh app with the tests' data and the image cache that the splash screen creates. */
	public static DatabaseAdapter withTestData() throws Exception {
		Host.resetStatics();
		ImageCache.createDefaultCache(Host.app());
		return TestData.load(Host.app());
	}

	/** The view the list shows at a position (headers included). */
	public static View row(ListActivity list, int position) {
		ListView view = list.getListView();
		return view.getAdapter().getView(position, null, view);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The titles of the list's rows below its headers. */
	public static List<String> titles(ListActivity list) {
		List<String> titles = new ArrayList<String>();
		for (int i = list.getListView().getHeaderViewsCount(); i < list.getListView().getAdapter().getCount(); i++)
			titles.add(text(row(list, i), R.id.title));
		return titles;
	}

	/** Taps a row of the list. */
	public static void click(ListActivity list, int position) {
		ListView view = list.getListView();
		view.performItemClick(row(list, position), position, view.getAdapter().getItemId(position));
	}
}
