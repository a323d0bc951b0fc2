/*
 * Opens MainActivity on the upgrade tab through the intent that openOnFragment builds. The
 * available features list must hold two trial upgrades with separators. Tapping the first one must
 * end with the error toast, the build type still TRIAL and the purchased list showing its
 * nothing-purchased label. A pause and resume must keep whichever tab the user switched to.
 */
package com.dalnevan.trackattack.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnevan.trackattack.AppUpgradeLevel;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFragmentTest {

	@Test
	public void upgradeTabOffersTheTrialUpgradesAndAPurchaseStaysUnpaid() throws Exception {
		Screens.main();
		// openOnFragment only issues an intent, so the test captures it and builds the activity
		// from it.
		MainActivity.openOnFragment(Screens.app(), MainActivity.MAIN_FRAGMENT_UPGRADE);
		Intent intent = Screens.nextActivity();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity main = controller.get();
		Screens.idle();
		assertEquals(MainActivity.MAIN_FRAGMENT_UPGRADE, main.getSupportActionBar().getSelectedNavigationIndex());

		ViewGroup available = (ViewGroup) main.findViewById(R.id.cont_available_features);
		assertEquals(4, available.getChildCount()); // trial_laptimer and trial_pro, each with a separator
		available.getChildAt(0).performClick();
		Screens.idle();
		// The purchase attempt fails here with the err_upgrade toast.
		assertEquals(main.getString(R.string.err_upgrade), ShadowToast.getTextOfLatestToast());
		// A failed purchase must leave the app at the TRIAL level.
		assertEquals(AppUpgradeLevel.TRIAL, Screens.app().getAppBuildType());
		ViewGroup purchased = (ViewGroup) main.findViewById(R.id.cont_purchaised_features);
		assertEquals(main.getString(R.string.lbl_upgrade_nothing_purchased), ((TextView) purchased.getChildAt(0)).getText().toString());

		// coming back to the main screen keeps the tab the user is on
		Screens.tab(main, MainActivity.MAIN_FRAGMENT_DRIVE);
		// The resume must not jump back to the tab named in the launch intent.
		controller.pause().resume();
		Screens.idle();
		assertEquals(MainActivity.MAIN_FRAGMENT_DRIVE, main.getSupportActionBar().getSelectedNavigationIndex());
	}
}
