/*
 * Outcome of a connection request, always carrying the originating request so callers can match
 * them. The first constructor records a caller-chosen success flag, status and error message with
 * no camera. The second records a connected camera with CONNECTED status and no message.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import android.support.annotation.NonNull;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;

public class GpConnectionResponse {
    private final boolean success;
    private final GoProCamera camera;
    private final int status;
    private final String errorMessage;

    private final GpConnectionRequest request;

    /**
     * success comes straight from the argument, so this constructor can report success while the
     * camera is null.
     */
    public GpConnectionResponse(boolean success, int errorStatus, String errorMessage, @NonNull GpConnectionRequest request) {
        this.success = success;
        this.status = errorStatus;
        this.errorMessage = errorMessage;
        this.camera = null;
        this.request = request;
    }

    public GpConnectionResponse(GoProCamera camera, @NonNull GpConnectionRequest request) {
        this.camera = camera;
        this.status = IConnectionListener.CONNECTED;
        this.errorMessage = null;
        this.success = true;
        this.request = request;
    }

    public GpConnectionRequest getRequest() {
        return request;
    }

    public boolean isSuccess() {
        return success;
    }

    public GoProCamera getCamera() {
        return camera;
    }

    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
