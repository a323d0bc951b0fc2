/*
 * Saves a driver's profile, account details and optional new picture to the remote service, then
 * caches them locally and closes the calling activity on success. A non-cancelable spinner dialog
 * on the caller covers the background work. onPostExecute dismisses it and reports the outcome
 * with a toast.
 */
package com.dalnevan.trackattack.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.AzureBlobHelper;
import com.dalnevan.trackattack.data.remote.RM_DriverProfile;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;

public class SaveDriverProfileAsyncTask extends
		AsyncTask<Object, Object, Boolean> {
	
	private ProgressDialog dialog;
	private final RM_UserDetails details;
	private final RM_DriverProfile driverProfile;
	private Bitmap newPic;
	private final Activity caller;
	
	public SaveDriverProfileAsyncTask(RM_DriverProfile driverProfile, RM_UserDetails details, Bitmap newPic, Activity caller) {
		this.details = details;
		this.driverProfile = driverProfile;
		this.caller = caller;
		this.newPic = newPic;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (caller != null) {
			// Without a caller no dialog is shown and nothing is finished afterwards.
			dialog = new ProgressDialog(caller);
			dialog.setOwnerActivity(caller);
		    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	dialog.setCancelable(false);
		    dialog.setTitle(R.string.common_saving);
		    dialog.setIndeterminate(true);
		    dialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		boolean result = true;
		if (newPic != null) {
			// The picture is uploaded first so the profile written next carries the returned name
			// as its picture URL.
			String imgName = AzureBlobHelper.putBitmap(newPic);
			if (imgName == null) {
				// A failed upload stops here, before any record is written.
				return false;
			}
			else {
				driverProfile.setPicUrl(imgName);
			}
		}
		if (details != null)
			result = AzureGateway2.upsert(details);
		// The profile is written only if the details were saved or none were given.
		if (driverProfile != null && result) {
			result = AzureGateway2.upsert(driverProfile);
		}
		if (result) {
			// The local cache is updated only when every remote write succeeded.
			UserDataCache.saveProfile(driverProfile, TrackAttackApp.getInstance());
			UserDataCache.saveUserDetails(details, TrackAttackApp.getInstance());
		}
		return result;
	}


	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (result) {
			Toast.makeText(TrackAttackApp.getInstance(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
			if (caller != null) {
				// The calling activity is closed only after a successful save; on failure it stays
				// open.
				caller.finish();
			}
		}
		else {
			Toast.makeText(TrackAttackApp.getInstance(), R.string.err_not_saved, Toast.LENGTH_SHORT).show();
		}
	}

}
