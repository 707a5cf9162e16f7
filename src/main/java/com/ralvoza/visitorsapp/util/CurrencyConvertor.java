/*
 * Converts amounts between currencies using rates stored in a local database and refreshes those
 * rates over HTTP. Each stored rate is read as units of that currency per one US dollar, so each
 * conversion passes through dollars. updateRates starts one background request per currency; the
 * replies arrive later in onDataReceived, which writes each valid rate back. close releases the
 * database this object owns.
 */
package com.ralvoza.visitorsapp.util;

import android.content.Context;
import android.database.Cursor;

import com.ralvoza.visitorsapp.models.DatabaseAdapter;

import java.net.MalformedURLException;
import java.net.URL;

public class CurrencyConvertor implements AsyncDataRequestDelegate
{
	private static final String kExchangeRateURL = "http://www.google.com/ig/calculator?hl=en&q=1USD=?";
	private DatabaseAdapter database;

	public CurrencyConvertor(Context context)
	{
		database = new DatabaseAdapter(context);
	}

	public void close()
	{
		database.close();
	}

	public double convertCurrency(String fromCurrency, double amount, String targetCurrency)
	{
		Cursor cursor = database.getCurrencyExchangeRate(fromCurrency);
		cursor.moveToFirst();
		// Example: 100 units at rate 0.8 is 125 dollars, and at a target rate of 0.7 that becomes
		// 87.5.
		double amountOfUSD = amount / cursor.getDouble(cursor.getColumnIndex("rate"));
		cursor.close();
		cursor = database.getCurrencyExchangeRate(targetCurrency);
		cursor.moveToFirst();
		double result = amountOfUSD * cursor.getDouble(cursor.getColumnIndex("rate"));
		cursor.close();
		return result;
	}

	public void updateRates()
	{
		Cursor cursor = database.getCurrencyExchangeRates();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        	String currency = cursor.getString(cursor.getColumnIndex("name"));

        	if (!"ANG".equals(currency)) {
				try {
					AsyncDataRequest request = new AsyncDataRequest(this);
					// The currency code rides along so the reply, which arrives later, can be
					// matched to its row.
					request.setUserData(currency);
					request.execute(new URL(kExchangeRateURL+currency));
				} catch (MalformedURLException e) {
					Util.log_w("Malformed exchange rate update URL: " + kExchangeRateURL+currency);
				}
        	}
        }
        cursor.close();
	}

	@Override
	public void onDataReceived(AsyncDataRequest dataRequest, byte[] data)
	{
		String currency = (String)dataRequest.getUserData();
		String value = new String(data);
		String[] parts = value.split("\"");
		if (parts.length < 4) {
			Util.log_w("Unexpected exchange rate response for " + currency);
			return;
		}
		// The fourth quote-delimited piece, up to its first space, is taken as the rate: for
		// a"b"c"4.5 units" the value is "4.5".
		value = parts[3].split(" ")[0];
		double rate;
		try {
			rate = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			Util.log_w("Unexpected exchange rate response for " + currency);
			return;
		}
		// Only finite positive rates are stored, which keeps the divisor in convertCurrency above
		// zero.
		if (Double.isNaN(rate) || Double.isInfinite(rate) || rate <= 0) {
			Util.log_w("Unexpected exchange rate response for " + currency);
			return;
		}
		database.updateCurrencyExchangeRate(currency, rate);
	}

	@Override
	public void onConnectionFailed(AsyncDataRequest dataRequest, String error)
	{
		Util.log_w("Failed to update exchange rate for " + dataRequest.getUserData());	
	}

	@Override
	public String getString(int id)
	{
		return null;
	}
}
