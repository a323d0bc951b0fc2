/*
 * Extends the status parse with two flags read from the same JSON object, success and valid. Each
 * flag is true only when its key holds the integer 1.
 */
package com.torterex.wsdk.domain.camera.response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteChapterResponse extends StatusResponseException {
    private static final String KEY_SUCCESS = "success"; //$NON-NLS-1$
    private static final String KEY_VALID = "valid"; //$NON-NLS-1$
    /**
     * Returned by createFailedResponse as one shared instance, with status -1, pass false and
     * valid true.
     */
    private static final DeleteChapterResponse FAILED_RESPONSE2 = new DeleteChapterResponse();

    public static DeleteChapterResponse createFailedResponse() {
        return FAILED_RESPONSE2;
    }

    private boolean mPass = false;
    private boolean mValid = true;

    public DeleteChapterResponse() {
        this(STATUS_UNDEFINED, false, true);
    }

    public DeleteChapterResponse(int status, boolean pass, boolean valid) {
        super(status);
        mPass = pass;
        mValid = valid;
    }

    @Override
    public DeleteChapterResponse fill(String json) {
        super.fill(json);
        // The flags are read only when the parsed status is zero or more. A null json, or a
        // missing or unparseable status, leaves the flags at their earlier values.
        if (getStatus() >= 0) {
            int passValue = 0;
            int validValue = 0;

            JSONObject jsonObject;
            // Malformed JSON clears both flags, so no earlier values are reported.
            try {
                jsonObject = new JSONObject(json);
                // optInt defaults a missing key to 0, which gives false. For example,
                // {"status":0,"success":1,"valid":0} yields success true and valid false.
                passValue = jsonObject.optInt(KEY_SUCCESS, 0);
                mPass = (passValue == 1) ? true : false;
                validValue = jsonObject.optInt(KEY_VALID, 0);
                mValid = (validValue == 1) ? true : false;
            } catch (JSONException e) {
                mPass = false;
                mValid = false;
            }
        }
        return this;
    }

    public boolean isSuccess() {
        return mPass;
    }

    public boolean isValid() {
        return mValid;
    }

}
