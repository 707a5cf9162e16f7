/*
 * Wraps one SQLite database that is opened lazily, and turns calls into inserts, updates, deletes
 * and read queries over the category, poi, coupon, advertisement, currency and category_poi link
 * tables. Write methods take a caller-supplied id as _id. They report success either as a row id
 * or as whether exactly one row changed. Poi writes also rewrite the poi's category links and the
 * derived sort titles. Read methods return open Cursors that the caller must close. Most queries
 * drop rows whose end time has passed, comparing against the current Unix time in seconds from
 * now().
 */
package com.ralvoza.visitorsapp.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvoza.visitorsapp.util.Lang;

import java.util.HashSet;
import java.util.Set;

public class DatabaseAdapter
{
	/**
	 * Owns the helper that creates the schema and hands out the connection.
	 */
	private DatabaseCreator databaseCreator;
	/**
	 * Cached connection; null until database() first opens it, and null again after close().
	 */
	private SQLiteDatabase database;
	
	/**
	 * Chooses the ORDER BY that the poi list queries append; NO_SORTING appends none, which leaves
	 * row order to SQLite.
	 */
	public static enum SortingType{
		SORT_ON_EVENT_DATE,
		SORT_ON_TITLE,
		NO_SORTING
	};
	
	/**
	 * Creates only the helper; no database is opened until database() is first called.
	 */
	public DatabaseAdapter(Context context)
	{
		databaseCreator = new DatabaseCreator(context);
		database = null;
	}
	
	/**
	 * Closes the helper's connection and drops the cache, so the next database() call reopens it.
	 */
	public void close()
	{
		databaseCreator.close();
		database = null; 
	}

	
	/**
	 * Opens the writable database on first use and returns the same object until close(); every
	 * other method goes through here.
	 */
	public SQLiteDatabase database()
	{
		if ( database == null )
			database = databaseCreator.getWritableDatabase();
		return database;
	}
	
	/**
	 * Inserts with an explicit _id. Returns the new row id, or -1 when the insert fails, for
	 * example when that _id already exists.
	 */
	public long addCategory( int databaseID,
            int timestamp,
            String title_de,
            String title_en,
            String title_es,
            String title_nl,
            String info_page,
            int group)
	{
		ContentValues values = categoryValues(timestamp, title_de, title_en, title_es, title_nl, info_page, group);
		values.put("_id", databaseID);
		return database().insert("category", null, values);
	}
	
	/**
	 * Rewrites every column except _id. Returns true only if exactly one row matched the id, so an
	 * unknown id gives false.
	 */
	public boolean updateCategory( int databaseID,
            int timestamp,
            String title_de,
            String title_en,
            String title_es,
            String title_nl,
            String info_page,
            int group)
	{
		ContentValues values = categoryValues(timestamp, title_de, title_en, title_es, title_nl, info_page, group);
		return database().update("category", values, "_id = ?", new String[] { Integer.toString(databaseID) }) == 1;
	}
	
	public boolean removeCategory( int databaseID )
	{
		return database().delete("category", "_id = ?", new String[] { Integer.toString(databaseID) } ) == 1;
	}
	
	public long addPoi(int databaseID,
	            int timestamp,
	            String title_de,
	            String title_en,
	            String title_es,
	            String title_nl,
	            String address,
	            int date,
	            int date_until,
	            String info_de,
	            String info_en,
	            String info_es,
	            String info_nl,
	            float latitude,
	            float longitude,
	            String phone,
	            String website,
	            boolean show_info,
	            String must_do_order,
	            Set<Integer> categories)
	{
		// categories must not be null. An empty set writes no links, and the poi then appears in
		// no group or category query. A failed insert (e.g. an existing id) writes no links.
		ContentValues values = poiValues(timestamp, title_de, title_en, title_es, title_nl, address, date, date_until, info_de, info_en, info_es, info_nl, latitude, longitude, phone, website, show_info, must_do_order);
		values.put("_id", databaseID);
		long rowId = database().insert("poi", null, values);
		// Links are written only after the poi row exists, and they use the id the caller passed
		// rather than rowId.
		if (rowId != -1)
			addPoiCategoryLinks(databaseID, categories);
		return rowId;
	}
	
