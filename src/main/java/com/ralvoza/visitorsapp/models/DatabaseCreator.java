/*
 * Creates the SQLite schema the first time the database is opened and seeds the currency table
 * with five default exchange rates. SQLiteOpenHelper calls onCreate only when no database file
 * exists yet, and calls onUpgrade only when SQLiteVersion is higher than the stored version.
 */
package com.ralvoza.visitorsapp.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvoza.visitorsapp.util.Util;

import java.util.HashMap;

public class DatabaseCreator extends SQLiteOpenHelper
{

	private static final String SQLiteName = "mc_kinney";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which only logs, so the existing tables
	 * are kept as they are.
	 */
	private static final int SQLiteVersion = 1;
	
	public DatabaseCreator(Context context)
	{
		super( context, SQLiteName, null, SQLiteVersion );
		Util.log_i("creating db creator");
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Util.log_i("db on create");
		/**
		 * Adding base tables to DB
		 * @desc All base tables and their fields are defined here
		 */
		try
		{
			db.execSQL("CREATE TABLE advertisement (_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER NOT NULL,url TEXT NOT NULL)");
			db.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER NOT NULL,title_de TEXT,title_en TEXT NOT NULL,title_es TEXT,title_nl TEXT,info_page TEXT,group_id INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE poi (_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER NOT NULL,title_de TEXT,title_en TEXT NOT NULL,title_es TEXT,title_nl TEXT,sort_title_de TEXT,sort_title_en TEXT NOT NULL,sort_title_es TEXT,sort_title_nl TEXT,address TEXT,date INTEGER,date_until INTEGER,info_de TEXT,info_en TEXT NOT NULL,info_es TEXT,info_nl TEXT,latitude REAL,longitude REAL,phone TEXT,website TEXT,show_info INTEGER NOT NULL,visited INTEGER,must_do_order INTEGER,personal_must_do INTEGER)");
			db.execSQL("CREATE TABLE coupon (_id INTEGER PRIMARY KEY AUTOINCREMENT,redeemed INTEGER NOT NULL,timestamp INTEGER NOT NULL,poi_id INTEGER NOT NULL,valid_from INTEGER,valid_until INTEGER)");
			db.execSQL("CREATE TABLE category_poi (_id INTEGER PRIMARY KEY AUTOINCREMENT,category_id INTEGER NOT NULL,poi_id INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE currency (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,rate REAL NOT NULL)");
			
			// Add default exchange rates
			HashMap<String, Double> exchangeRates = new HashMap<String, Double>();
			exchangeRates.put( "ANG", 1.78 );
			exchangeRates.put( "CAD", 1.04139981 );
			exchangeRates.put( "EUR", 0.749007565 );
			exchangeRates.put( "GBP", 0.639100147 );
			exchangeRates.put( "USD", 1.0 );
			// HashMap iteration order is unspecified, so which currency gets which _id is not
			// fixed; the adapter looks currencies up by name.
			for ( String currency : exchangeRates.keySet() ) {
				ContentValues values = new ContentValues();
				values.put( "name", currency );
				values.put( "rate", exchangeRates.get( currency ));
				db.insert( "currency", null, values );
			}
		}
		catch(Exception e)
		{
			Util.log_w("sql exception: " + e.getMessage());
		}
		Util.log_i("done creating database");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Util.log_i("db on update");
	}

}
