/*
 * Lists track configurations with their name and icon. In trial builds it also shows how many
 * trial sessions are left for each configuration. The list is filled once, at construction, from
 * the configurations held by the application instance. The remaining count is derived from the
 * per-configuration save count kept in preferences.
 */
package com.dalnevan.trackattack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevan.trackattack.AppUpgradeLevel;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.UIUtils;

import java.util.Locale;

public class TrackConfigurationAdapter extends ArrayAdapter<RM_RaceTrackConfiguration> {

    public TrackConfigurationAdapter(Context context) {
        super(context,0);

        // When there is no application instance the adapter starts empty, and nothing is added
        // later by this class.
        if (TrackAttackApp.getInstance() != null) {
            for (RM_RaceTrackConfiguration config : TrackAttackApp.getInstance().getRaceConfigs()) {
                add(config);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_track_type, parent, false);

            UIUtils.setCommonFontCascade(convertView);
        }

        final RM_RaceTrackConfiguration targetType = getItem(position);
        final TextView name = (TextView)convertView.findViewById(R.id.txt_track_type);
        final ImageView icon = (ImageView)convertView.findViewById(R.id.img_icon);

        final TextView trialLeft = (TextView)convertView.findViewById(R.id.txt_trial_sessions_left);

        name.setText(targetType.getConfiguration());
        icon.setImageResource(targetType.getImageResId());

        // The build type is read for every row, so the counter's visibility is set each time and a
        // recycled view cannot keep the other state.
        if (TrackAttackApp.getInstance().getAppBuildType() == AppUpgradeLevel.TRIAL){
            // The remaining count is 3 minus the saves recorded for this configuration id, and it
            // is formatted into the resource string with Locale.US. For example, one stored save
            // shows 2.
            String left = String.format(Locale.US,
                    getContext().getString(R.string.lbl_trial_sessions_left),
                    3 - PreferenceStorage.getTrialSessionSaves(targetType.getConfigurationID(), getContext()));
            trialLeft.setText(left);
            trialLeft.setVisibility(View.VISIBLE);
        }
        else{
            trialLeft.setVisibility(View.GONE);
        }

        return convertView;
    }
}