	/**
	 * Replaces the poi's category links before updating its row, so the links change even when no
	 * poi row matches and false is returned. categories must not be null.
	 */
	public boolean updatePoi(int databaseID,
            int timestamp,
            String title_de,
            String title_en,
            String title_es,
            String title_nl,
            String address,
            int date,
            int date_until,
            String info_de,
            String info_en,
            String info_es,
            String info_nl,
            float latitude,
            float longitude,
            String phone,
            String website,
            boolean show_info,
            String must_do_order,
            Set<Integer> categories)
	{
		// Drops all current links for this poi, so the new set replaces the old one rather than
		// adding to it.
		database().delete("category_poi", "poi_id = ?", new String[] { Integer.toString(databaseID) });
		addPoiCategoryLinks(databaseID, categories);

		ContentValues values = poiValues(timestamp, title_de, title_en, title_es, title_nl, address, date, date_until, info_de, info_en, info_es, info_nl, latitude, longitude, phone, website, show_info, must_do_order);
		return database().update("poi", values, "_id = ?", new String[] { Integer.toString(databaseID) } ) == 1;
	}
	
	public boolean removePoi(int databaseID)
	{
		return database().delete("poi","_id = ?", new String[] { Integer.toString(databaseID) } ) == 1;
	}
	
	/**
	 * New coupons always start unredeemed; redeemed is NOT NULL in the schema, so it has to be
	 * given here.
	 */
	public long addCoupon( int databaseID, int timestamp, int poi_id, int valid_from, int valid_until ) {
		ContentValues values = couponValues(timestamp, poi_id, valid_from, valid_until);
		values.put("_id", databaseID);
		values.put("redeemed", 0);
		return database().insert("coupon", null, values);
	}
	
	/**
	 * Leaves redeemed untouched, so a coupon that was already redeemed stays redeemed after an
	 * update.
	 */
	public boolean updateCoupon( int databaseID, int timestamp, int poi_id, int valid_from, int valid_until ) {
		ContentValues values = couponValues(timestamp, poi_id, valid_from, valid_until);
		return database().update("coupon", values, "_id = ?", new String[] { Integer.toString(databaseID) } ) == 1;
	}

	public boolean removeCoupon(int databaseID)
	{
		return database().delete("coupon","_id = ?", new String[] { Integer.toString(databaseID) } ) == 1;
	}

	/**
	 * Marks the coupon as used; couponsValidAndUnredeemed then stops returning it.
	 */
	public boolean redeemCoupon(int databaseID) {
		ContentValues values = new ContentValues();
		values.put("redeemed", 1);
		return database().update("coupon", values, "_id = ?", new String[] { Integer.toString(databaseID) } ) == 1;
	}

	/**
	 * Returns at most one row, chosen at random, and an empty cursor when the table has no rows.
	 */
	public Cursor getRandomAdvertisement()
	{
		return database().rawQuery("SELECT advertisement._id, advertisement.timestamp, advertisement.url FROM advertisement ORDER BY RANDOM() LIMIT 1", new String[] {} );
	}

	public long addAdvertisement( int databaseID, int timestamp, String url ) {
		ContentValues values = advertisementValues(timestamp, url);
		values.put("_id", databaseID);
		return database().insert("advertisement", null, values);
	}
	
	public boolean updateAdvertisement( int databaseID, int timestamp, String url ) {
		ContentValues values = advertisementValues(timestamp, url);
		return database().update("advertisement", values, "_id = ?", new String[] { Integer.toString(databaseID) } ) == 1;
	}

	public boolean removeAdvertisement(int databaseID)
	{
		return database().delete("advertisement","_id = ?", new String[] { Integer.toString(databaseID) } ) == 1;
	}
	
	/******************************** Private Methods ********************************/
	
	private void addPoiCategoryLinks( int databaseID, Set<Integer> categories)
	{
        // Writes one link row per category id; an empty set writes nothing.
        for (int category : categories) {
            ContentValues v = new ContentValues();
            v.put("category_id", category);
            v.put("poi_id", databaseID);
            database().insert("category_poi", null, v);
        }
	}
	
