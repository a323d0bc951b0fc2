/*
 * Contract for objects that subscribe a camera to status ids, report whether they handle an id,
 * and release their resources when finished.
 */
package com.torterex.wsdk.domain.camera.status;

import com.torterex.wsdk.domain.camera.GoProCamera;

public interface IStatusUpdater {
	/**
	 * No-op instance that supports no status id, so a caller that checks supportsStatus first
	 * never registers anything with it.
	 */
	public static final IStatusUpdater EMPTY = new IStatusUpdater() {

		@Override
		public void registerStatus(int statusId, GoProCamera camera) {
		}

		@Override
		public void unregisterStatus(int statusId) {
		}

		@Override
		public boolean supportsStatus(int statusId) {
			return false;
		}

		@Override
		public void finish() {
		}
	};

	public void registerStatus(int statusId, GoProCamera camera);

	public void unregisterStatus(int statusId);

	public boolean supportsStatus(int statusId);

	public void finish();
}
