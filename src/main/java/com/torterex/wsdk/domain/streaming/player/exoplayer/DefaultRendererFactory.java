/*
 * Builds the video renderer for the controller over the given sample source. It passes the stored
 * context and the controller itself, and the renderer takes its event handler and listener from
 * the controller.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer.SampleSource;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DefaultRendererFactory implements IVideoRendererFactory{

    private final Context context;

    public DefaultRendererFactory(Context context) {
        this.context = context;
    }

    @Override
    public GoProVideoRenderer createVideoRenderer(SampleSource sampleSource, ExoPlayerController player) {
        return new GoProVideoRenderer(context, sampleSource, player);
    }
}
