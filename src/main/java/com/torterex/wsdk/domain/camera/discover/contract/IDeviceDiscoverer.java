/*
 * Contract for a scanner that reports results to a listener between startDiscovery and
 * stopDiscovery; EMPTY is a raw-typed instance that ignores every call.
 */
package com.torterex.wsdk.domain.camera.discover.contract;

public interface IDeviceDiscoverer<T> {

    IDeviceDiscoverer EMPTY = new IDeviceDiscoverer() {

        @Override
        public void startDiscovery(IDiscoveryListener listener) {

        }

        @Override
        public void stopDiscovery() {

        }

        @Override
        public void reset() {

        }
    };

    void startDiscovery(IDiscoveryListener<T> listener);

    void stopDiscovery();

    /**
     * reset any internal state to prepare for new discovery operation
     */
    void reset();

}