	/**
	 * Builds the column set shared by category insert and update; group is stored in the group_id
	 * column.
	 */
	private ContentValues categoryValues( int timestamp,
            String title_de,
            String title_en,
            String title_es,
            String title_nl,
            String info_page,
            int group) {
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("title_de", title_de);
		values.put("title_en", title_en);
		values.put("title_es", title_es);
		values.put("title_nl", title_nl);
		values.put("info_page", info_page);
		values.put("group_id", group);
		return values;
	}
	
	/**
	 * Builds the column set shared by poi insert and update, including four sort_title columns
	 * derived from the titles, so all four titles must be non-null.
	 */
	private ContentValues poiValues(int timestamp,
            String title_de,
            String title_en,
            String title_es,
            String title_nl,
            String address,
            int date,
            int date_until,
            String info_de,
            String info_en,
            String info_es,
            String info_nl,
            float latitude,
            float longitude,
            String phone,
            String website,
            boolean show_info,
            String must_do_order) {
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("title_de", title_de);
		values.put("title_en", title_en);
		values.put("title_es", title_es);
		values.put("title_nl", title_nl);
		// Example: title_de "  The Old Fort " is stored as sort_title_de "old fort"; the
		// title-sorted queries order on these columns.
		values.put("sort_title_de", nameWithoutParticles(title_de));
		values.put("sort_title_es", nameWithoutParticles(title_es));
		values.put("sort_title_en", nameWithoutParticles(title_en));
		values.put("sort_title_nl", nameWithoutParticles(title_nl));
		values.put("address", address);
		values.put("date", date);
		values.put("date_until", date_until);
		values.put("info_de", info_de);
		values.put("info_en", info_en);
		values.put("info_es", info_es);
		values.put("info_nl", info_nl);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("phone", phone);
		values.put("website", website);
		values.put("show_info", show_info);
		values.put("must_do_order", must_do_order);
		return values;
	}
	
	/**
	 * Lowercases, trims, then strips one leading "the", "a" or "an" only when whitespace follows
	 * it. "An Inn" gives "inn", while "Theatre" gives "theatre" and "a" alone stays "a".
	 * Lowercasing first lets the lowercase pattern match capitalised articles, and trimming first
	 * lets the ^ anchor reach the article. A null name throws NullPointerException.
	 */
	private String nameWithoutParticles( String name )
	{
		name = name.toLowerCase();
		name = name.trim();
		return name.replaceFirst("^(the|a|an)\\s+", "");
	}
	
	/**
	 * Coupon columns shared by add and update; redeemed is set only by addCoupon and redeemCoupon.
	 */
	private ContentValues couponValues( int timestamp, int poi_id, int valid_from, int valid_until) {
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("poi_id", poi_id);
		values.put("valid_from", valid_from);
		values.put("valid_until", valid_until);
		return values;
	}

	private ContentValues advertisementValues( int timestamp, String url ) {
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("url", url);
		return values;
	}
	
	/**
	 * Sets or clears the poi's personal must-do flag, stored as 1 or 0;
	 * poisUnexpiredInPersonalMustDoList selects the rows where it is 1.
	 */
	public boolean updatePoiPersonalMustDo( int poi_id, boolean value ) {
		
		ContentValues values = new ContentValues();
		values.put("personal_must_do", value);
		return database().update("poi", values, "_id = ?", new String[] { Integer.toString(poi_id) } ) == 1;
	}
	
	/**
	 * Matches on the currency name, not on _id. Returns true only when exactly one row has that
	 * name, so an unseeded name changes nothing and returns false.
	 */
	public boolean updateCurrencyExchangeRate( String currency, double rate ) {
		ContentValues values = new ContentValues();
		values.put("rate", rate);
		return database().update("currency", values, "name = ?", new String[] { currency }) == 1;
	}
	
