/*
 * Builds a link post summarizing a race and opens the share dialog on the host activity. The post
 * has a title, a caption of stats and a fixed image. The stats come from the race itself, and the
 * top speed comes from the app's selected location store.
 */
package com.dalnevan.trackattack.utils;

import android.app.Activity;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.remote.RM_Race;

import java.util.Locale;

public class FacebookUtils {

    private FacebookUtils() {
    }

    /**
     * The title uses the race duration as timer text and the track name, or FUN RUN when the race
     * has no track.
     */
    public static void postRace(RM_Race race, Activity host) {
        //overview
        String name = String.format(Locale.US, host.getString(R.string.msg_fb_post_name_template_2),
                TimerUtils.milisecondsToTextTime(race.getDuration().intValue()),
                race.getTrack() == null ? "FUN RUN" : race.getTrack().getName());

        // Stays a dash when no locations are selected. Otherwise the top speed from the location
        // stats is converted to national units.
        String topSpeed = host.getString(R.string.common_dash);
        if (TrackAttackApp.getInstance().getSelectedLocations() != null) {
            AbstractLocationStore.LocationStats stats =
                    TrackAttackApp.getInstance().getSelectedLocations().getStats(race);
            topSpeed = NationalUtils.toNationalSpeedStringFromMps(stats.getTopSpeed(), host, false);
        }

        String fl;
        if (race.getFastestLap() != null) {
            fl = TimerUtils.formatTimerTime(race.getFastestLap().getDuration());
        } else {
            fl = "-";
        }
        // Caption arguments, in order: lap count, fastest lap time or "-", top speed, and the app
        // version name.
        String caption = String.format(Locale.US, host.getString(R.string.msg_fb_post_template_2),
                race.getLaps().size(), fl, topSpeed, TrackAttackApp.getInstance().getVersionName());

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://racesharing.example/?raceid=" + race.getRaceID()))
                .setContentTitle(name)
                .setContentDescription(caption)
                .setImageUrl(Uri.parse("http://www.images.example/files/FacebookPostIcon.png"))
                .build();

        ShareDialog.show(host, linkContent);
    }
}
