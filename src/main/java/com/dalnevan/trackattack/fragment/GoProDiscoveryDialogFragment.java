/*
 * Shows a dialog that finds Wi-Fi cameras and connects to one, either a scan result the user taps
 * or the camera on the Wi-Fi network the phone is on now. onCreateView builds the connector and a
 * discoverer whose listener rebuilds one button per scan record. onStart starts discovery and
 * wires the current-network button, and onStop stops discovery. Both connect paths run the
 * blocking connector call in an AsyncTask and pass the response to onConnectionResult. On success
 * it stores the camera guid in the app, sends the DISCOVERY_FINISHED local broadcast and
 * dismisses. The fragment is also the connector's listener, so status changes and PIN prompts
 * reach this UI.
 */
package com.dalnevan.trackattack.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.GpCameraConnector;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionRequest;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionResponse;
import com.torterex.wsdk.domain.camera.discover.GpCameraDiscoverer;
import com.torterex.wsdk.domain.camera.discover.GpScanRecord;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;

import java.util.List;

import timber.log.Timber;

public class GoProDiscoveryDialogFragment extends SherlockDialogFragment implements IConnectionListener {

	public static final String TAG = "scanner";

	/**
	 * Local broadcast action sent after a successful connection and also when the extra button is
	 * pressed; only the button's broadcast carries the boolean extra, so receivers can tell the
	 * two cases apart.
	 */
	public static final String DISCOVERY_FINISHED = "com.trackattack.gopro.found";
	/**
	 * One key with two uses: the argument string holding the extra button's label, and the boolean
	 * extra on the finished broadcast.
	 */
	public static final String DISCOVERY_FINISHED_IS_ADDITIONAL_SELECTED = "com.trackattack.gopro.found.additional";

	private GpCameraDiscoverer gpCameraDiscoverer;
	private View mRootView;
	private GpCameraConnector mGpConnector;

