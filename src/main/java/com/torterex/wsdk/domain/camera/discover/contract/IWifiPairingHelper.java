package com.torterex.wsdk.domain.camera.discover.contract;

/**
 * Handed to the app when a camera asks for its PIN.
 */
public interface IWifiPairingHelper {

    void enterPairingCode(String pin);

    void cancelPair();
}