	/**
	 * The cursor has no rows when the name is unknown.
	 */
	public Cursor getCurrencyExchangeRate( String currency ) {
		return database().rawQuery("SELECT currency._id, currency.name, currency.rate FROM currency WHERE currency.name = ?", new String[] { currency });
	}
	
	public Cursor getCurrencyExchangeRates() {
		return database().rawQuery("SELECT currency._id, currency.name, currency.rate FROM currency", new String[] {});
	}

	/**
	 * Stores the visited flag as 1 or 0; both must-do list queries return it.
	 */
	public boolean updatePoiVisited( int poi_id, boolean value ) {
		ContentValues values = new ContentValues();
		values.put("visited", value);
		return database().update("poi", values, "_id = ?", new String[] { Integer.toString(poi_id) } ) == 1;
	}
	
	/**
	 * Each of these returns every _id in its table as a set, so row order is not kept.
	 */
	public Set<Integer> getCategoryIds() {
		return getIdsFromTable("category");
	}

	public Set<Integer> getPoiIds() {
		return getIdsFromTable("poi");
	}

	public Set<Integer> getCouponIds() {
		return getIdsFromTable("coupon");
	}

	public Set<Integer> getAdvertisementIds() {
		return getIdsFromTable("advertisement");
	}
	
	/******************************** Queries ********************************/
	
	public Cursor poiCountForGroup(int group) {
		// Returns one row: a fixed _id of -1 and the number of distinct unexpired pois linked to
		// any category of the group. DISTINCT matters because a poi in two categories of the same
		// group yields two join rows but is counted once. A date_until of 0 means the poi never
		// expires. With now() at 1000, date_until 999 is dropped and 1001 is kept.
		return database().rawQuery("SELECT -1 AS _id, COUNT(DISTINCT poi._id) AS poi_count FROM category_poi "
				+ "LEFT JOIN category ON category._id = category_poi.category_id "
				+ "LEFT JOIN poi ON poi._id = category_poi.poi_id "
				+ "WHERE category.group_id = ? AND (poi.date_until = 0 OR poi.date_until > ?)", new String[] {
						Integer.toString(group),
						now()
		});
	}
	
	public Cursor categoriesInGroup(int group) {
		// One row per category in the group, with its count of unexpired pois, ordered by the
		// localized title column named by Lang; that name is spliced into the SQL, not bound.
		// Because the WHERE clause tests poi columns, a category whose links all lead to expired
		// or absent pois gets NULL there and drops out entirely, rather than showing a count of 0.
		return database().rawQuery(
				"SELECT category._id AS _id, category.timestamp AS timestamp, category.title_de AS title_de, "
				+ "category.title_es AS title_es, category.title_en AS title_en, category.title_nl AS title_nl, "
				+ "category.info_page AS info_page, COUNT(poi._id) AS poi_count FROM category LEFT JOIN category_poi "
				+ "ON category_poi.category_id = category._id LEFT JOIN poi ON poi._id = category_poi.poi_id "
				+ "WHERE category.group_id = ? AND (poi.date_until = 0 OR poi.date_until > ?)"
				+ "GROUP BY category._id ORDER BY category." + Lang.getLocalizedColumn("title") + " ASC", new String[] {
						Integer.toString(group),
						now()
				});
	}
	
	public Cursor categoriesWithCoupons() {
		// Lists categories that have at least one unexpired poi with a coupon whose valid_until is
		// still ahead. The validity test sits in the ON clause, so expired coupons join as NULL
		// and are not counted, and HAVING removes categories whose count is 0. Here poi_count
		// counts coupon rows, so a poi with two valid coupons adds 2. The first placeholder
		// belongs to the ON clause and the second to WHERE.
		return database().rawQuery(
				"SELECT category._id AS _id, category.timestamp AS timestamp, category.title_de AS title_de, "
				+ "category.title_es AS title_es, category.title_en AS title_en, category.title_nl AS title_nl, "
				+ "category.info_page, COUNT(coupon.poi_id) AS poi_count FROM category LEFT JOIN category_poi "
				+ "ON category_poi.category_id = category._id LEFT JOIN poi ON poi._id = category_poi.poi_id "
				+ "LEFT JOIN coupon ON coupon.poi_id = poi._id AND coupon.valid_until > ? "
				+ "WHERE (poi.date_until = 0 OR poi.date_until > ?) "
				+ "GROUP BY category._id HAVING COUNT(coupon.poi_id) > 0 ORDER BY category." + Lang.getLocalizedColumn("title") + " ASC", new String[] {
						now(),
						now()
				});
	}
	
