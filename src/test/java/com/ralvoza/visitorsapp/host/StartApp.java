/*
 * build turns each started intent into a set-up activity of the class its component names. The
 * waiting lambda moves current forward one activity per poll, and Host.waitFor runs services and
 * the main looper between polls. print then walks the final view tree.
 */
package com.ralvoza.visitorsapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralvoza.visitorsapp.R;

/**
 * The start (stubs/start runs it, with the stub server up): launches the manifest's launcher
 * activity, follows the activities it starts until the main menu shows its temperature, and
 * prints the activity reached and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * A field rather than a local, since the waiting lambda moves it to each newly started
	 * activity.
	 */
	private Activity current;

	@Test
	public void start() throws Exception {
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		Host host = new Host();
		current = build(launch);
		host.waitFor("the main menu's temperature", () -> {
			Intent next = shadowOf(current).getNextStartedActivity();
			// At most one started activity is followed per poll; any others wait for later polls.
			if (next != null)
				current = build(next);
			// An activity without this view gives null, which counts as not there yet.
			View temperature = current.findViewById(R.id.temperatureTextView);
			return temperature != null && temperature.getVisibility() == View.VISIBLE;
		});
		System.out.println("Reached " + current.getClass().getName() + " (" + current.getTitle() + ")");
		print(current.getWindow().getDecorView());
	}

	private static Activity build(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("Starting " + cls.getName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void print(View view) {
		// An invisible view hides its whole subtree from the output.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
