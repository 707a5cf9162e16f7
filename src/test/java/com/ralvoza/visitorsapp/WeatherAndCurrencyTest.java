/*
 * Runs the weather and currency screens against a local stub server that serves rates and
 * temperatures from files the test writes into a temporary folder. The files are rewritten
 * mid-test, and the assertions expect the next request to see the new content.
 * finishBackgroundWork and Host.waitFor let queued AsyncTasks and the main looper finish before a
 * screen is read, and tearDown waits the same way before stopping the server.
 */
package com.ralvoza.visitorsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.ralvoza.visitorsapp.host.Host;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherAndCurrencyTest {
	/**
	 * These are the five amount fields in the order type() reports them: gulden, dollar, Canadian
	 * dollar, pound, euro.
	 */
	private static final int[] FIELDS = { R.id.labelGulden, R.id.labelDollar, R.id.labelCanada, R.id.labelPonden, R.id.labelEuro };

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private StubServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Clears statics such as the last known location so an earlier test's state cannot reach
		// this one.
		Host.resetStatics();
		write("rates.properties", "USD=1\nEUR=0.8\nGBP=0.5\nCAD=1.25\nANG=2\n");
		write("weather.properties", "Willemstad=31\n");
		server = Host.server(data.getRoot());
		// The services are created once the server runs and both files exist.
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		// No request of this test may still be on its way when the server stops.
		finishBackgroundWork();
		server.stop();
	}

	@Test
	public void mainMenuShowsTemperature() throws Exception {
		TextView temperature = Robolectric.buildActivity(MainMenuActivity.class).setup().get().findViewById(R.id.temperatureTextView);
		host.waitFor("temperature", () -> temperature.getVisibility() == View.VISIBLE);
		// 31 °C is 31 × 9/5 + 32 = 87.8 °F.
		assertEquals("31 \u2103 / 87.8 \u2109", temperature.getText().toString());
	}

	@Test
	public void unknownLocationShowsNoTemperatureAndIsAskedAgainOnResume() throws Exception {
		// The file knows no Willemstad, so no temperature comes back and both views stay hidden.
		write("weather.properties", "Kralendijk=30\n");
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		MainMenuActivity menu = controller.get();
		finishBackgroundWork();
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.temperatureTextView).getVisibility());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.temperature_icon).getVisibility());

		write("weather.properties", "Willemstad=-4\n");
		// Pausing and resuming asks for the temperature again, now -4 °C, which is -7.2 + 32 =
		// 24.8 °F.
		controller.pause().resume();
		host.waitFor("temperature", () -> menu.findViewById(R.id.temperature_icon).getVisibility() == View.VISIBLE);
		assertEquals("-4 \u2103 / 24.8 \u2109", ((TextView) menu.findViewById(R.id.temperatureTextView)).getText().toString());
	}

	@Test
	public void convertorConvertsAnyFieldWithStoredThenServerRates() throws Exception {
		// With the server down, the convertor can only use its stored rates.
		server.stop();
		CurrencyConvertorActivity convertor = Robolectric.buildActivity(CurrencyConvertorActivity.class).setup().get();
		finishBackgroundWork();
		// Stored rates per USD: ANG 1.78, USD 1, CAD 1.04139981, GBP 0.639100147, EUR 0.749007565
		assertEquals("10.00 5.62 5.85 3.59 4.21", type(convertor, R.id.labelGulden, "10"));
		assertEquals("17.09 9.60 10.00 6.14 7.19", type(convertor, R.id.labelCanada, "10"));
		assertEquals("27.85 15.65 16.29 10.00 11.72", type(convertor, R.id.labelPonden, "10"));
		// The comma is read as a decimal point: 12.5 euro / 0.749 = 16.69 dollars.
		assertEquals("29.71 16.69 17.38 10.67 12.50", type(convertor, R.id.labelEuro, "12,5"));
		// An amount that is no number shows the rates for one dollar.
		assertEquals("1.78 1.00 1.04 0.64 0.75", type(convertor, R.id.labelDollar, "abc"));

		server = Host.server(data.getRoot());
		convertor = Robolectric.buildActivity(CurrencyConvertorActivity.class).setup().get();
		finishBackgroundWork();
		// With the file's rates, 10 dollars give 12.50 CAD, 5.00 GBP and 8.00 EUR, while the
		// gulden still shows 1.78 per dollar.
		assertEquals("17.80 10.00 12.50 5.00 8.00", type(convertor, R.id.labelDollar, "10"));
	}

	/** Types the amount into the field, presses Done and reads the five fields. */
	private static String type(CurrencyConvertorActivity convertor, int field, String amount) {
		EditText editText = convertor.findViewById(field);
		editText.setText(amount);
		editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		StringBuilder values = new StringBuilder();
		for (int id : FIELDS)
			values.append(values.length() > 0 ? " " : "").append(((EditText) convertor.findViewById(id)).getText());
		return values.toString();
	}

	/** AsyncTasks run one after another: a marker queued behind them runs once they are done. */
	private void finishBackgroundWork() throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		host.waitFor("background work", done::get);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void write(String name, String text) throws Exception {
		Files.writeString(new File(data.getRoot(), name).toPath(), text);
	}
}
