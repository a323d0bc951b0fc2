/*
 * Pairs the network types to use with the connectables to try, keeping both references exactly as
 * given and returning them unchanged from the getters.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;

import java.util.EnumSet;

public class GpConnectionRequest {

    private final EnumSet<GpNetworkType> networkTypes;
    private final Iterable<? extends IConnectable> connectables;

    public GpConnectionRequest(EnumSet<GpNetworkType> networkTypes, Iterable<? extends IConnectable> connectables) {
        this.networkTypes = networkTypes;
        this.connectables = connectables;
    }

    public EnumSet<GpNetworkType> getNetworkTypes() {
        return networkTypes;
    }

    public Iterable<? extends IConnectable> getConnectables() {
        return connectables;
    }
}
