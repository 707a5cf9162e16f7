/*
 * Lists the categories of one group, taken from the group query parameter of the launching
 * intent's data uri. Some groups also get fixed shortcut rows, which are placed above the database
 * rows. The shortcut rows live in a MatrixCursor whose columns match what the binder reads, and a
 * MergeCursor puts them ahead of the database cursor so that one adapter serves both. The row id
 * decides what a tap does: a non-negative id opens the point-of-interest tabs for that category.
 * The ids -1 to -4 are shortcuts to another group, a bundled HTML page, the currency converter or
 * the tip calculator.
 */
package com.ralvoza.visitorsapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.util.Lang;
import com.ralvoza.visitorsapp.views.ListCellLayout;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.URLEncoder;

public class CategoryListActivity extends RalvozaListActivity {
	/**
	 * Stays open while the list shows, because the merged cursor reads from it; it is closed in
	 * onDestroy.
	 */
	private DatabaseAdapter database;
	/**
	 * The group number from the intent, or -1 when the parameter is missing or is not a number.
	 */
	private int group;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.category_list);
        EasyTracker.getInstance().activityStart(this);

        // Column set for the shortcut rows. The category column holds a group number in id -1 rows
        // and an HTML file name in id -2 rows; it is not read for ids -3 and -4.
        MatrixCursor mc = new MatrixCursor(new String[] {
    		"_id",
			"icon",
			"title",
			"timestamp",
    		"category"
		});
        
        try {
            // Fails with an exception when the intent has no data, no group parameter or a
            // non-numeric value. Because this happens before the switch, no title or shortcut row
            // is set in that case.
            group = Integer.parseInt(getIntent().getData().getQueryParameter("group"));
            
            switch (group) {
                case 0:
                    setTitle(R.string.to_sleep);                       
                    break;
                case 1:
                    setTitle(R.string.outdoor_activities);                       
                    break;
                case 2:
                    setTitle(R.string.indoor_activities);                       
                    break;
                case 3:
                    setTitle(R.string.activities_with_children);                       
                    break;
                case 4:
                    setTitle(R.string.currency);
					// Ids -3 and -4 select the two calculator screens in the click handler.
					mc.addRow(new Object[] {"-3", R.drawable.ic_currencyc, getString(R.string.currency_converter), "1322570784", 1});
					mc.addRow(new Object[] {"-4", R.drawable.ic_tip_calc, getString(R.string.tip_calculator), "1322570784", 2});
                    break;
                case 5:
                    setTitle(R.string.shops);
                    break;
                case 6:
                    setTitle(R.string.restaurants);                       
                    break;
                case 7:
                    setTitle(R.string.eat_drink_dance);
					// Both rows use id -1, so a tap reopens this activity for the group number in
					// the category column, here 8 and then 6.
					mc.addRow(new Object[] {"-1", R.drawable.ic_events, getString(R.string.events), "1322570784", 8});
					mc.addRow(new Object[] {"-1", R.drawable.ic_restaurants, getString(R.string.restaurants), "1322570784", 6});
                    // Entering this group also opens the advertisement screen on top of the list.
                    startActivity(new Intent(getBaseContext(), AdvertisementActivity.class));
                    break;
                case 8:
                    setTitle(R.string.events);                       
                    break;
                case 9:
                    setTitle(R.string.museums_historical);                       
                    break;
                case 10:
                    setTitle(R.string.transport);
					mc.addRow(new Object[] {"-2", R.drawable.ic_important_information, getString(R.string.information), "1322570784", "transport"});
                    break;
                case 11:
                    setTitle(R.string.information);                       
					mc.addRow(new Object[] {"-2", R.drawable.ic_general_info, getString(R.string.general_information), "1322570784", "info_general"});
					mc.addRow(new Object[] {"-2", R.drawable.ic_important_phone_numbers, getString(R.string.important_phone_numbers), "1322570784", "info_phonenumbers"});
					mc.addRow(new Object[] {"-2", R.drawable.ic_health, getString(R.string.health), "1322570784", "info_health"});
					mc.addRow(new Object[] {"-2", R.drawable.ic_music, getString(R.string.music), "1322570784", "info_music"});
                    break;
                case 12:
                    setTitle(R.string.tips_by_locals);                       
                    break;
                case 13:
                    setTitle(R.string.todo_tosee);
					mc.addRow(new Object[] {"-1", R.drawable.ic_diving, getString(R.string.diving), "1322570784", 14});
					mc.addRow(new Object[] {"-1", R.drawable.ic_activities, getString(R.string.outdoor_activities), "1322570784", 1});
					mc.addRow(new Object[] {"-1", R.drawable.ic_indoor_activities, getString(R.string.indoor_activities), "1322570784", 2});
					mc.addRow(new Object[] {"-1", R.drawable.ic_musea2, getString(R.string.museums_historical), "1322570784", 9});
					mc.addRow(new Object[] {"-1", R.drawable.ic_children, getString(R.string.activities_with_children), "1322570784", 3});
                    break;
                case 14:
                    setTitle(R.string.diving);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // -1 is then passed to categoriesInGroup like any other group number.
            group = -1;
        }
                
        database = new DatabaseAdapter(getBaseContext());
        Cursor cursor = database.categoriesInGroup(this.group);
        
        // One cursor for the adapter, with the shortcut rows first and the database rows after
        // them.
        Cursor mergedCursor = new MergeCursor(new Cursor[] {mc, cursor});
        
        // The from and to arrays are empty, so nothing is bound automatically and bindView below
        // fills each cell.
        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(
        		getBaseContext(),
				R.layout.category_cell, 
				mergedCursor, 
				new String[] {},
				new int[] {}
		) {
        	@Override
        	public void bindView(View v, Context context, Cursor c) {
				int id = c.getInt(c.getColumnIndex("_id"));
				ListCellLayout lcl = (ListCellLayout) v;
				TextView tv = (TextView) v.findViewById(R.id.title);
				// A non-negative id marks a database row, which gets its icon through the image
				// cache and a localized title. A negative id marks a shortcut row, which gets a
				// drawable resource and its plain title.
				if (id > -1) {
	        		int timestamp = c.getInt(c.getColumnIndex("timestamp"));
				 	lcl.getImage(ImageRequest.CATEGORY_IMAGE_TYPE, id, timestamp, R.id.icon);
					tv.setText(Lang.getLocalizedString("title", c));
				} else {
					((ImageView)lcl.findViewById(R.id.icon)).setImageResource(c.getInt(c.getColumnIndex("icon")));
					tv.setText(c.getString(c.getColumnIndex("title")));
				}
			}
        };
		
        setListAdapter(dataAdapter);
        
        final ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the cursor's _id value, so the same sign rule as in bindView decides
                // the action.
                if (id > -1) {
				    Cursor c = (Cursor)getListAdapter().getItem(position);
					// Adds the category's info_page value to the uri, and then, when encoding
					// works, the title from the cell; for example, the title "Beach bars" is added
					// as &title=Beach+bars.
					String uriString = "pois://?category=" + id + "&info_page=" + c.getString(c.getColumnIndex("info_page"));
					try {
					    TextView tv = (TextView) view.findViewById(R.id.title);	 
					    // If the cast or the encoding throws, the empty catch leaves out the title
					    // parameter and the screen still opens.
					    uriString += "&title=" + URLEncoder.encode((String) tv.getText(), "UTF-8");
					} catch (Exception e) {}
                    startActivity(new Intent(null, Uri.parse(uriString), getBaseContext(), PoiTabActivity.class));
                } else if (id == -1) {
				    Cursor c = (Cursor)getListAdapter().getItem(position);
					// Id -1 shortcuts reopen this activity, reading the category column as an int
					// group number.
					Intent intent = new Intent(null, Uri.parse("category://?group=" + c.getInt(c.getColumnIndex("category"))), view.getContext(), CategoryListActivity.class);
                    startActivity(intent);
				} else if (id == -2) {
				    Cursor c = (Cursor)getListAdapter().getItem(position);
					// Id -2 shortcuts pass their category text as the file name to the HTML
					// viewer.
					Intent intent = new Intent(null, Uri.parse("webview://?filename=" + c.getString(c.getColumnIndex("category"))), view.getContext(), HtmlViewActivity.class);
                    startActivity(intent);
                } else if (id == -3) {
					Intent intent = new Intent(getBaseContext(), CurrencyConvertorActivity.class);
					startActivity(intent);
                } else if (id == -4) {
					Intent intent = new Intent(getBaseContext(), TipCalculatorActivity.class);
					startActivity(intent);
				}
			}
		});
    }
    
	@Override
    public void onStop() {
        super.onStop();
        // Stops tracking each time the screen leaves view; onRestart below starts it again.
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
		// Closed only here, because the merged cursor behind the list reads from this adapter for
		// as long as the activity lives.
		database.close();
	}
}
