/*
 * Lets the user name the currently selected track and saves it in the background. onResume loads
 * the track from TrackAttackApp and fills in its name. The Save button copies the edited name
 * back, starts SaveTrackAT and finishes. SaveTrackAT fills in country, state and address by
 * reverse geocoding the start point, then upserts through AzureGateway2. It stores the result, or
 * null on failure, back as the selected track.
 */
package com.dalnevan.trackattack.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class SaveTrackActivity extends FlurrySherlockActivity {

	
	/**
	 * When this extra is present, the screen shows the simple-create message and does not open
	 * RaceInfoActivity after saving.
	 */
	public static final String IS_FROM_CREATE = "IS_FROM_CREATE";
	private RM_RaceTrack trackToEdit; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actitity_save_track);
		UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		if(getIntent().hasExtra(IS_FROM_CREATE)){
			((TextView)findViewById(R.id.txt_save_msg)).setText(R.string.msg_save_track_simplecreate);
		}
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText edName = (EditText) findViewById(R.id.ed_track);
				// trackToEdit was set by onResume, which runs before the button can be tapped.
				trackToEdit.setName(edName.getText().toString());
				new SaveTrackAT().execute(trackToEdit);
				finish();
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so the edit always applies to the track currently selected in
		// the app object.
		trackToEdit =  TrackAttackApp.getInstance().getSelectedRm_RaceTrack();
		if(trackToEdit == null){ // Track has been discarded
			finish();
			return;
		}
		
		EditText edName = (EditText) findViewById(R.id.ed_track);
		edName.setText(trackToEdit.getName());
	}
	
	/**
	 * The saving dialog created by SaveTrackAT; onPause dismisses and drops it so it is not left
	 * attached to a paused activity.
	 */
	Dialog progress;
	@Override
	protected void onPause() {
		super.onPause();
		if(progress != null){
			progress.dismiss();
			progress = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendView("NewTrackName");
	}
	
	private class SaveTrackAT extends AsyncTask<RM_RaceTrack, Object, RM_RaceTrack>{

		@Override
		protected void onPreExecute() {
			AlertDialog.Builder bld = new AlertDialog.Builder(SaveTrackActivity.this);
			bld.setCancelable(false);
			bld.setMessage(R.string.common_saving);
			progress = bld.create();
			progress.show();
		}
		
		@Override
		protected RM_RaceTrack doInBackground(RM_RaceTrack... params) {
			Timber.i("SAVETR: saving...");
			// Without a start point the geocoding step is skipped, and the track is saved with its
			// current address fields.
			if(params[0].isStartPointSet()){
				try{
					Timber.i("SAVETR: preparing addr...");
					// The lookup uses the US locale, and only the first match is requested and
					// used.
					Geocoder coder = new Geocoder(getApplicationContext(), Locale.US);
					List<Address> addrs = coder.getFromLocation(params[0].getStartLatitude(), params[0].getStartLongitude(), 1);
					if(addrs != null && !addrs.isEmpty()){
						Address addr = addrs.get(0);
						// Set the country and the state
						params[0].setCountry(addr.getCountryName());
						params[0].setState(addr.getAdminArea());
						StringBuilder bld = new StringBuilder();
						for(int i = 0; i <= addr.getMaxAddressLineIndex(); i++){
							bld.append(" ").append(addr.getAddressLine(i));
						}
						params[0].setAddress(bld.toString().trim());
					}
				}catch(IOException e){
					// A geocoder I/O failure is only logged, and the track is still upserted
					// without address data.
					Timber.e(e, "SAVETR: Failed to set addr to the saved track");
				}
			}
			
			RM_RaceTrack track;
			Timber.i("SAVETR: saving to azure...");
			// The result is the same object that was passed in, or null when the upsert reports
			// failure.
			if(AzureGateway2.upsert(params[0]))
				track = params[0];
			else{
				Timber.i("SAVETR: AZURE SAVE FAILED");
				track = null;
			}
			return track;
		}
		
		@Override
		protected void onPostExecute(RM_RaceTrack result) {
			// A failed save stores null as the selected track and shows the error toast. The
			// result screen still opens unless the save came from the create flow.
			TrackAttackApp.getInstance().setSelectedRm_RaceTrack(result);
			if(result == null){
				Toast.makeText(SaveTrackActivity.this, R.string.common_error, Toast.LENGTH_SHORT).show();
			}
			if(!getIntent().hasExtra(IS_FROM_CREATE))
				startActivity(new Intent(SaveTrackActivity.this, RaceInfoActivity.class));
			finish();
		}
	}
}
