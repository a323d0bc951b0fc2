/*
 * Shows the available track configurations as a list and starts a session for the one tapped.
 * Trial builds first show a dialog that counts the remaining test drives for that configuration
 * and offers an upgrade. Fun runs go straight to the race screen with no track, and other
 * configurations open track selection. Either way the choice is stored on the application
 * singleton before the next screen starts. Configurations load in the background when the
 * application has none, and tapping the empty view retries the load.
 */
package com.dalnevan.trackattack.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dalnevan.trackattack.AppUpgradeLevel;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.activity.SelectTrackActivity2;
import com.dalnevan.trackattack.adapters.TrackConfigurationAdapter;
import com.dalnevan.trackattack.async.LoadRaceConfigurationsAsyncTask;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.utils.FlurryUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.UIUtils;

public class DriveFragment extends SherlockListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getListView() and getView() are available here.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                RM_RaceTrackConfiguration tType = ((TrackConfigurationAdapter) getListAdapter()).getItem(arg2);

                // Only trial builds are gated; any other build level runs the session directly.
                if (TrackAttackApp.getInstance().getAppBuildType() == AppUpgradeLevel.TRIAL) {
                    createTrialWarningDialog(tType).show();
                } else {
                    doRunSessionType(tType);
                }
            }
        });

        getView().findViewById(android.R.id.empty).setOnClickListener(txtEmptyClick);
    }

    private void doRunSessionType(RM_RaceTrackConfiguration tType) {
        // Saved on the application instance before either activity starts.
        TrackAttackApp.getInstance().setSelectedTrackType(tType);

        if (tType.isFunRun()) {
            // Clears any previously selected track and switches recording to fun-run mode before
            // opening the race screen directly.
            TrackAttackApp.getInstance().setSelectedRm_RaceTrack(null);
            TrackAttackApp.getInstance().setRecordingMode(TrackMode.FUN_RUN);

            FlurryUtils.recordingScreenOpened(FlurryUtils.RaceStartSource.DRIVE_SCREEN);
            startActivity(new Intent(getActivity(), RaceActivity.class));
        } else {
            startActivity(new Intent(getActivity(), SelectTrackActivity2.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing or empty adapter is replaced, and configurations are fetched only when the
        // application has none cached; a non-empty adapter is just told to refresh.
        if (getListAdapter() == null || getListAdapter().getCount() == 0) {
            setListAdapter(new TrackConfigurationAdapter(getActivity()));

            if (TrackAttackApp.getInstance().getRaceConfigs().isEmpty()) {
                new LoadRaceConfigurationsAsyncTask(
                        (TextView) getView().findViewById(android.R.id.empty),
                        (TrackConfigurationAdapter) getListAdapter(),
                        txtEmptyClick).execute();
            }
        } else {
            ((TrackConfigurationAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Retries loading on tap, handing itself to the task along with the empty view and adapter.
     */
    View.OnClickListener txtEmptyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new LoadRaceConfigurationsAsyncTask(
                    (TextView) getView().findViewById(android.R.id.empty),
                    (TrackConfigurationAdapter) getListAdapter(),
                    this).execute();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drive, container, false);
        UIUtils.setCommonFontCascade(v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen view on every start, including returns from other activities.
        GAUtils.sendView("HomeScreen");
    }


    private Dialog createTrialWarningDialog(final RM_RaceTrackConfiguration raceconfig) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setTitle(R.string.lbl_trial_dialog_name);
        // Each configuration allows three saved trial sessions; for example 1 saved gives left =
        // 2, showing the can-run message and a test-drive button, while 3 or more saved gives 0 or
        // less, showing only the expired message and the upgrade button.
        int left = 3 - PreferenceStorage.getTrialSessionSaves(raceconfig.getConfigurationID(), getActivity());

        bld.setMessage(getString(left > 0 ? R.string.lbl_trial_dialog_message_can_run : R.string.lbl_trial_dialog_message_expired));

        // The upgrade action casts the host to MainActivity, so this dialog assumes that activity
        // hosts the fragment.
        bld.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((MainActivity) getActivity()).goToUpgrade();
            }
        });

        if (left > 0) {
            // Test drive runs the session the same way a full build does.
            bld.setNegativeButton(R.string.btn_test_drive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    doRunSessionType(raceconfig);
                }
            });
        }

        return bld.create();
    }
}
