/*
 * Registers HockeyApp crash collection, but only in beta builds; any other build type does
 * nothing.
 */
package com.dalnevan.trackattack.utils;

import android.content.Context;

import com.dalnevan.trackattack.AppBuildType;
import com.dalnevan.trackattack.BuildConfig;

import net.hockeyapp.android.CrashManager;

public class HockeyUtils
{
	public static void enableCrashCollection(Context ctx)
	{
		if (BuildConfig.APP_BUILD_TYPE == AppBuildType.BETA)
			CrashManager.register(ctx);
	}
}
