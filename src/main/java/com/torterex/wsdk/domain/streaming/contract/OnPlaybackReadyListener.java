package com.torterex.wsdk.domain.streaming.contract;

/**
 * Interface used by the Downloaders to notify their listeners when buffering completes.
 */
public interface OnPlaybackReadyListener {
    /**
     * Neither callback takes arguments, so onError carries no cause.
     */
    public void onPlaybackReady();

    public void onError();
}
