/*
 * Puts a smart banner ad into the view with id ad of an activity or fragment and loads a request
 * for it, but only when Google Play services are available and ads have been allowed. Both initAds
 * overloads take the same path: they reuse an existing banner in the container or create one, and
 * every load goes through createAdRequest. The allowed flag is shared static state, so
 * setAdsAllowed(true) must run before initAds for any ad to appear.
 */
package com.dalnevan.trackattack.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalnevan.trackattack.R;

public final class AdMobUtils {
    /**
     * Starts false, so initAds does nothing until setAdsAllowed(true) is called. The flag is read
     * again on each initAds call.
     */
    private static boolean areAdsAllowed = false;

    private AdMobUtils() {
    }

    public static void setAdsAllowed(boolean adsAllowed) {
        areAdsAllowed = adsAllowed;
    }

    public static AdRequest createAdRequest() {
        AdRequest.Builder req = new AdRequest.Builder();
        // Registers two devices as test devices so they receive test ads instead of live ones.
        req.addTestDevice("541784788D0053DE60D035DAFCD23663"); //galaxy S3
        req.addTestDevice("64628821E21558A9BC7B6A4759BAD21A"); //z1
        return req.build();
    }

    public static void initAds(Activity targetActivity) {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(targetActivity) == ConnectionResult.SUCCESS) {
            if (AdMobUtils.areAdsAllowed) {
                ViewGroup adContainer = (ViewGroup) targetActivity.findViewById(R.id.ad);
                if (adContainer != null) {
                    AdView adView;
                    // On a second call the first child is reused as the banner and only reloaded.
                    // The cast fails if that child is not an AdView.
                    if (adContainer.getChildCount() != 0)
                        adView = (AdView) adContainer.getChildAt(0);
                    else {
                        adView = new AdView(targetActivity);
                        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                        adView.setAdSize(AdSize.SMART_BANNER);
                        adContainer.addView(adView);
                    }

                    if (adView != null) {
                        adView.loadAd(createAdRequest());
                    }
                }
            }
        }
    }

    public static void initAds(Fragment targetFragment) {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(targetFragment.getActivity()) == ConnectionResult.SUCCESS) {
            if (AdMobUtils.areAdsAllowed) {
                // getView() must be non-null, so this overload needs the fragment's view to exist
                // already.
                ViewGroup adContainer = (ViewGroup) targetFragment.getView().findViewById(R.id.ad);
                if (adContainer != null) {
                    AdView adView;
                    if (adContainer.getChildCount() != 0)
                        adView = (AdView) adContainer.getChildAt(0);
                    else {
                        adView = new AdView(targetFragment.getActivity());
                        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                        adView.setAdSize(AdSize.SMART_BANNER);
                        adContainer.addView(adView);
                    }

                    if (adView != null) {
                        adView.loadAd(createAdRequest());
                    }
                }
            }
        }
    }
}
