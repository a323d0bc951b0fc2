/*
 * Holds the IP address of the camera for HTTP command senders, fixed at construction and readable
 * by subclasses and callers.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

public abstract class HttpSenderBase implements ICameraCommandSender {
	
	protected final String ipAddress;
	
	protected HttpSenderBase(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public String getIpAddress() {
		return this.ipAddress;
	}
}