	/**
	 * DISTINCT collapses the repeated rows a poi gets when it is linked to several categories of
	 * the same group. Both sort orders put rows with show_info 1 ahead of rows with 0.
	 */
	public Cursor poisInGroup(int group, SortingType sorting) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT poi._id AS _id, poi.timestamp AS timestamp, poi.latitude AS latitude, poi.longitude AS longitude, ");
		sql.append("poi.title_de AS title_de, poi.title_es AS title_es, poi.title_en AS title_en, poi.title_nl AS title_nl, ");
		sql.append("poi.address AS address, poi.info_de AS info_de, poi.info_es AS info_es, poi.info_en AS info_en, poi.info_nl AS info_nl, ");
		sql.append("poi.date AS date, poi.date_until AS date_until, poi.show_info AS show_info ");
		sql.append("FROM poi LEFT JOIN category_poi ON category_poi.poi_id = poi._id LEFT JOIN category ON category._id = category_poi.category_id ");
		sql.append("WHERE category.group_id = ? AND (poi.date_until = 0 OR poi.date_until > ?) ");
		
		if ( sorting == SortingType.SORT_ON_EVENT_DATE ) {
			sql.append("ORDER BY poi.show_info DESC, poi.date ASC");
		} else if ( sorting == SortingType.SORT_ON_TITLE ) {
			sql.append("ORDER BY poi.show_info DESC, poi." + Lang.getLocalizedColumn("sort_title") + " ASC");
		}
		
