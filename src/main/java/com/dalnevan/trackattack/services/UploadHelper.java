/*
 * Schedules repeating wake-up alarms that start the metadata and video upload services, and offers
 * helpers that start the sync and upload services directly. Receiving any broadcast sets both
 * alarms again. Each setup cancels the previous alarm before scheduling a new one, which works
 * because every call builds an equivalent PendingIntent for the same service with request code 0.
 */
package com.dalnevan.trackattack.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class UploadHelper extends BroadcastReceiver {
    /**
     * Repeat interval in milliseconds: 10000 means the alarm fires every 10 seconds after its
     * first trigger.
     */
    private static final long WAKE_UP_PERIOD = 10000;

    @Override
    public void onReceive(Context context, Intent intent) {
        UploadHelper.setUpVideoUploadAlarms(context);
        UploadHelper.setUpMetadataUploadAlarms(context);
    }

    public static void setUpVideoUploadAlarms(Context context) {
        cancelVideoUploadAlarms(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 30);
        // RTC_WAKEUP can wake the device; the first trigger is 30 seconds from now by wall clock,
        // then the alarm repeats every WAKE_UP_PERIOD.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), WAKE_UP_PERIOD, createPIForVideoUploader(context));
    }

    public static void setUpMetadataUploadAlarms(Context context) {
        cancelMetadataUploadAlarms(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 30);
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), WAKE_UP_PERIOD, createPIForMetadataUploader(context));
    }

    /**
     * Called at the start of each metadata upload run, so only the rescheduling in that run's
     * finally block keeps the alarm going.
     */
    public static void cancelMetadataUploadAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createPIForMetadataUploader(context));
    }

    public static void cancelVideoUploadAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createPIForVideoUploader(context));
    }

    public static void runRaceSync(Context caller) {
        Intent intent = new Intent(caller, RacesSyncService.class);
        caller.startService(intent);
    }

    public static void runMetadataUpload(Context host) {
        Intent intentService = new Intent(host, MetadataUploaderIntentService.class);
        host.startService(intentService);
    }

    public static void runVideoUpload(Context host) {
        Intent intentService = new Intent(host, VideoUploadService.class);
        host.startService(intentService);
    }

    /**
     * FLAG_UPDATE_CURRENT and the fixed request code 0 make repeated calls match the same pending
     * intent, which lets cancel remove the alarm set earlier.
     */
    private static PendingIntent createPIForMetadataUploader(Context ctx) {
        Intent intentService = new Intent(ctx, MetadataUploaderIntentService.class);
        return PendingIntent.getService(ctx, 0, intentService, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createPIForVideoUploader(Context ctx) {
        Intent intentService = new Intent(ctx, VideoUploadService.class);
        return PendingIntent.getService(ctx, 0, intentService, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
