/*
 * Contract for a receiver of metadata, handed over as one byte array.
 */
package com.torterex.wsdk.domain.streaming.contract;

public interface IMetaDataConsumer {
    void handleMetaData(byte[] metaData);
}
