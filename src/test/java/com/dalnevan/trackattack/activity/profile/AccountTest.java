/*
 * Walks a user account through the sign-in screens: SignInFragment's create button, account
 * creation via Screens.account, and LogInActivity with a wrong and then a right password. It also
 * covers password recovery from the login screen and a sign-in still running when the screen
 * rotates. UserDataCache is the source checked for the signed-in state, so each test clears it
 * before signing in through the login screen.
 */
package com.dalnevan.trackattack.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.fragment.SignInFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void accountIsCreatedThenSignedInAgainAndItsPasswordRecovered() throws Exception {
		MainActivity main = Screens.main();
		// With nobody signed in, the profile tab holds SignInFragment, whose create button must
		// start NewAccountActivity.
		SignInFragment signIn = (SignInFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_PROFILE);
		signIn.getView().findViewById(R.id.btn_create_account).performClick();
		assertEquals(NewAccountActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());

		String name = Screens.unique("ann");
		main = Screens.account(name);
		assertTrue(UserDataCache.isLoggedIn(main));
		// The make checked is the vehicle that Screens.account set up with the new account.
		assertEquals("Mazda", UserDataCache.getVehicle(main).getMake());

		UserDataCache.clearUserDetails(main);
		LogInActivity login = Screens.open(LogInActivity.class, null);
		((EditText) login.findViewById(R.id.ed_login)).setText(name);
		((EditText) login.findViewById(R.id.ed_password)).setText("wrong");
		Screens.click(login, R.id.btn_next);
		Screens.settle();
		// A wrong password must leave the cache signed out and the screen in place, so the same
		// login screen is reused for the retry.
		assertFalse(UserDataCache.isLoggedIn(main));
		((EditText) login.findViewById(R.id.ed_password)).setText("secret1");
		Screens.click(login, R.id.btn_next);
		Screens.settle();
		assertTrue(UserDataCache.isLoggedIn(main));
		assertEquals(AuthSuccessfulActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());

		Screens.click(login, R.id.btn_password_recovery);
		Dialog recovery = Screens.dialog();
		((EditText) recovery.findViewById(R.id.txt_email)).setText(name + "@mail.example");
		recovery.findViewById(R.id.btn_next).performClick();
		Screens.settle();
		// Success is shown inside the dialog: cont_message becomes visible with
		// msg_recover_password_success, rather than the dialog closing.
		assertEquals(View.VISIBLE, recovery.findViewById(R.id.cont_message).getVisibility());
		assertEquals(login.getString(R.string.msg_recover_password_success), ((TextView) recovery.findViewById(R.id.txt_message)).getText().toString());
	}

	@Test
	public void signInRunningThroughARotationLeavesTheLoginScreen() throws Exception {
		String name = Screens.unique("rot");
		MainActivity main = Screens.account(name);
		UserDataCache.clearUserDetails(main);
		ActivityController<LogInActivity> controller = Robolectric.buildActivity(LogInActivity.class).setup();
		((EditText) controller.get().findViewById(R.id.ed_login)).setText(name);
		((EditText) controller.get().findViewById(R.id.ed_password)).setText("secret1");
		// The rotation happens after the click but before settling, so the sign-in result arrives
		// after the activity has been recreated.
		Screens.click(controller.get(), R.id.btn_next);
		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		Screens.settle();
		assertTrue(UserDataCache.isLoggedIn(main));
		// controller.get() now returns the recreated activity, which must still finish once
		// sign-in succeeds.
		assertTrue(controller.get().isFinishing());
	}
}
