package com.dalnevan.trackattack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.activity.TosActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its users do, with Robolectric as the phone: TrackAttackApp, the launcher
 * activity, every service and activity the app starts (ToS: Accept), until the main screen shows.
 * Prints each screen's text, and that of each dialog over it, and saves PNGs of them in
 * target/screens (or -Dscreens.dir).
 * Not a test by name; run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private final File dir = new File(System.getProperty("screens.dir", "target/screens"));
	private int shot;
	private final java.util.Set<Dialog> shown = new java.util.HashSet<Dialog>();

	@Test
	public void start() throws Exception {
		// TrackAttackApp.onCreate has run; the services it started come first
		Screens.runStartedServices();
		Intent launch = Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName());
		Activity screen = Screens.open(launch.getComponent() == null ? null : activityClass(launch), launch);
		while (true) {
			Screens.runStartedServices();
			show(screen);
			if (screen instanceof MainActivity)
				break;
			if (screen instanceof TosActivity) {
				System.out.println("-> Accept");
				Screens.click(screen, R.id.btn_accept);
			}
			Activity next = Screens.openNext();
			if (next == null)
				throw new AssertionError(screen.getClass().getSimpleName() + " opened no next screen");
			screen = next;
		}
		System.out.println("Main screen reached. Screens saved in " + dir.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private void show(Activity screen) throws Exception {
		String name = screen.getClass().getSimpleName();
		File png = Screens.png(screen.getWindow().getDecorView(), new File(dir, String.format("%02d-%s.png", ++shot, name)));
		System.out.println("=== " + name + " (" + png.getPath() + ")\n" + Screens.text(screen));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing() || !shown.add(dialog))
				continue;
			File dpng = Screens.png(dialog.getWindow().getDecorView(), new File(dir, String.format("%02d-%s-dialog.png", ++shot, name)));
			System.out.println("=== dialog over " + name + " (" + dpng.getPath() + ")\n" + Screens.text(dialog.getWindow().getDecorView()));
		}
	}
}
