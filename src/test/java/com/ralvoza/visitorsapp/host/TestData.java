/*
 * Builds a fresh DatabaseAdapter and fills it with six categories, six POIs, two coupons and one
 * advertisement; tests then add or change rows through the adapter it returns. The id constants
 * let tests name rows, and set builds the category sets that tie a POI to its categories.
 */
package com.ralvoza.visitorsapp.host;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.ralvoza.visitorsapp.models.DatabaseAdapter;

/**
 * The tests' own small data set, loaded through DatabaseAdapter as the sync does. Timestamps are
 * 1 (older than any bundled data) and "far" is a date that stays in the future.
 */
public class TestData {
	/**
	 * Carnival runs from FAR - 1000 to FAR, and both coupons end at FAR.
	 */
	public static final int FAR = 2000000000;
	public static final int HOTELS = 1, BEACH_BARS = 2, BUSES = 3, NATURE = 4, LOCAL_TIPS = 5, SHOPS = 6;
	public static final int AVILA = 1, KURA_HULANDA = 2, MAMBO = 3, CARNIVAL = 4, TIP = 5, BUS_STATION = 6;

	public static DatabaseAdapter load(Context context) {
		DatabaseAdapter db = new DatabaseAdapter(context);
		// The last argument is the group the category lists by: Hotels in 0, Beach bars in 7,
		// Shops in 5, as the tests open them.
		db.addCategory(HOTELS, 1, "Hotels", "Hotels", "Hoteles", "Hotels", "", 0);
		db.addCategory(BEACH_BARS, 1, "Strandbars", "Beach bars", "Bares", "Strandbars", "beaches.html", 7);
		db.addCategory(BUSES, 1, "Busse", "Buses", "Autobuses", "Bussen", "", 10);
		db.addCategory(NATURE, 1, "Natur", "Nature", "Naturaleza", "Natuur", "", 13);
		db.addCategory(LOCAL_TIPS, 1, "Tipps", "Local tips", "Consejos", "Tips", "", 12);
		db.addCategory(SHOPS, 1, "Laeden", "Shops", "Tiendas", "Winkels", "", 5);
		db.addPoi(AVILA, 1, "Avila Hotel", "The Avila Hotel", "Hotel Avila", "Avila Hotel", "Penstraat 130", 0, 0,
				"Hotel", "Beach hotel", "Hotel", "Hotel", 12.1036f, -68.9277f, "+5999 461 4377", "www.avilahotel.example", true, "", set(HOTELS));
		db.addPoi(KURA_HULANDA, 1, "Kura Hulanda", "Kura Hulanda", "Kura Hulanda", "Kura Hulanda", "Langestraat 8", 0, 0,
				"Museum", "Museum hotel", "Museo", "Museum", 12.1093f, -68.9386f, "", "", true, "", set(HOTELS));
		db.addPoi(MAMBO, 1, "Mambo Beach", "Mambo Beach", "Mambo Beach", "Mambo Beach", "Bapor Kibra", 0, 0,
				"Strand", "Beach club", "Playa", "Strand", 12.0784f, -68.8963f, "", "http://mambo.example", true, "1", set(BEACH_BARS, NATURE));
		db.addPoi(CARNIVAL, 1, "Karneval", "Carnival", "Carnaval", "Carnaval", "Otrobanda", FAR - 1000, FAR,
				"Fest", "Grand parade", "Fiesta", "Feest", 12.1090f, -68.9400f, "", "", true, "", set(BEACH_BARS));
		db.addPoi(TIP, 1, "Tipp", "Shete Boka", "Shete Boka", "Shete Boka", "Westpunt", 0, 0,
				"Tipp", "<p>Waves!</p><a href=\"poi://" + MAMBO + "\">Mambo</a>", "Tip", "Tip", 12.3667f, -69.1500f, "", "", true, "", set(LOCAL_TIPS));
		db.addPoi(BUS_STATION, 1, "Busbahnhof", "Bus station", "Estacion", "Busstation", "Punda", 0, 0,
				"Bus", "Buses leave here", "Bus", "Bus", 12.1050f, -68.9330f, "", "", false, "", set(BUSES));
		// Mambo Beach's coupon is what makes its info URI carry coupons=true.
		db.addCoupon(1, 1, MAMBO, 0, FAR);
		db.addCoupon(2, 1, AVILA, 0, FAR);
		db.addAdvertisement(1, 1, "http://ads.example/1");
		return db;
	}

	public static Set<Integer> set(Integer... ids) {
		// A HashSet, so a repeated id is stored once.
		Set<Integer> set = new HashSet<Integer>();
		Collections.addAll(set, ids);
		return set;
	}
}
