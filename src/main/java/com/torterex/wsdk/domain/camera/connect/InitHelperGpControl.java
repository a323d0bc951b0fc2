/*
 * Loads a camera definition over HTTP. fetchSettings is called, and a 2xx body is parsed by
 * CameraDefinitionHelper into a CameraDefinition. A non-2xx code, a NeedsRetryException, a socket
 * timeout or a connect failure leads to a one-second sleep and a recursive retry, up to
 * MAX_RETRIES tries. The public method logs interruption and other IO errors and then returns
 * null. Camera info can also be read by sending "info" and parsing the JSON with Gson.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.torterex.common.GPStreamUtil;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.response.CameraHttpResponse;
import com.torterex.wsdk.domain.camera.setting.GsonCameraInfoResponse;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class InitHelperGpControl {

    private static final String TAG = InitHelperGpControl.class.getSimpleName();
    private static final boolean VERBOSE = false;

    private static final int MAX_RETRIES = 3;
    private final Context context;
    private final ILabelLookup labelLookup;
    private final CameraDefinitionHelper definitionHelper;

    public InitHelperGpControl(Context context, ILabelLookup labelLookup){
        this.context = context;
        // A null lookup is replaced by ILabelLookup.EMPTY, so later calls never receive null.
        this.labelLookup = labelLookup == null ? ILabelLookup.EMPTY: labelLookup;
        this.definitionHelper = new CameraDefinitionHelper();
    }

    /**
     * Counting starts at 1, which gives three tries with MAX_RETRIES of 3. The result is the
     * parsed definition, or null when every try fails or an exception ends the fetch.
     */
    public CameraDefinition fetchCameraDefinition(GpControlHttpCommandSender commandSender) {
        CameraDefinition definition = null;
        try {
            definition = fetchCameraDefinitionWithRetry(commandSender, 1);
        } catch (InterruptedException e) {
            Log.w(TAG, "fetchCameraDefinition: interrupted", e);
            // Restores the interrupt flag that was cleared when the exception was thrown, so
            // callers can still see it.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            Log.w(TAG, "fetchCameraDefinition: unable to fetch settings", e);
        }
        if(definition != null) {
            if(isDefinitionValid(definition)){
                return definition;
            }
        }
        return definition;
    }

    private CameraDefinition fetchCameraDefinitionWithRetry(GpControlHttpCommandSender commandSender,
                                                            final int retries)
            throws InterruptedException, IOException {
        // Example: a call with 1 tries at 1, 2 and 3, and the call with 4 returns null without
        // sending a request.
        if (retries > MAX_RETRIES) {
            return null;
        } else {
            try {
                HttpResponse response = commandSender.fetchSettings();
                // Integer division by 100 maps 200 through 299 to 2. A 404 gives 4 and is retried
                // like a timeout.
                if (!(response.getResponseCode() / 100 == 2)) {
                    throw new CameraDefinitionHelper.NeedsRetryException();
                }

                // A parse failure that throws NeedsRetryException is caught below and retried in
                // the same way.
                return parseCameraDefinition((byte[]) response.getBody());
            } catch (CameraDefinitionHelper.NeedsRetryException retryException) {
                Log.d(InitCameraCommand.TAG, "gpControl fetch settings - timeout exception. Is camera off?");
                // An interrupt during this sleep throws InterruptedException up to
                // fetchCameraDefinition.
                Thread.sleep(1000);
                return fetchCameraDefinitionWithRetry(commandSender, retries + 1);
            } catch (SocketTimeoutException e) {
                Log.d(InitCameraCommand.TAG, "gpControl fetch settings - timeout exception. Is camera off?");
                Thread.sleep(1000);
                return fetchCameraDefinitionWithRetry(commandSender, retries + 1);
            } catch (ConnectException e) {
                Log.d(InitCameraCommand.TAG, "gpControl fetch settings - timeout exception. Is camera off?");
                Thread.sleep(1000);
                return fetchCameraDefinitionWithRetry(commandSender, retries + 1);
            }
        }
    }

    private CameraDefinition parseCameraDefinition(byte[] body) throws CameraDefinitionHelper.NeedsRetryException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        // Camera info is passed as null because this path builds the definition from the settings
        // body alone.
        return definitionHelper.createCameraDefinition(context, in, labelLookup, null);
    }

    /**
     * Sends "info" with no delay until a non-null info is parsed. retries runs from 0 to 3, so
     * there are at most four sends, and the result is null if all fail.
     */
    private GsonSettingModels.CameraInfo fetchCameraInfo(GpControlHttpCommandSender commandSender) {
        GsonSettingModels.CameraInfo mGsonCameraInfo = null;

        int retries = 0;
        do{
            CameraHttpResponse response = commandSender.sendCommandWithResponse("info");
            if(response.isSuccess()){
                InputStreamReader inputStreamReader = null;
                try {
                    // read camera info HTTP DOC
                    inputStreamReader = new InputStreamReader(new ByteArrayInputStream(response.getResponse()));
                    Gson gson = new Gson();
                    // Only the info field of the parsed response is kept; a null parse leaves the
                    // result null, so the loop repeats.
                    GsonCameraInfoResponse cameraInfoResponse = gson.fromJson(inputStreamReader, GsonCameraInfoResponse.class);
                    if(cameraInfoResponse != null) {
                        mGsonCameraInfo = cameraInfoResponse.info;
                    }
                }
                catch(Throwable tr) {
                    Log.e(TAG, "getCameraInfo: error, unable to get camera info", tr);
                }

                GPStreamUtil.closeQuietly(inputStreamReader);
            }
            retries++;
        }while(mGsonCameraInfo == null && retries <= MAX_RETRIES);

        return mGsonCameraInfo;
    }

    private boolean isDefinitionValid(CameraDefinition definition) {
        return false;
    }

    private boolean isHttpNotFound(int responseCode) {
        // True only for HTTP 404.
        return (responseCode == 404);
    }
}
