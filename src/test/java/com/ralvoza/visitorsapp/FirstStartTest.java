package com.ralvoza.visitorsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralvoza.visitorsapp.host.Host;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Host.resetStatics();
		server = Host.server(new File("stubs/data"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void splashLoadsBundledDataThenMainMenuAndSync() throws Exception {
		Host host = new Host();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		host.waitFor("bundled data", () -> DataSyncService.isDataInitialized(splash));
		MainMenuActivity menu = Host.startNext(splash, MainMenuActivity.class);
		assertTrue(splash.isFinishing());
		host.waitFor("sync", () -> DataSyncService.getLastDataSyncTimestamp(menu) > 0);
		assertEquals(8, new DatabaseAdapter(menu).getPoiIds().size());
		host.waitFor("temperature", () -> menu.findViewById(R.id.temperatureTextView).getVisibility() == View.VISIBLE);
		assertEquals("29 \u2103 / 84.2 \u2109", ((TextView) menu.findViewById(R.id.temperatureTextView)).getText().toString());
	}
}
