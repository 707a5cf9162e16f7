/*
 * Lists the points of interest in group 12, sorted by title. Each row shows an icon, a localized
 * title and a background that alternates by position. Tapping a row starts
 * TipsByLocalsInfoActivity with the row id in the "poi" query parameter, which is where that
 * activity reads it. The DatabaseAdapter lives from onCreate to onDestroy, and handleIntent builds
 * a fresh cursor and adapter on creation and on every new intent.
 */
package com.ralvoza.visitorsapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.util.Lang;
import com.ralvoza.visitorsapp.views.ListCellLayout;
import com.google.analytics.tracking.android.EasyTracker;

public class TipsByLocalsListActivity extends RalvozaListActivity {
	private DatabaseAdapter database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_list);

		// Set up Google Analytics
		EasyTracker.getInstance().activityStart(this);

		ListView listView = getListView();
		// The id passed in is the row id that the cursor adapter takes from the "_id" column of
		// the query.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(null, Uri.parse("tipsbylocals_info://?poi=" + Long.toString(id)), view
						.getContext(), TipsByLocalsInfoActivity.class));
			}
		});

		database = new DatabaseAdapter(getBaseContext());
		handleIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent as the current one; handleIntent then runs the same fixed query
		// again and replaces the adapter.
		setIntent(intent);
		handleIntent();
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
		database.close();
	}

	private void handleIntent() {
		// The group number is fixed, so the list is the same whatever intent arrives.
		Cursor pois = database.poisInGroup(12, DatabaseAdapter.SortingType.SORT_ON_TITLE);

		// The mapping arrays are empty, so the adapter binds nothing by itself and all row content
		// comes from the bindView override.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getBaseContext(), R.layout.poi_tipsfromlocals_cell, pois,
				new String[] {}, new int[] {}) {

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				int position = cursor.getPosition();
				int poiId = cursor.getInt(cursor.getColumnIndex("_id"));
				int timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));

				ListCellLayout listCell = (ListCellLayout) view;
				LinearLayout textLayout = (LinearLayout) view.findViewById(R.id.textLayout);
				TextView title = (TextView) view.findViewById(R.id.title);

				// Even positions get the white background, so positions 0, 2, 4 are white and 1,
				// 3, 5 use poi_cell_bg.
				textLayout.setBackgroundResource(position % 2 == 0 ? R.drawable.poi_cell_bg_white
						: R.drawable.poi_cell_bg);

				// The id and timestamp read from this row select the image to load into the row's
				// icon view.
				listCell.getImage(ImageRequest.POI_IMAGE_TYPE, poiId, timestamp, R.id.icon);

				title.setText(Lang.getLocalizedString("title", cursor));
			}
		};

		setListAdapter(adapter);
	}
}
