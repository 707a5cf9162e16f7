/*
 * Lists must-do points of interest from DatabaseAdapter as one merged cursor and opens a POI info
 * screen when a row is tapped. handleIntent rebuilds the cursor and the adapter from scratch; it
 * runs on create, resume, new intent and after a removal. It also records lastServerMustDo, which
 * the context menu uses to decide which rows may be removed. A removal clears the personal must-do
 * flag in the database and then reloads the list. The database adapter is opened in onCreate and
 * closed in onDestroy.
 */
package com.ralvoza.visitorsapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.util.Lang;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shows server must-dos, then one divider row, then the user's personal must-dos. Only the rows
 * after the divider get the removal menu.
 */
public class MustDoListActivity extends RalvozaListActivity {

    private DatabaseAdapter database;
    /**
     * Position of the last server row, equal to the server row count minus one. It is -1 when
     * there are none, and the divider always sits at lastServerMustDo + 1.
     */
    private long lastServerMustDo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mustdo_list);
		EasyTracker.getInstance().activityStart(this);
		
        // clickListener
        ListView listView = getListView();
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The divider row is given _id Integer.MIN_VALUE in handleIntent, so a click that
				// reports that id is ignored.
				if (id <= Integer.MIN_VALUE) return;  // divider clicked
				
				// The row's _id is passed as the poi query parameter, with coupons set to true.
				startActivity(new Intent(null,	Uri.parse("poi_info://?poi=" + Long.toString(id) + "&coupons=true"),
														view.getContext(),	PoiInfoActivity.class));
			}
		});
        
        database = new DatabaseAdapter(getBaseContext());
        handleIntent();
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu is offered only past the server rows and the divider, so server-supplied
        // entries can't be removed.
        if (info.position > lastServerMustDo + 1) {
          menu.add(0, 0, 0, R.string.remove_mustdo);
          menu.add(0, 1, 0, R.string.cancel);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// Item id 0 is the remove entry. Cancel has id 1, so it falls through and returns false.
		if (item.getItemId() == 0) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			// get poi id
			MergeCursor cursor = (MergeCursor) getListView().getItemAtPosition(info.position);
			int poiId = cursor.getInt(cursor.getColumnIndex("_id"));

			database.updatePoiPersonalMustDo(poiId, false);
			// Reloading drops the removed entry and recomputes lastServerMustDo for the new row
			// positions.
			handleIntent();
			return true;
		}
		
		return false;
    }

	
	@Override
	protected void onNewIntent(Intent intent) {
	    setIntent(intent);
	    handleIntent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so database changes made while this screen was
		// paused show up.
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
        // The database adapter opened in onCreate supplies the list's cursors and is released
        // here.
        database.close();
    }

	private void handleIntent() {
		// Row order follows the array order: server must-dos first, then the one-row divider, then
		// personal must-dos.
		Cursor[] cursors = new Cursor[3];
		cursors[0] = database.poisUnexpiredInServerMustDoList();
		// The divider cursor has only the _id and divider columns. bindView tells divider rows
		// from POI rows by whether the "divider" column exists.
		cursors[1] = new MatrixCursor(new String[] {"_id", "divider"});
		((MatrixCursor)cursors[1]).addRow(new Object[] { Integer.MIN_VALUE, "divider" });
		cursors[2] = database.poisUnexpiredInPersonalMustDoList();
		MergeCursor cursor = new MergeCursor(cursors);
		lastServerMustDo = cursors[0].getCount() - 1;

		// The from and to arrays are empty because all binding is done in the overridden bindView.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getBaseContext(), R.layout.mustdo_cell, cursor, new String[]{}, new int[]{} ) {

			@Override
			public void bindView (View view, Context context, Cursor cursor) {
				TextView txtView = (TextView)view.findViewById(R.id.title);
				
				if (cursor.getColumnIndex("divider") < 0) {  // non divider
					// title
					txtView.setText(Lang.getLocalizedString("title", cursor));
					
					// strike through if visited
					if (cursor.getInt(cursor.getColumnIndex("visited")) == 1) {
						// The strike-through flag is set or cleared on every bind because list
						// rows are recycled. Without this, a reused view would keep the previous
						// row's strike-through.
						txtView.setPaintFlags(txtView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						txtView.setPaintFlags(txtView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}
					
					// A clickable row view handles its own clicks, so the list's item click
					// listener does not fire for rows whose show_info is 0.
					view.setClickable(cursor.getInt(cursor.getColumnIndex("show_info")) == 0);  // only clickable if no info
					view.setBackgroundResource(R.drawable.mustdo_cell_bg);
				} else {  // divider
					txtView.setText(R.string.must_do_personal);
					view.setClickable(false);
					// The divider gets its own label and background and is made unclickable,
					// unlike the POI rows.
					view.setBackgroundResource(R.drawable.bg_pattern);
				}
			}
		};

		// Each reload installs a fresh adapter over the new merged cursor, replacing the previous
		// one.
		setListAdapter(adapter);
	}
}
