package com.dalnevan.trackattack.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.upgrade.UpgradesList;
import com.dalnevan.trackattack.recording.RecordingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RaceActivityTest {

    @After
    public void destroyServices() {
        RecordingSession.destroyServices();
    }

    @Test
    public void lapTimerCameraButtonOffersTheUpgradeTab() {
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        new UpgradesList(2).saveToPreferences(PreferenceManager.getDefaultSharedPreferences(TrackAttackApp.getInstance())); // lap timer bought
        session.activity.findViewById(R.id.btn_toggle_cam).performClick();
        RecordingSession.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecordingSession.idle();

        Intent main = shadowOf(session.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MainActivity.MAIN_FRAGMENT_UPGRADE, main.getIntExtra(MainActivity.TARGET_FRAGMENT_EXTRA, -1));
    }
}
