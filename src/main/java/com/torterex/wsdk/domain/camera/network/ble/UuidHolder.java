/*
 * Exposes the single UUID that an implementing type stands for.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

public interface UuidHolder
{
	UUID getUuid();
}
