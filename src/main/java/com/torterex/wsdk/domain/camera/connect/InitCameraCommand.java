/*
 * A command that fetches a camera definition, with one execute overload per sender type. Each
 * overload delegates to the matching init helper built in the constructor. GpControl and legacy
 * helpers signal failure with null, BLE signals it with the EMPTY definition, and every failure
 * returns the one shared FAILED_RESULT.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.InitHelperLegacy;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;

public class InitCameraCommand extends CameraCommandBase<CameraDefinition>
{
    public static final String TAG = InitCameraCommand.class.getSimpleName();

    /**
     * One shared failure instance, carrying CameraDefinition.EMPTY instead of null data.
     */
    private static final CameraCommandResult<CameraDefinition> FAILED_RESULT =
        new CameraCommandResult<CameraDefinition>(false, CameraDefinition.EMPTY);

    private final Context context;

    /**
     * All three helpers are built when the command is constructed, although each execute call uses
     * only one of them.
     */
    private final InitHelperGpControl gpControlHelper;
    private final InitHelperLegacy legacyHelper;
    private final InitHelperBle bleHelper;

    public InitCameraCommand(Context context, ILabelLookup labelLookup)
    {
        this.context = context;
        gpControlHelper = new InitHelperGpControl(context, labelLookup);
        legacyHelper = new InitHelperLegacy(context);
        bleHelper = new InitHelperBle(context, labelLookup);
    }

    @Override
    public String getCommandKey()
    {
        // This is the same key that CameraDefinitionHelper adds to the WiFi command set for
        // schemas before 2.0.
        return "GPCAMERA_GENERIC";
    }

    @Override
    public CameraCommandResult<CameraDefinition> execute(GpControlHttpCommandSender sender)
    {
        Log.d(TAG, "fetching camera definition...");
        CameraDefinition definition = gpControlHelper.fetchCameraDefinition(sender);
        Log.d(TAG, "fetch camera definition success: " + (definition != null));
        // A null definition from the GpControl helper becomes the shared failure result. Any other
        // definition is wrapped as a success.
        return definition == null ? FAILED_RESULT :  new CameraCommandResult<CameraDefinition>(true, definition);
    }

    @Override
    public CameraCommandResult<CameraDefinition> execute(LegacyCameraCommandSender sender)
    {
        CameraDefinition definition = legacyHelper.fetchCameraDefinition(sender);
        Log.d(TAG, "fetch camera definition: " + (definition != null));
        return definition == null ? FAILED_RESULT :  new CameraCommandResult<CameraDefinition>(true, definition);
    }

    @Override
    public CameraCommandResult<CameraDefinition> execute(BleCommandSender sender)
    {
        CameraDefinition definition = bleHelper.fetchCameraDefinition(sender);
        // The BLE helper signals failure by returning the EMPTY instance itself, so the check
        // compares by reference, not with null.
        return CameraDefinition.EMPTY == definition
                ? FAILED_RESULT :  new CameraCommandResult<CameraDefinition>(true, definition);
    }
}
