/*
 * Carries a status code read from the "status" key of a JSON object, as an exception. The message
 * is built from the code at construction. fill updates the code and returns this, or returns a
 * shared failed instance when the JSON is malformed.
 */
package com.torterex.wsdk.domain.camera.response;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponseException extends Exception {
    private static final long serialVersionUID = 4835353218066770058L;

    private static final String KEY_STATUS = "status"; //$NON-NLS-1$
    private static final StatusResponseException FAILED_RESPONSE = new StatusResponseException();
    /**
     * Marks an absent status. DeleteChapterResponse reads flags only when the status is zero or
     * more.
     */
    static final int STATUS_UNDEFINED = -1;
    private int mStatus;

    public static StatusResponseException createFailedResponse() {
        return FAILED_RESPONSE;
    }

    public StatusResponseException() {
        this(STATUS_UNDEFINED);
    }

    public StatusResponseException(int status) {
        // The message is fixed here, so a later fill changes getStatus() but not getMessage().
        super("status: " + status);
        mStatus = status;
    }

    public StatusResponseException fill(String json) {
        // Starts from the shared failed instance; only null input or parseable JSON switches the
        // result to this. On malformed JSON, mStatus keeps its previous value.
        StatusResponseException response = createFailedResponse();
        if (json == null) {
            mStatus = STATUS_UNDEFINED;
            response = this;
        } else {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
                // A JSON object without "status" gives -1.
                mStatus = jsonObject.optInt(KEY_STATUS, STATUS_UNDEFINED);
                response = this;
            } catch (JSONException e) {
            }
        }
        return response;
    }

    public int getStatus() {
        return mStatus;
    }
}
