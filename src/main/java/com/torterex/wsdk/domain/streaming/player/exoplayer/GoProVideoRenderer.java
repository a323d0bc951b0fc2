/*
 * Configures ExoPlayer's MediaCodec video renderer for scale-to-fit output with a 2000 ms allowed
 * joining time. Events go through the controller's handler to the controller, and dropped frames
 * are reported once the count reaches 1.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.content.Context;
import android.media.MediaCodec;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.torterex.common.VersionUtil;

public class GoProVideoRenderer extends MediaCodecVideoTrackRenderer {

    public GoProVideoRenderer(final Context context,
                              final SampleSource source,
                              final ExoPlayerController player) {
        super(context, source, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                2000, player.getEventHandler(), player, 1);
    }

    @Override
    protected boolean canReconfigureCodec(MediaCodec codec, boolean codecIsAdaptive, MediaFormat oldFormat, MediaFormat newFormat) {
        // Below Android 4.3 codec reconfiguration is refused, so a format change makes the base
        // renderer set up a new codec instead.
        return VersionUtil.hasJellyBeanMR2() ? super.canReconfigureCodec(codec, codecIsAdaptive, oldFormat, newFormat) : false;
    }
}