	/**
	 * Label for the optional extra button; null means the button is hidden.
	 */
	private String additionalItem;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// createInstance always sets an arguments bundle, but the label key is only put when a
		// label was given, so a null label here means no extra button.
		additionalItem = getArguments().getString(DISCOVERY_FINISHED_IS_ADDITIONAL_SELECTED, null);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_gopro_discovery, container, false);
		final Button additional = (Button) mRootView.findViewById(R.id.btn_gopro_connect_additional);
		if (additionalItem == null) {
			additional.setVisibility(View.GONE);
		} else {
			additional.setText(additionalItem);
			additional.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The extra set to true marks this as the extra-button choice rather than a
					// connected camera.
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
							new Intent(DISCOVERY_FINISHED).putExtra(DISCOVERY_FINISHED_IS_ADDITIONAL_SELECTED, true));
					GoProDiscoveryDialogFragment.this.dismiss();
				}
			});
			additional.setVisibility(View.VISIBLE);
		}

		getDialog().setTitle(R.string.gopro_scanner_title);

		// Both connect paths use this connector, and it must exist before onStart, which can
		// connect at once.
		mGpConnector = new GpCameraConnector(getActivity());


		final LinearLayout scanRes = (LinearLayout) mRootView.findViewById(R.id.goro_scan_result);

		IDiscoveryListener<GpScanRecord> discoveryListener = new IDiscoveryListener<GpScanRecord>() {


			@Override
			public void onDiscoveredRecordsChanged(List<GpScanRecord> list) {
				// The listener gets the full current list each time, so the views are cleared and
				// rebuilt rather than updated; two records give two buttons, and an empty list
				// shows txt_empty instead.
				scanRes.removeAllViews();

				if (list.isEmpty()) {
					mRootView.findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);
				} else {
					mRootView.findViewById(R.id.txt_empty).setVisibility(View.GONE);

					for (final GpScanRecord scanRecord : list) {

						scanRes.addView(createConnectBtn(scanRecord));
					}
				}
			}
		};

		// The discoverer is created only here; onStart and onStop start and stop it, and
		// connectWithScanRecord finishes it for the chosen record.
		gpCameraDiscoverer = new GpCameraDiscoverer(getActivity(), GpNetworkType.WIFI, discoveryListener);

		return mRootView;
	}


	@Override
	public void onStart() {
		super.onStart();

		// Discovery runs only between onStart and onStop, so it is paused while the dialog is not
		// visible.
		gpCameraDiscoverer.startDiscovery();

		// show the current Wi-Fi network on the button
		WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Button connectCurrent = (Button) mRootView.findViewById(R.id.btn_gopro_connect_current);
		// The network name goes in parentheses after the button text, or "unavailable" when there
		// is no connection info.
		connectCurrent.setText(getString(R.string.gopro_btn_connect_with_current) +
				" (" + (wifiInfo == null ? "unavailable" : wifiInfo.getSSID()) + ")");
		connectCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectCurrent();
			}
		});

		// This flag comes from createInstance. When true, a connect to the current network starts
		// on every onStart, not only the first one.
		boolean forceConnectCurrent = getArguments().getBoolean("force_connect_current", false);
		if (forceConnectCurrent) {
			connectCurrent();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		gpCameraDiscoverer.stopDiscovery();
	}


	@Override
	public void onConnectionStatusChanged(int connectionStatus) {
		// Status callbacks can arrive after the fragment is detached; the view is then left alone.
		if (getActivity() != null) {
			TextView txtStatus = (TextView) mRootView.findViewById(R.id.txt_gopro_connection_progress);
			txtStatus.setText(toString(connectionStatus));
		}
	}


	/**
	 * The connector calls this when the camera needs a PIN. OK passes the typed digits to the
	 * helper, and Cancel calls cancelPair.
	 */
	@Override
	public void onWifiPairingNeeded(final IWifiPairingHelper wifiPairingHelper, int attemptCount) {
		// Ask user for PIN
		final EditText pin = new EditText(getActivity());
		pin.setInputType(InputType.TYPE_CLASS_NUMBER);

		new AlertDialog.Builder(getActivity()).setTitle("Enter PIN").setView(pin).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel
				wifiPairingHelper.cancelPair();
			}
		}).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Enter
				wifiPairingHelper.enterPairingCode(pin.getText().toString());
			}
		}).show();
	}

	// -----------------------------------------------------------------
	// Helpers
	// -----------------------------------------------------------------


	public static GoProDiscoveryDialogFragment createInstance(boolean forceConnectCurrent) {
		// Same as the two-argument form with no extra button.
		return createInstance(null, forceConnectCurrent);
	}

	/**
	 * Puts the optional label and the force flag into the arguments that onCreate and onStart
	 * read; a null label is simply not stored.
	 */
	public static GoProDiscoveryDialogFragment createInstance(String itemSelectable, boolean forceConnectCurrent) {
		GoProDiscoveryDialogFragment goProDiscoveryDialogFragment = new GoProDiscoveryDialogFragment();

		Bundle parms = new Bundle();
		if (itemSelectable != null) {
			parms.putString(DISCOVERY_FINISHED_IS_ADDITIONAL_SELECTED, itemSelectable);
		}
		parms.putBoolean("force_connect_current", forceConnectCurrent);

		goProDiscoveryDialogFragment.setArguments(parms);


		return goProDiscoveryDialogFragment;
	}

	// -----------------------------------------------------------------
	// private helpers
	// -----------------------------------------------------------------


	private void connectCurrent() {
		// The connect call blocks, so it runs off the UI thread; onPreExecute and onPostExecute
		// run on the UI thread to show and hide the status text.
		new AsyncTask<Void, Void, GpConnectionResponse>() {

			@Override
			protected void onPreExecute() {
				TextView txtStatus = (TextView) mRootView.findViewById(R.id.txt_gopro_connection_progress);
				txtStatus.setVisibility(View.VISIBLE);
				txtStatus.setText(R.string.gopro_connecting_connecting);
			}

			@Override
			protected GpConnectionResponse doInBackground(Void... params) {
				GpConnectionResponse response = null;

				try {
					response = mGpConnector.connectOnCurrentWiFiNetwork(GoProDiscoveryDialogFragment.this);

				} catch (InterruptedException e) {

				}

				return response;
			}

			@Override
			protected void onPostExecute(GpConnectionResponse gpConnectionResponse) {
				mRootView.findViewById(R.id.txt_gopro_connection_progress).setVisibility(View.GONE);
				onConnectionResult(gpConnectionResponse);
			}
		}.execute();

	}

	/**
	 * Successful and failed responses differ in their side effects, and both check that the
	 * fragment is still attached before touching the UI.
	 */
	private void onConnectionResult(GpConnectionResponse gpConnectionResponse) {
		if (gpConnectionResponse.isSuccess()) {
			//connection OK
			TrackAttackApp.getInstance().setActiveGoProGuid(gpConnectionResponse.getCamera().getGuid());

			// This uses the root view's context rather than getActivity, so the broadcast still
			// goes out if the fragment has been detached meanwhile.
			LocalBroadcastManager.getInstance(mRootView.getContext()).sendBroadcast(new Intent(DISCOVERY_FINISHED));

			if (getActivity() != null) {
				dismiss();
			}
		} else {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "Couldn't connect. Error: " + gpConnectionResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
			// The error is logged even when detached, when no toast can be shown.
			Timber.e("Couldn't connect. Error: " + gpConnectionResponse.getErrorMessage());

		}
	}

	/**
	 * Turns a status code into display text. TIMEOUT shares the error text, and any other code
	 * gets its number added, for example 7 gives the error text plus "-7". When detached it
	 * returns "-", since getString needs an attached fragment.
	 */
	private String toString(int connectionStatus) {
		String con;
		if (getActivity() != null) {
			switch (connectionStatus) {
				case CONNECTED:
					con = getString(R.string.gopro_connecting_connected);
					break;
				case CONNECTING:
					con = getString(R.string.gopro_connecting_connecting);
					break;
				case DISCONNECTED:
					con = getString(R.string.gopro_connecting_disconnected);
					break;
				case TIMEOUT:
					con = getString(R.string.gopro_connecting_error);
					break;
				default:
					con = getString(R.string.gopro_connecting_error) + "-" + connectionStatus;
			}
		} else {
			con = "-";
		}
		return con;
	}


	private Button createConnectBtn(final GpScanRecord gpScanRecord) {

		Button b = new Button(getActivity());
		b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The button label is the record's display name followed by its key, as "Name [key]".
		b.setText(gpScanRecord.getDisplayName() + " [" + gpScanRecord.getKey() + "]");

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectWithScanRecord(gpScanRecord);
			}
		});

		return b;
	}

	private void connectWithScanRecord(GpScanRecord gpScanRecord) {
		// finish turns the chosen record into the request that the background task hands to the
		// connector.
		final GpConnectionRequest connectionRequest = gpCameraDiscoverer.finish(gpScanRecord);

		new AsyncTask<Void, Void, GpConnectionResponse>() {

			@Override
			protected void onPreExecute() {
				TextView txtStatus = (TextView) mRootView.findViewById(R.id.txt_gopro_connection_progress);
				txtStatus.setVisibility(View.VISIBLE);
				txtStatus.setText(R.string.gopro_connecting_connecting);
			}

			@Override
			protected GpConnectionResponse doInBackground(Void... params) {
				GpConnectionResponse response;

				try {
					response = mGpConnector.connect(connectionRequest, GoProDiscoveryDialogFragment.this);

				} catch (InterruptedException e) {
					// An interruption becomes a failed response holding the exception text and the
					// request, so onConnectionResult still gets a non-null response.
					response = new GpConnectionResponse(false, 0, e.toString() + e.getMessage(), connectionRequest);
				}

				return response;
			}

			@Override
			protected void onPostExecute(GpConnectionResponse gpConnectionResponse) {
				mRootView.findViewById(R.id.txt_gopro_connection_progress).setVisibility(View.GONE);
				onConnectionResult(gpConnectionResponse);
			}
		}.execute();
	}


}
