/*
 * Immutable outcome of a command: a success flag, an optional typed payload and an error message,
 * set once in a constructor and only read afterwards.
 */
package com.torterex.wsdk.domain.camera.operation;

public class CameraCommandResult<T> {
    /**
     * Raw type, so one shared instance serves every result type; it has null data and an empty
     * error message.
     */
    public static final CameraCommandResult FAIL = new CameraCommandResult(false);

    private final boolean success;
    private final T data;
    private final String errorMessage;

    /**
     * The only constructor that takes a message; it always builds a failure with null data.
     */
    public CameraCommandResult(String errorMessage) {
        this.errorMessage = errorMessage;
        this.success = false;
        data = null;
    }

    public CameraCommandResult(boolean success) {
        this(success, null);
    }

    public CameraCommandResult(boolean success, T data) {
        this.success = success;
        this.data = data;
        // An empty message rather than null, so results built here never return null from
        // getErrorMessage.
        this.errorMessage = "";
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() { return errorMessage; }
}
