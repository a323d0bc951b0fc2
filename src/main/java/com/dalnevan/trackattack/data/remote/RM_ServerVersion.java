/*
 * Parses a dotted version string into three integer parts and compares it with the installed app's
 * version name to tell whether the server reports a newer one.
 */
package com.dalnevan.trackattack.data.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class RM_ServerVersion {

	public static final RM_ServerVersion ZERO = new RM_ServerVersion("0.0.0");

	public final int x1, x2, x3;
	public RM_ServerVersion(String srvstr) {

		// Missing or non-numeric parts become 0: "2.x" gives 2.0.0, null gives 0.0.0, and parts
		// after the third are ignored.
		int nx1 = 0, nx2 = 0, nx3 = 0;
		if (srvstr != null) {
			final String[] vers = srvstr.split("\\.");
			if (vers.length > 0) {
				try { nx1 = Integer.valueOf(vers[0]);} catch (NumberFormatException nfe) {}
			}
			if (vers.length > 1) {
				try { nx2 = Integer.valueOf(vers[1]);} catch (NumberFormatException nfe) {}
			}
			if (vers.length > 2) {
				try { nx3 = Integer.valueOf(vers[2]);} catch (NumberFormatException nfe) {}
			}
		}
		x1 = nx1;
		x2 = nx2;
		x3 = nx3;
	}

	public boolean isZero() {
		return x1 == 0 && x2 == 0 && x3 == 0;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%d.%d.%d", x1, x2, x3);
	}

	/**
	 * Compares major, then minor, then patch; the first differing part decides. Example: installed
	 * 1.4.9 against server 1.5.0 gives true. Equal versions or missing package info give false.
	 */
	public boolean hasNewerVersion(final Context ctx) {
		final PackageInfo pInfo;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException nf) {
			return false;
		}
		if (pInfo != null) {
			final RM_ServerVersion localVersion = new RM_ServerVersion(pInfo.versionName);
			if (localVersion.x1 < x1 ) {
				return true;
			} else if (localVersion.x1 == x1 && localVersion.x2 < x2) {
				return true;
			} else if (localVersion.x1 == x1 && localVersion.x2 == x2 && localVersion.x3 < x3) {
				return true;
			}
		}
		return false;
	}
}
