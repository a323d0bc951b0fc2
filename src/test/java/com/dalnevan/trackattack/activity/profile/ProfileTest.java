/*
 * Edits the signed-in user's driver profile, password and vehicle through their screens. Each
 * change is then read back from the server through AzureGateway2 using the cached session. Photos
 * go through pickPhoto, which plays the image picker dialog and hands the screen a fake camera or
 * gallery result. Because of that, every save also uploads a picture, whose URL must come back
 * non-empty.
 */
package com.dalnevan.trackattack.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.EditText;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.RM_UserSession;
import com.dalnevan.trackattack.fragment.ProfileFragment2;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** Picks a photo through ImagePickerDialog: item 0 is the gallery, 1 the camera. */
	private static void pickPhoto(Activity screen, int imageView, int item, Intent result) {
		// Clicking the image view opens the picker dialog. Choosing a row must start an activity
		// for result whose action matches the choice.
		Screens.click(screen, imageView);
		AlertDialog picker = (AlertDialog) Screens.dialog();
		picker.getListView().performItemClick(null, item, item);
		Screens.idle();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(item == 0 ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		// The result is delivered against the request the screen started, so the screen can match
		// it to its own request code.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void profileShowsAndDriverVehicleAndPasswordAreEditedOnTheServer() throws Exception {
		Screens.main();
		String login = Screens.unique("pro");
		MainActivity main = Screens.account(login);
		ProfileFragment2 profile = (ProfileFragment2) Screens.tab(main, MainActivity.MAIN_FRAGMENT_PROFILE);
		// The profile must show the model that Screens.account gave the new account's vehicle.
		assertEquals("MX-5", ((android.widget.TextView) profile.getView().findViewById(R.id.txt_model)).getText().toString());

		profile.getView().findViewById(R.id.btn_driver_profile_edit).performClick();
		Activity driver = Screens.openNext();
		// A camera result carries its bitmap in the data extra, here an 8 by 8 ARGB image.
		pickPhoto(driver, R.id.img_user, 1, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		type(driver, R.id.txt_fname, "Anna");
		Screens.click(driver, R.id.btn_save);
		Screens.settle();
		RM_UserSession session = UserDataCache.getSession(main);
		assertEquals("Anna", AzureGateway2.getUserDetailsBySession(session).getFirstName());
		assertFalse(TextUtils.isEmpty(AzureGateway2.getDriverProfile(session).getPicUrl()));

		Screens.click(driver, R.id.btn_change_password);
		Activity password = Screens.openNext();
		type(password, R.id.ed_password, "secret1");
		type(password, R.id.ed_new_password, "secret2");
		type(password, R.id.ed_new_password_repeat, "secret2");
		Screens.click(password, R.id.btn_next);
		Screens.settle();
		// Logging in with the new password through the gateway proves the change reached the
		// server.
		assertTrue(AzureGateway2.login(login, "secret2").isSuccellful());

		profile.getView().findViewById(R.id.btn_vehicle_edit).performClick();
		Activity vehicle = Screens.openNext();
		File photo = new File(main.getCacheDir(), "car.png");
		FileOutputStream out = new FileOutputStream(photo);
		// A real PNG file is written first because a gallery result passes only a URI, which the
		// vehicle screen then reads. The quality value 100 has no effect on PNG output.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		pickPhoto(vehicle, R.id.img_car, 0, new Intent().setData(Uri.fromFile(photo)));
		type(vehicle, R.id.txt_model, "RF");
		Screens.click(vehicle, R.id.btn_save);
		Screens.settle();
		assertEquals("RF", AzureGateway2.getVehicle(session).getModel());
		assertFalse(TextUtils.isEmpty(AzureGateway2.getVehicle(session).getPicUrl()));
	}
}
