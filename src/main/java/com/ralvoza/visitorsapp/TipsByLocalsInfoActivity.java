package com.ralvoza.visitorsapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.util.Lang;
import com.ralvoza.visitorsapp.views.ListCellLayout;
import com.google.analytics.tracking.android.EasyTracker;

public class TipsByLocalsInfoActivity extends RalvozaListActivity {
	private DatabaseAdapter database;
	private int poi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_info_screen);

		// Set up Google Analytics
		EasyTracker.getInstance().activityStart(this);

		// A missing data URI, a missing parameter or a non-numeric value all end up as -1, and the
		// lookup below still runs with that id.
		try {
			poi = Integer.parseInt(getIntent().getData().getQueryParameter("poi"));
		} catch (Exception e) {
			poi = -1;
		}

		database = new DatabaseAdapter(getBaseContext());
		Cursor poiCursor = database.poiWithId(poi);
		// The column reads below assume the query returned at least one row.
		poiCursor.moveToFirst();

		ListCellLayout headerLayout = new ListCellLayout(getBaseContext());
		headerLayout.setVisibility(1);
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.tipsbylocals_info_cell, headerLayout);
		ListCellLayout listCell = (ListCellLayout) view;

		// The same id and timestamp feed two requests: a small icon that uses loading and
		// not-found placeholders, and a large header image that uses the "unavailable" drawable
		// for both placeholders.
		listCell.getImage(ImageRequest.POI_IMAGE_TYPE, poi, poiCursor.getInt(poiCursor.getColumnIndex("timestamp")),
				R.id.icon, R.drawable.image_loading, R.drawable.image_notfound, false);

		listCell.getImage(ImageRequest.POI_LARGE_IMAGE_TYPE, poi,
				poiCursor.getInt(poiCursor.getColumnIndex("timestamp")), R.id.headerImage,
				R.drawable.image_unavailable, R.drawable.image_unavailable, true);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(Lang.getLocalizedString("title", poiCursor));

		WebView webview = new WebView(this);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new TipsByLocalsWebViewClient());

		// The localized info string is placed into the body as markup. The inline style sets the
		// body font and two paragraph classes, p.q and p.a.
		String content = "<html><head><style type=\"text/css\">body {margin: 7px;font-family: \"Helvetica\", Sans-Serif;font-size: 19pt;} p.q { font-size: 10pt; font-weight: bold; color: #3253B4; margin-bottom: 4px; } p.a { margin-top: 0px; font-size: 9pt; }</style><body>"
				+ Lang.getLocalizedString("info", poiCursor) + "</body></html>";
		// Every value this method needs has already been read, so the cursor can be closed before
		// the page loads.
		poiCursor.close();
		webview.loadDataWithBaseURL(null, content, "text/html", null, null);

		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout2);
		linearLayout.addView(webview);

		// The header is added before the adapter is set because older Android versions reject
		// addHeaderView once an adapter is present. A null adapter leaves the header as the only
		// content.
		getListView().addHeaderView(view);

		setListAdapter(null);
	}

	private class TipsByLocalsWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("poi://")) {
				String poi = url.replace("poi://", "");
				Intent intent = new Intent(null, Uri.parse("poi_info://?poi=" + poi), view.getContext(),
						PoiInfoActivity.class);
				startActivity(intent);
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// onCreate started tracking once; every later start is counted here.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the adapter opened in onCreate.
		database.close();
	}
}
