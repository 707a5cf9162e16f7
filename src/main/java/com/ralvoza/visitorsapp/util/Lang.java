package com.ralvoza.visitorsapp.util;

import android.database.Cursor;

import java.util.Locale;

public class Lang {
	
	/**
	 * Retrieves the localized version of a string from the database cursor given for the user's current locale.
	 * This function looks for the existance of the given column name with an underscore and then 'en', 'es', etc.
	 * for english, spanish, etc. If that column is missing, the plain column name is used instead. If the value
	 * found is empty or NULL, the English column is used where the cursor has one.
	 * For instance, a journal name will exist in the database as journal1_en.
	 * @param column name of the string column
	 * @param cursor database cursor
	 * @return Localized version of the given column name from the cursor, or null if the column is missing.
	 */
	public static String getLocalizedString(String column, Cursor cursor) {
		// Only en, es, de and nl have their own columns; any other language reads the English
		// ones.
		String lang = Locale.getDefault().getLanguage();
		if (!lang.equals("en") && !lang.equals("es") && !lang.equals("de") &&!lang.equals("nl"))
			lang = "en";
		
		int index = cursor.getColumnIndex(column+"_"+lang);
		if (index < 0) {
			Util.log_w("No localized version of column "+column+" found for locale "+lang);
			// The plain column is tried only when the suffixed column is absent, not when its
			// value is empty.
			index = cursor.getColumnIndex(column);
			if (index < 0) {
				Util.log_e("[Lang] Column "+column+" not found in given cursor!");
				return null;
			}
		}
		String return_val = cursor.getString(index);
		// An empty or NULL localized value falls back to the "_en" column, where the cursor has one,
		// so English text should be filled in for every row.
		if ((return_val == null || return_val.length() <= 0) && cursor.getColumnIndex(column+"_en") >= 0) {
			return_val = cursor.getString(cursor.getColumnIndex(column+"_en"));
		}
		
		return return_val;
	}
	
	/**
	 * Returns the localized version of a column name for the current locale. This function appends
	 * an underscore and then 'en', 'es', etc. for english, spanish, etc. to the given column name.
	 * For instance, a journal name will exist in the database as journal1_en.
	 * 
	 * @param column base column name
	 * @return The column name with the language suffix, falling back to English for unsupported languages.
	 */
	public static String getLocalizedColumn(String column) {
		String lang = Locale.getDefault().getLanguage();
		if (!lang.equals("en") && !lang.equals("es") && !lang.equals("de") &&!lang.equals("nl")) {
			lang = "en";
		}
		// For example, "journal1" gives "journal1_de" under a German locale and "journal1_en"
		// under a French one.
		return column+"_"+lang;
	}

}
