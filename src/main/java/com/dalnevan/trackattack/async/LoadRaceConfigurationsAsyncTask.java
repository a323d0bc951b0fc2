/*
 * Reloads the race track configurations from the remote service into the app singleton and shows
 * them in an optional adapter, along with a status TextView. The server version is fetched only
 * while the stored one is zero. After the list is refilled, MainActivity is asked to check the
 * version.
 */
package com.dalnevan.trackattack.async;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.adapters.TrackConfigurationAdapter;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.remote.AzureDataAccessHttpRaw;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.data.remote.RM_ServerVersion;

public class LoadRaceConfigurationsAsyncTask extends AsyncTask<Object, Object, Object> {

	private final TrackConfigurationAdapter trackConfigurationAdapter;
	private final TextView txtView;
	private final View.OnClickListener txtClick;
	
	public LoadRaceConfigurationsAsyncTask(TextView txtView, TrackConfigurationAdapter trackConfigurationAdapter, View.OnClickListener txtClick) {
		this.txtView = txtView;
		this.trackConfigurationAdapter = trackConfigurationAdapter;
		this.txtClick = txtClick;
	}
	
	@Override
	protected void onPreExecute() {
		if (trackConfigurationAdapter != null) {
			trackConfigurationAdapter.clear();
			txtView.setText(R.string.common_loading);
			// Removing the listener while loading keeps a tap from acting on the text until the
			// load ends.
			txtView.setOnClickListener(null);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		TrackAttackApp.getInstance().setRaceConfigs(AzureGateway2.getRaceTrackConfigurations());
		// Only a run that finds a zero version queries it; later runs keep the stored value.
		if (TrackAttackApp.getInstance().getServerVersion().isZero()) {
			TrackAttackApp.getInstance().setServerVersion(
					new RM_ServerVersion(AzureDataAccessHttpRaw.getCurrentServerVersion()));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Without an adapter the data is still stored on the app, but no views change and the
		// version check is skipped.
		if (trackConfigurationAdapter != null) {
			trackConfigurationAdapter.clear();
			for (RM_RaceTrackConfiguration conf : TrackAttackApp.getInstance().getRaceConfigs()) {
				trackConfigurationAdapter.add(conf);
			}
			// The tap listener passed to the constructor is restored once the list has been
			// refilled.
			txtView.setText(R.string.common_err_tap_to_load);
			txtView.setOnClickListener(txtClick);
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().checkVer();
			}
		}
	}

}
