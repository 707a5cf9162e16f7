/*
 * Keeps five currency amounts in step with each other. At creation it asks the converter to update
 * its rates, then fills all five fields from one US dollar. When the keyboard's done action fires
 * in a field, that field's text and currency code go to updateValues, which parses the amount and
 * rewrites all five fields with converted values. Analytics tracking starts in onCreate and
 * onRestart and stops in onStop.
 */
package com.ralvoza.visitorsapp;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvoza.visitorsapp.util.CurrencyConvertor;
import com.google.analytics.tracking.android.EasyTracker;

public class CurrencyConvertorActivity extends RalvozaActivity {
	/**
	 * Set in onCreate before any listener is attached, so updateValues and all five listeners read
	 * an assigned converter.
	 */
	private CurrencyConvertor currencyConverter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.currencyconverter);
		setTitle(R.string.currency_converter);

    	EasyTracker.getInstance().activityStart(this); // Google Analytics

		currencyConverter = new CurrencyConvertor(this);
		// Called before the first conversion below, which reads rates from this same converter.
		currencyConverter.updateRates();

		// Seeds all five fields with the equivalents of one US dollar.
		updateValues("USD", "1");

		// Event listeners for the keyboard's done action
		((EditText) findViewById(R.id.labelGulden)).setOnEditorActionListener(
			new EditText.OnEditorActionListener() {
				// Only the done action is handled: the keyboard is hidden and the field's text is
				// converted as ANG. Other actions return false so the default editor handling
				// still runs.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden before the fields are rewritten.
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						updateValues("ANG", v.getText().toString());
						handled = true;
					}
					return handled;
				}
			});

		((EditText) findViewById(R.id.labelDollar)).setOnEditorActionListener(
			new EditText.OnEditorActionListener() {
				// Same handling as the ANG field, converting the text as USD.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						updateValues("USD", v.getText().toString());
						handled = true;
					}
					return handled;
				}
			});

		((EditText) findViewById(R.id.labelCanada)).setOnEditorActionListener(
			new EditText.OnEditorActionListener() {
				// Same handling as the ANG field, converting the text as CAD.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						updateValues("CAD", v.getText().toString());
						handled = true;
					}
					return handled;
				}
			});

		((EditText) findViewById(R.id.labelPonden)).setOnEditorActionListener(
			new EditText.OnEditorActionListener() {
				// Same handling as the ANG field, converting the text as GBP.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						updateValues("GBP", v.getText().toString());
						handled = true;
					}
					return handled;
				}
			});

		((EditText) findViewById(R.id.labelEuro)).setOnEditorActionListener(
			new EditText.OnEditorActionListener() {
				// Same handling as the ANG field, converting the text as EUR.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						updateValues("EUR", v.getText().toString());
						handled = true;
					}
					return handled;
				}
			});
	}


	/**
	 * Converts amount from the given currency into each of the five currencies and writes each
	 * result with two decimals. Example: "2,5" with EUR becomes 2.5, and each field gets
	 * convertCurrency("EUR", 2.5, code) formatted with %.2f.
	 */
	public void updateValues(String currency, String amount) {
		double value=1;
		if (amount != "") {
			try	{
				// String.format below uses the default locale, which may write a comma as the
				// decimal mark. Replacing it lets both typed text like "2,5" and a field's own
				// formatted output parse back as 2.5.
				value = Double.parseDouble(amount.replace(',','.'));
			} catch(NumberFormatException e){
				// Unparseable input: silently keep the value at 1
			}
		}

		((EditText) findViewById(R.id.labelGulden)).setText(String.format("%.2f", currencyConverter.convertCurrency(currency, value, "ANG")));
		((EditText) findViewById(R.id.labelDollar)).setText(String.format("%.2f", currencyConverter.convertCurrency(currency, value, "USD")));
		((EditText) findViewById(R.id.labelCanada)).setText(String.format("%.2f", currencyConverter.convertCurrency(currency, value, "CAD")));
		((EditText) findViewById(R.id.labelPonden)).setText(String.format("%.2f", currencyConverter.convertCurrency(currency, value, "GBP")));
		((EditText) findViewById(R.id.labelEuro)).setText(String.format("%.2f", currencyConverter.convertCurrency(currency, value, "EUR")));
	}

	/**
	 * Stops tracking on each stop, pairing with the start made in onCreate or onRestart.
	 */
	@Override
    public void onStop() {
       super.onStop();
       EasyTracker.getInstance().activityStop(this); // Google Analytics
    }

    @Override
    public void onRestart() {
       super.onRestart();
       // onCreate started tracking once; every later start is counted here.
       EasyTracker.getInstance().activityStart(this);
    }

}