		return database().rawQuery(sql.toString(), new String[] {
				Integer.toString(group), 
				now()
		});
	}
	
	/**
	 * Filters on the link table alone, without joining category, so group membership plays no
	 * part.
	 */
	public Cursor poisInCategory(int category, SortingType sorting) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT poi._id, poi.timestamp, poi.latitude, poi.longitude, ");
		sql.append("poi.title_de, poi.title_es, poi.title_en, poi.title_nl, ");
		sql.append("poi.address, poi.info_de, poi.info_es, poi.info_en, poi.info_nl, ");
		sql.append("poi.date, poi.date_until, poi.show_info ");
		sql.append("FROM poi LEFT JOIN category_poi ON category_poi.poi_id = poi._id ");
		sql.append("WHERE category_poi.category_id = ? AND (poi.date_until = 0 OR poi.date_until > ?) ");
		
		if ( sorting == SortingType.SORT_ON_EVENT_DATE ) {
			sql.append("ORDER BY poi.show_info DESC, poi.date ASC");
		} else if ( sorting == SortingType.SORT_ON_TITLE ) {
			sql.append("ORDER BY poi.show_info DESC, poi." + Lang.getLocalizedColumn("sort_title") + " ASC");
		}
		return database().rawQuery(sql.toString(), new String[] { 
				Integer.toString(category),
				now()
		});
	}
	
	/**
	 * Joins only coupons still valid now and groups by coupon.poi_id. Each poi with one or more
	 * valid coupons yields one row, while pois without any fall into a NULL group that HAVING
	 * discards. Placeholders are bound in SQL order: coupon validity time, category id, poi expiry
	 * time.
	 */
	public Cursor poisWithCouponsInCategory( int category, SortingType sorting ) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT poi._id AS _id, poi.timestamp AS timestamp, poi.latitude AS latitude, poi.longitude AS longitude, ");
		sql.append("poi.title_de AS title_de, poi.title_es AS title_es, poi.title_en AS title_en, poi.title_nl AS title_nl, ");
		sql.append("poi.address AS address, poi.info_de AS info_de, poi.info_es AS info_es, poi.info_en AS info_en, poi.info_nl AS info_nl, ");
		sql.append("poi.date AS date, poi.date_until AS date_until, poi.show_info AS show_info ");
		sql.append("FROM poi LEFT JOIN category_poi ON category_poi.poi_id = poi._id LEFT JOIN coupon ON coupon.poi_id = poi._id AND coupon.valid_until > ? ");
		sql.append("WHERE category_poi.category_id = ? AND (poi.date_until = 0 OR poi.date_until > ?) ");
		sql.append("GROUP BY coupon.poi_id HAVING COUNT(coupon.poi_id) > 0 ");
		
		if ( sorting == SortingType.SORT_ON_EVENT_DATE ) {
			sql.append("ORDER BY poi.show_info DESC, poi.date ASC");
		} else if ( sorting == SortingType.SORT_ON_TITLE ) {
			sql.append("ORDER BY poi.show_info DESC, poi." + Lang.getLocalizedColumn("sort_title") + " ASC");
		}
		return database().rawQuery(sql.toString(), new String[] { 
				now(),
				Integer.toString(category),
				now()
		});
	}
	
	/**
	 * Every unexpired poi, in no set order.
	 */
	public Cursor allPois() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT poi._id, poi.timestamp, poi.latitude, poi.longitude, ");
		sql.append("poi.title_de, poi.title_es, poi.title_en, poi.title_nl, ");
		sql.append("poi.address, poi.info_de, poi.info_es, poi.info_en, poi.info_nl, ");
		sql.append("poi.date, poi.date_until, poi.show_info ");
		sql.append("FROM poi WHERE (poi.date_until = 0 OR poi.date_until > ?)");
		return database().rawQuery( sql.toString(), new String[] { now() } );
	}
	
	/**
	 * Substring match on the localized title. The query is bound rather than spliced, but any % or
	 * _ it contains still acts as a LIKE wildcard, and SQLite's LIKE ignores case for ASCII
	 * letters. Expired pois are not filtered out here.
	 */
	public Cursor poisForSearchQuery(String query) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT poi._id AS _id, poi.timestamp AS timestamp, poi.latitude AS latitude, poi.longitude AS longitude, ");
		sql.append("poi.title_de AS title_de, poi.title_es AS title_es, poi.title_en AS title_en, poi.title_nl AS title_nl, ");
		sql.append("poi.address AS address, poi.info_de AS info_de, poi.info_es AS info_es, poi.info_en AS info_en, poi.info_nl AS info_nl, ");
		sql.append("poi.date AS date, poi.date_until AS date_until, poi.show_info AS show_info ");
		sql.append("FROM poi WHERE poi." + Lang.getLocalizedColumn("title") + " LIKE ?");
		return database().rawQuery( sql.toString(), new String[] { "%" + query + "%" });
	}
	
	/**
	 * Keeps pois whose must_do_order is neither empty nor NULL, since NULL != '' is not true, and
	 * orders them by that value ascending.
	 */
	public Cursor poisUnexpiredInServerMustDoList() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT poi._id AS _id, poi.timestamp AS timestamp, poi.latitude AS latitude, poi.longitude AS longitude, ");
		sql.append("poi.title_de AS title_de, poi.title_es AS title_es, poi.title_en AS title_en, poi.title_nl AS title_nl, ");
		sql.append("poi.address AS address, poi.info_de AS info_de, poi.info_es AS info_es, poi.info_en AS info_en, poi.info_nl AS info_nl, ");
		sql.append("poi.date AS date, poi.date_until AS date_until, poi.show_info AS show_info, poi.visited AS visited ");
		sql.append("FROM poi ");
		sql.append("WHERE (poi.must_do_order != '') AND (poi.date_until = 0 OR poi.date_until > ?) ");
		sql.append("ORDER BY poi.must_do_order ASC");
		return database().rawQuery( sql.toString(), new String[] { now() } );
	}
	
	/**
	 * Pois flagged through updatePoiPersonalMustDo, sorted by localized title.
	 */
	public Cursor poisUnexpiredInPersonalMustDoList() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT poi._id AS _id, poi.timestamp AS timestamp, poi.latitude AS latitude, poi.longitude AS longitude, ");
		sql.append("poi.title_de AS title_de, poi.title_es AS title_es, poi.title_en AS title_en, poi.title_nl AS title_nl, ");
		sql.append("poi.address AS address, poi.info_de AS info_de, poi.info_es AS info_es, poi.info_en AS info_en, poi.info_nl AS info_nl, ");
		sql.append("poi.date AS date, poi.date_until AS date_until, poi.show_info AS show_info, poi.visited AS visited ");
		sql.append("FROM poi ");
		sql.append("WHERE (poi.personal_must_do == 1) AND (poi.date_until = 0 OR poi.date_until > ?) ");
		sql.append("ORDER BY poi." + Lang.getLocalizedColumn("title") + " ASC");
		return database().rawQuery( sql.toString(), new String[] { now() } );
	}
	
	/**
	 * Returns the detail row for one poi, including contact fields and list flags but not date or
	 * date_until. There is no expiry filter, so expired pois are still found.
	 */
	public Cursor poiWithId(int id) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT poi._id, poi.timestamp, poi.title_de, poi.title_es, poi.title_en, poi.title_nl, ");
		sql.append("poi.address, poi.info_de, poi.info_es, poi.info_en, poi.info_nl, ");
		sql.append("poi.website, poi.phone, poi.latitude, poi.longitude, poi.show_info, ");
		sql.append("poi.visited, poi.must_do_order, poi.personal_must_do ");
		sql.append("FROM poi ");
		sql.append("WHERE poi._id = ?");
		return database().rawQuery( sql.toString(), new String[] { Integer.toString(id) } );
	}
	
	/**
	 * The cursor is empty for an unknown id.
	 */
	public Cursor couponWithId( int databaseID ) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT coupon._id, coupon.redeemed, coupon.timestamp, coupon.valid_from, coupon.valid_until, coupon.poi_id ");
		sql.append("FROM coupon ");
		sql.append("WHERE coupon._id = ?");
		return database().rawQuery( sql.toString(), new String[] { Integer.toString(databaseID) } );
	}
	
	/**
	 * Coupons whose valid_until is still ahead and that are not redeemed, soonest expiry first.
	 * valid_from is not tested, so coupons that have not started yet are included.
	 */
	public Cursor couponsValidAndUnredeemed() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT coupon._id, coupon.redeemed, coupon.timestamp, coupon.valid_from, coupon.valid_until ");
		sql.append("FROM coupon ");
		sql.append("WHERE coupon.valid_until > ? AND redeemed <> 1 ");
		sql.append("ORDER BY valid_until ASC");
		return database().rawQuery( sql.toString(), new String[] { now() } );
	}
	
	/**
	 * Unlike couponsValidAndUnredeemed, this includes redeemed coupons; only expiry is filtered.
	 */
	public Cursor couponsForPoi(int poi_id) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT coupon._id, coupon.redeemed, coupon.timestamp, coupon.valid_from, coupon.valid_until ");
		sql.append("FROM coupon ");
		sql.append("WHERE coupon.poi_id = ? AND coupon.valid_until > ? ");
		sql.append("ORDER BY valid_until ASC");
		return database().rawQuery( sql.toString(), new String[] { Integer.toString(poi_id), now() } );
	}
	
	/******************************** Private Methods ********************************/
	private Set<Integer> getIdsFromTable(String table) {
		// Reads only the _id column with no filter, walking by position up to getCount(). An empty
		// table gives an empty set.
		Cursor cursor = database().query(table, new String[] { "_id" }, null, null, null, null, null);
		Set<Integer> ids = new HashSet<Integer>();
		for ( int i = 0; i < cursor.getCount(); ++i ) {
			cursor.moveToPosition(i);
 			ids.add(cursor.getInt(0));
		}
		cursor.close();
		return ids;
	}
	
	/**
	 * Current Unix time in whole seconds, as a string for binding. date_until and valid_until are
	 * compared against it, so they must be stored in the same unit.
	 */
	private String now() {
		return Long.toString(System.currentTimeMillis() / 1000L);
	}

}
