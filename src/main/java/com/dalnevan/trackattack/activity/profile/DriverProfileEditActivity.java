/*
 * Lets the signed-in driver edit first name, last name, email, experience level and profile photo,
 * starting from values held in UserDataCache. onCreate wires the change-password and save buttons
 * and then calls fillDriverProfileData, which fills the views from the cache and makes the photo
 * tappable to open ImagePickerDialog. The picker's answer comes back through onActivityResult,
 * which keeps the chosen image in newPhote. On save, the cached profile and details objects get
 * the form values and go, together with newPhote, to SaveDriverProfileAsyncTask.
 */
package com.dalnevan.trackattack.activity.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.async.SaveDriverProfileAsyncTask;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.RM_DriverProfile;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.utils.AdMobUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;
import com.dalnevan.trackattack.views.ImagePickerDialog;

public class DriverProfileEditActivity extends FlurrySherlockActivity {
	/**
	 * Photo chosen on this screen; null means no new photo, so save passes null and the view falls
	 * back to the stored picture URL.
	 */
	private Bitmap newPhote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_edit);
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DriverProfileEditActivity.this, ChangePasswordActivity.class));
			}
		});

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edFName = (EditText) findViewById(R.id.txt_fname);
				EditText edLName = (EditText) findViewById(R.id.txt_lname);
				EditText edEmail = (EditText) findViewById(R.id.txt_email);
				Spinner spDriverLevel = (Spinner) findViewById(R.id.sp_driver_level);

				// Profile and details are read from the cache and only the edited fields are
				// overwritten, so every other field reaches the save task as cached.
				RM_DriverProfile profile = UserDataCache.getProfile(DriverProfileEditActivity.this);
				RM_UserDetails details = UserDataCache.getUserDetails(DriverProfileEditActivity.this);


				// The level is stored as the selected item's text; fillDriverProfileData later
				// matches it back by equals against the spinner items.
				profile.setExperienceLevel(spDriverLevel.getSelectedItem().toString());
				details.setFirstName(edFName.getText().toString());
				details.setLastName(edLName.getText().toString());
				details.setEmail(edEmail.getText().toString());


				(new SaveDriverProfileAsyncTask(profile, details, newPhote, DriverProfileEditActivity.this)).execute();
			}
		});
		// Runs after both listeners are set, so the form is filled once per creation of the
		// activity.
		fillDriverProfileData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		AdMobUtils.initAds(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendView("DriverSetup");
		
	}

	public void fillDriverProfileData() {
		TextView txtTag = (TextView) findViewById(R.id.txt_driver_tag);
		TextView txtTrackDays = (TextView) findViewById(R.id.txt_track_days);
		TextView txtTrackMiles = (TextView) findViewById(R.id.txt_track_miles);
		TextView txtTopSpeed = (TextView) findViewById(R.id.txt_top_speed);
		EditText edFName = (EditText) findViewById(R.id.txt_fname);
		EditText edLName = (EditText) findViewById(R.id.txt_lname);
		EditText edEmail = (EditText) findViewById(R.id.txt_email);


		txtTag.setText(UserDataCache.getSession(this).getDriverTag());
		// Each stat line is the label, one space, then the number, e.g. label "Track days" and
		// value 12 give "Track days 12".
		txtTrackDays.setText(getString(R.string.lbl_track_days) + " " + String.valueOf(UserDataCache.getProfile(this).getDaysAbove100MPH()));
		txtTrackMiles.setText(getString(R.string.lbl_track_miles) + " " + String.valueOf(UserDataCache.getProfile(this).getTrackMiles()));
		txtTopSpeed.setText(getString(R.string.lbl_top_speed) + " " + String.valueOf(UserDataCache.getProfile(this).getMaxSpeed()));

		edFName.setText(UserDataCache.getUserDetails(this).getFirstName());
		edLName.setText(UserDataCache.getUserDetails(this).getLastName());
		edEmail.setText(UserDataCache.getUserDetails(this).getEmail());
		Spinner spDriverLevel = (Spinner) findViewById(R.id.sp_driver_level);
		// Position 0 is the default so a stored level that matches no item still shows the first
		// entry; the loop then selects the first item equal to the stored level.
		spDriverLevel.setSelection(0);
		for (int i = 0; i < spDriverLevel.getCount(); i++) {
			if (UserDataCache.getProfile(this).getExperienceLevel().equals(spDriverLevel.getItemAtPosition(i))) {
				spDriverLevel.setSelection(i);
				break;
			}
		}
		ImageView imgProfile = (ImageView) findViewById(R.id.img_user);
		// The remote picture is only requested when no new photo is held, so it never overwrites a
		// freshly picked image.
		if (newPhote == null) {
			if (!TextUtils.isEmpty(UserDataCache.getProfile(this).getPicUrl())) {
				// The image URL is IMAGE_URL_PREFIX followed by the stored pic value; on load
				// failure Picasso shows ic_profile_user, and an empty value leaves the layout's
				// default image.
				Picasso.with(this).load(RM_Vehicle.IMAGE_URL_PREFIX + UserDataCache.getProfile(this).getPicUrl()).error(R.drawable.ic_profile_user).into(imgProfile);
			}
		}

		imgProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImagePickerDialog.showImagePickerDialog(DriverProfileEditActivity.this);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		ImageView imgProfile;
		// Gallery result: the path comes from ImagePickerDialog.getPath, and when that is empty
		// the Uri's own path is used instead.
		if (requestCode == ImagePickerDialog.REQUEST_GALLERY && resultCode == RESULT_OK) {
			Uri selectedImageUri = data.getData();
			String selectedImagePath = ImagePickerDialog.getPath(selectedImageUri, this);
			if (TextUtils.isEmpty(selectedImagePath)) selectedImagePath = selectedImageUri.getPath();

			imgProfile = (ImageView) findViewById(R.id.img_user);
			// If decoding throws, the new photo is dropped and the stored picture is loaded again
			// so the view never keeps a half-set state.
			try {
				newPhote = BitmapFactory.decodeFile(selectedImagePath);
				imgProfile.setImageBitmap(newPhote);
			} catch (Exception e) {
				newPhote = null;
				if (!TextUtils.isEmpty(UserDataCache.getProfile(this).getPicUrl())) {
					Picasso.with(this).load(RM_Vehicle.IMAGE_URL_PREFIX + UserDataCache.getProfile(this).getPicUrl()).error(R.drawable.ic_profile_user).into(imgProfile);
				}
			}
		}
		if (requestCode == ImagePickerDialog.REQUEST_CAMERA && resultCode == RESULT_OK) {
			// Camera result: the bitmap is read from the "data" extra; when it is null the stored
			// picture URL is loaded instead.
			newPhote = (Bitmap) data.getExtras().get("data");
			imgProfile = (ImageView) findViewById(R.id.img_user);
			if (newPhote != null) {
				imgProfile.setImageBitmap(newPhote);
			} else {
				Picasso.with(this).load(RM_Vehicle.IMAGE_URL_PREFIX + UserDataCache.getProfile(this).getPicUrl()).error(R.drawable.ic_profile_user).into(imgProfile);
			}
		}

	}

}
