/*
 * Computes a tip and a total from a typed bill amount and a percentage chosen on a seek bar. Both
 * the text field's change listener and the seek bar's change listener call updateAmounts, which
 * re-reads the two views and rewrites the percentage, tip and total labels each time.
 */
package com.ralvoza.visitorsapp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class TipCalculatorActivity extends RalvozaActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tipcalculator);
		setTitle(R.string.tip_calculator);
		
		// Set up Google Analytics
		EasyTracker.getInstance().activityStart(this);
		
		// Fills the labels once before any input arrives, so they start at 0%, 0.00 and 0.00.
		updateAmounts();
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		// A range of 0 to 100 lets the seek bar progress be used directly as the tip percentage.
		seekBar.setMax(100);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateAmounts();
			}
		});

		EditText amountValue = (EditText) findViewById(R.id.amountInput);
		amountValue.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateAmounts();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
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

	/**
	 * Update only amounts. Calculate tip and total, based on amount
	 */
	public void updateAmounts() {
		float currentAmount = 0;
		if (((TextView) findViewById(R.id.amountInput)).getText() != "") {
			// Text that is not a number, such as an empty field or a lone ".", throws here and
			// leaves currentAmount at 0.
			try {
				currentAmount = Float.parseFloat(((TextView) findViewById(R.id.amountInput)).getText().toString());
			} catch (NumberFormatException nfe) {
				// Important to catch exception, but do nothing.
			}
		}

		int progress = 0;
		float tip = 0;
		float total = 0;

		// The seek bar is only read for a positive amount, so a zero or negative amount shows 0%.
		// Example: amount 40 at progress 15 gives tip 40*15/100 = 6.00 and total 46.00.
		if (currentAmount > 0) {
			progress = ((SeekBar) findViewById(R.id.seekbar)).getProgress();
			tip = currentAmount * progress / 100;
			total = currentAmount + tip;
		}

		((TextView) findViewById(R.id.labelPercentage)).setText(progress + "%");

		((TextView) findViewById(R.id.labelTip)).setText(String.format("%.2f", tip));
		((TextView) findViewById(R.id.labelTotal)).setText(String.format("%.2f", total));
	}
}
