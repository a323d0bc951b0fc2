/*
 * Covers the first launch, where SplashScreenActivity leads through the terms screen to
 * MainActivity. It also covers the update prompt that MainActivity shows when the server version
 * is newer than the app's. The launch test relies on the terms being accepted once so that the
 * following launch skips them.
 */
package com.dalnevan.trackattack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.data.remote.RM_ServerVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsTermsThenTheMainScreenWithItsTabs() throws Exception {
		Screens.runStartedServices();
		Screens.open(SplashScreenActivity.class, null);
		Screens.runStartedServices(); // InitService: configurations, server version, track seed
		TosActivity tos = (TosActivity) Screens.openNext();
		Screens.click(tos, R.id.btn_accept);
		MainActivity main = (MainActivity) Screens.openNext();

		// The main screen must build seven action bar tabs, one titled with
		// title_fragment_upgrade. The started services must already have filled the race
		// configurations.
		assertEquals(7, main.getSupportActionBar().getTabCount());
		assertTrue(Screens.text(main).contains(main.getString(R.string.title_fragment_upgrade)));
		assertFalse(Screens.app().getRaceConfigs().isEmpty());

		// the next start goes straight to the main screen
		Screens.open(SplashScreenActivity.class, null);
		assertEquals(MainActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());
	}

	/**
	 * Returns the showing AlertDialog whose positive button reads btn_update, or null when none is
	 * shown, so any other open dialogs are ignored.
	 */
	private static AlertDialog updateDialog(MainActivity main) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
					.getText().toString().equals(main.getString(R.string.btn_update)))
				return (AlertDialog) d;
		return null;
	}

	@Test
	public void aNewerServerVersionShowsTheUpdateDialog() throws Exception {
		MainActivity main = Screens.main(); // the server reports 1.3.25, the app's own version
		assertNull(updateDialog(main));

		Screens.app().setServerVersion(new RM_ServerVersion("1.3.26")); // as InitService sets it
		// A new MainActivity is opened because the server version is set after the first one was
		// already created.
		main = Screens.open(MainActivity.class, null);
		AlertDialog update = updateDialog(main);
		// The prompt is not cancelable, so only a button can close it. The negative
		// btn_update_later button is pressed to show that it dismisses the prompt.
		assertFalse(shadowOf(update).isCancelable());
		assertEquals(main.getString(R.string.btn_update_later), update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		Screens.press(update, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(update.isShowing());
	}
}
