/*
 * Final step of account creation. Pressing Next runs a background task that takes the sign-up data
 * collected in TrackAttackApp and writes remote records in order: user details, login entry,
 * driver profile and vehicle. It then logs in. On success, the session and records are stored
 * locally through LocalDataAccess and UserDataCache, and MainActivity opens. On failure, the
 * records already written are deleted and an error toast is shown. A non-cancelable progress
 * dialog covers the whole run.
 */
package com.dalnevan.trackattack.activity.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.NewAccountCumulativeData;
import com.dalnevan.trackattack.data.remote.RM_DriverProfile;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_UserSession;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

public class AccountSetupConfirmationActivity extends FlurrySherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_successful);
		
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new CreateAccountAT().execute();
			}
			
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendView("LetsGoScreen");
	}
	
	
	/**
	 * The dialog is created in onPreExecute and dismissed in onPostExecute. The Boolean result is
	 * true only when sign-up data exists, the details upsert succeeds, the login entry is created
	 * and the login session reports success.
	 */
	private class CreateAccountAT extends AsyncTask<Object, Object, Boolean> {
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(AccountSetupConfirmationActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(R.string.msg_creating_account);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			NewAccountCumulativeData cumulativeData = TrackAttackApp.getInstance().getAccountCumulativeData();
			// Without sign-up data nothing has been written remotely yet, so returning false here
			// needs no cleanup.
			if (cumulativeData == null) return false;
			
			RM_UserDetails details = RM_UserDetails.create(cumulativeData);
			if (!AzureGateway2.upsert(details)) return false;
			
			// The login entry is keyed to the new user ID. If it cannot be created, the details
			// record just written is deleted so no user exists without a login.
			boolean loginCreated = AzureGateway2.createLoginEntry(cumulativeData.getLogin(), cumulativeData.getPass(), details.getUserID());
			if (!loginCreated) {
				AzureGateway2.deleteUserDetails(details.getUserID());
				return false;
			}
			
			RM_DriverProfile profile = RM_DriverProfile.createNewProfile(cumulativeData, details.getUserID());
			// The profile and vehicle are written here. If the login below fails, both are deleted
			// along with the login entry and details.
			AzureGateway2.upsert(profile);
			
			RM_Vehicle vehicle = RM_Vehicle.create(cumulativeData, details.getUserID());
			AzureGateway2.upsert(vehicle);
			
			RM_UserSession session = AzureGateway2.login(cumulativeData.getLogin(), cumulativeData.getPass());
			if (session.isSuccellful()) {

				// The driver tag is looked up by user ID and set on the session before it is
				// saved, because the success toast later reads it back from the cached session.
				session.setDriverTag(AzureGateway2.grabDriverTagByUserID(session.getUserId(), cumulativeData.getLogin()));
				
				LocalDataAccess.onLogIn(details, session, vehicle);
				UserDataCache.saveSession(session, AccountSetupConfirmationActivity.this);
				UserDataCache.fillFromServer(details, vehicle, profile, AccountSetupConfirmationActivity.this);
				
			} else {
				
				// Rollback removes records in reverse order of creation: vehicle, profile, login
				// entry, then details.
				AzureGateway2.deleteVehicle(vehicle.getVehicleID());
				AzureGateway2.deleteDriverProfile(profile.getUserID());
				
				AzureGateway2.deleteLoginEntry(profile.getUserID());
				AzureGateway2.deleteUserDetails(details.getUserID());
				
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Any exception from dismissing is swallowed, so the result handling below still runs.
			try{
				dialog.dismiss();
			}catch(Exception e){}
			
			if (result) {
				// MainActivity starts and this screen finishes before the toast. The toast formats
				// msg_acc_created with the driver tag taken from the cached session.
				AccountSetupConfirmationActivity.this.startActivity(new Intent(getApplicationContext(), MainActivity.class));
				AccountSetupConfirmationActivity.this.finish();
				
				Toast.makeText(		getApplicationContext(), 
								String.format(getString(R.string.msg_acc_created), 
												UserDataCache.getSession(AccountSetupConfirmationActivity.this).getDriverTag()), 
								Toast.LENGTH_SHORT).show();
					
			} else {
				Toast.makeText(getApplicationContext(), R.string.err_acc_create_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
