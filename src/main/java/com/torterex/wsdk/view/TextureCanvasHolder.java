/*
 * Wraps a TextureView so a streamer can render into it. It listens to the view's SurfaceTexture
 * lifecycle and builds a Surface when the texture becomes available. Ready and destroyed events go
 * to one replaceable listener, and the current size is tracked alongside. A listener set after the
 * texture is already available is told at once about the existing surface.
 */
package com.torterex.wsdk.view;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.OnSurfaceStatusChangedListener;

/**
 * A simple canvas holder, provides surface provider for a {@link TextureView}.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class TextureCanvasHolder implements ICanvasHolder {

    public static final String TAG = TextureCanvasHolder.class.getSimpleName();

    /**
     * No-op listener used until a real one is set, and whenever null is passed, so the callbacks
     * never need a null check.
     */
    private static OnSurfaceStatusChangedListener DEFAULT_SURFACE_LISTENER = new OnSurfaceStatusChangedListener() {
        @Override
        public void onSurfaceReady(Surface surface, int width, int height) {

        }

        @Override
        public void onSurfaceDestroyed() {

        }
    };

    private TextureView textureView;
    private Surface surface;
    private Object surfaceLock = new Object();
    int surfaceWidth;
    int surfaceHeight;

    private OnSurfaceStatusChangedListener surfaceListener = DEFAULT_SURFACE_LISTENER;

    public TextureCanvasHolder(TextureView textureView) {
        Log.d(TAG, "holder/view, " + this.toString() + "," + textureView.toString());
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                synchronized (surfaceLock) {
                    Log.d(TAG, "onSurfaceTextureAvailable holder,w/h, " + this.toString() + "," + width + "," + height);
                    // release any previous surface before creating a new one
                    releaseSurface();
                    // Creation runs under surfaceLock. The listener is called before surfaceWidth
                    // and surfaceHeight are updated, so those fields still hold the earlier size
                    // while it runs.
                    surface = new Surface(surfaceTexture);

                    surfaceListener.onSurfaceReady(surface, width, height);
                    surfaceWidth = width;
                    surfaceHeight = height;
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log.d(TAG, "onSurfaceTextureDestroyed");
                // Zero size marks the texture as gone. The listener hears about the loss before
                // the Surface is released, so it can stop drawing while the Surface still exists.
                surfaceWidth = 0;
                surfaceHeight = 0;
                surfaceListener.onSurfaceDestroyed();
                releaseSurface();
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    @Override
    public View getView() {
        return textureView;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void setSurfaceListener(OnSurfaceStatusChangedListener surfaceListener) {
        this.surfaceListener = surfaceListener == null ? DEFAULT_SURFACE_LISTENER : surfaceListener;
        // Readiness comes from the view, not from the cached Surface. A listener registered late
        // gets the cached Surface and size replayed immediately.
        if(isSurfaceReady()) {
            this.surfaceListener.onSurfaceReady(surface, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public boolean isSurfaceReady() {
        return textureView.isAvailable();
    }

    /**
     * Nulling the field after release makes repeated calls harmless, so each Surface is released
     * only once.
     */
    private void releaseSurface() {
        if( surface != null ) {
            Log.d(TAG, "mSurface.release");
            surface.release();
            surface = null;
        }
    }
}
