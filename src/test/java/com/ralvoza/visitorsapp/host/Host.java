package com.ralvoza.visitorsapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.ralvoza.visitorsapp.DataSyncService;
import com.ralvoza.visitorsapp.LocationService;
import com.ralvoza.visitorsapp.imagecache.ImageCache;

import server.StubServer;

/**
 * Host set-up for tests and the start: Robolectric records started and bound services and started
 * activities but runs none of them; this does that part of the host, the way Android would.
 */
public class Host {
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	/** Forgets the statics a previous test's application left in the reused sandbox. */
	public static void resetStatics() throws Exception {
		for (Field field : new Field[] { ImageCache.class.getDeclaredField("defaultInstance"), LocationService.class.getDeclaredField("lastKnownLocation") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Creates the app's services and lets activities bind to them. */
	public Host() {
		create(DataSyncService.class);
		create(LocationService.class);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		return (T) services.get(cls).get();
	}

	private void create(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
		services.put(cls, controller);
		ComponentName name = new ComponentName(app(), cls);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls), name, controller.get().onBind(new Intent()));
	}

	/** Delivers every recorded startService to the service, as Android would. */
	public void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				if (!services.containsKey(cls))
					create(cls.asSubclass(Service.class));
				services.get(cls).withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Builds and shows the activity that the given activity started last. */
	public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity started from " + from);
		if (!expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Runs the main looper and background work until the condition holds (10 s at most). */
	public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** The stub server on port 80 with a data folder of the caller's. */
	public static StubServer server(File data) throws Exception {
		return StubServer.start(80, data);
	}
}
