/*
 * Static gateway around IabHelper for buying and tracking the app's three upgrade SKUs, with all
 * state held in static fields. init loads the cached UpgradePack from preferences, starts billing
 * setup and, on success, queries the inventory. The inventory listener rebuilds the pack from
 * owned purchases whose payload matches their SKU, saves it, and allows ads only when the
 * resulting level is TRIAL. launchPurchaseFlow and handleActivityResult use iabHelper, so init
 * must run first, and processPurchase records a finished purchase into the current pack.
 */
package com.dalnevan.trackattack.data.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.billing.util.IabHelper;
import com.android.billing.util.IabResult;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;
import com.flurry.android.FlurryAgent;
import com.dalnevan.trackattack.AppUpgradeLevel;
import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.utils.AdMobUtils;
import com.dalnevan.trackattack.utils.PreferenceStorage;

import java.util.ArrayList;
import java.util.List;

public final class BillingGateway {
  private static final String TAG = "TA_BILLING";
  /**
   * Loaded from preferences by init or fastReload, then replaced by a fresh pack after each
   * successful inventory query.
   */
  private static UpgradePack upgradePack;
  private static final String BASE64_ENCODED_LICENCE_KEY = "YOUR_BASE64_ENCODED_LICENCE_KEY";

  private static IabHelper iabHelper;
  /**
   * Stays null until the first successful query, and getAvailableItems returns an empty list until
   * then.
   */
  private static Inventory inventory;

  public static final String SKU_FREE_TO_LAPTIMER = "trial_laptimer";
  public static final String SKU_FREE_TO_PRO = "trial_pro";
  public static final String SKU_LAPTIMER_TO_PRO = "laptimer_pro";

  private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
      new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
          // On failure the inventory and the cached pack are left as they were.
          if (result.isFailure()) {
            return;
          }
          inventory = inv;
          // A fresh pack means a SKU missing from this inventory is no longer in the saved pack,
          // even if the cached one had it.
          upgradePack = new UpgradePack();
          Purchase p = inventory.getPurchase(SKU_FREE_TO_LAPTIMER);
          if (p != null && verifyDeveloperPayload(p)) {
            upgradePack.setFreeToLaptimer(p);
          }

          p = inventory.getPurchase(SKU_FREE_TO_PRO);
          if (p != null && verifyDeveloperPayload(p)) {
            upgradePack.setFreeToPro(p);
          }

          p = inventory.getPurchase(SKU_LAPTIMER_TO_PRO);
          if (p != null && verifyDeveloperPayload(p)) {
            upgradePack.setLaptimerToPro(p);
          }

          // save UpgradePack
          PreferenceStorage.putUpgradePack(TrackAttackApp.getInstance(), upgradePack);
          // Example: with INITIAL_APP_TYPE TRIAL and only trial_laptimer owned, the level becomes
          // LAP_TIMER, so ads are turned off.
          final AppUpgradeLevel current =
              new UpgradesList(upgradePack).convertAppBuild(BuildConfig.INITIAL_APP_TYPE);
          AdMobUtils.setAdsAllowed(current.equals(AppUpgradeLevel.TRIAL));
        }

      };

  public static Inventory getInventory() {
    return inventory;
  }

  public static UpgradePack getUpgradePack() {
    return upgradePack;
  }

  /**
   * Returns the upgrade items that can be bought from the given upgrade level.
   */
  public static List<SkuDetails> getAvailableItems(AppUpgradeLevel build) {
    // TRIAL offers two SKUs, LAP_TIMER offers one and PRO offers none. The list is empty while the
    // inventory is not loaded.
    final List<SkuDetails> available = new ArrayList<SkuDetails>();
    if (inventory != null) {
      switch (build) {
        case TRIAL:
          available.add(inventory.getSkuDetails(SKU_FREE_TO_LAPTIMER));
          available.add(inventory.getSkuDetails(SKU_FREE_TO_PRO));
          break;
        case LAP_TIMER:
          available.add(inventory.getSkuDetails(SKU_LAPTIMER_TO_PRO));
          break;
        case PRO:
        default:
          break;
      }
    }
    return available;
  }


  public static void launchPurchaseFlow(Activity act, String sku, int reqCode,
      IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
    try {
      // An IllegalStateException raised here only shows a toast.
      iabHelper.launchPurchaseFlow(act, sku, reqCode, listener, payload);
    } catch (IllegalStateException ex) {
      // Billing library operation is running now. Please wait a while...
      Toast.makeText(act, "Operation is running now. Please wait a while...", Toast.LENGTH_SHORT)
          .show();
    }
  }

  public static void init(Context ctx) {
    upgradePack = PreferenceStorage.getUpgradePack(ctx);

    iabHelper = new IabHelper(ctx, BASE64_ENCODED_LICENCE_KEY);
    iabHelper.enableDebugLogging(true, TAG);
    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {
        // On a setup failure nothing is queried and the inventory stays null.
        if (result.isSuccess()) {
          List<String> skus = new ArrayList<String>();
          skus.add(SKU_FREE_TO_LAPTIMER);
          skus.add(SKU_FREE_TO_PRO);
          skus.add(SKU_LAPTIMER_TO_PRO);
          // Passing true also fetches SKU details, which getAvailableItems reads from the
          // inventory.
          iabHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
        }

      }
    });
  }

  /**
   * Refreshes the pack from preferences without contacting billing. It rewrites the upgrade
   * bitmask only when the stored value reads as 0, so a nonzero mask is kept.
   */
  public static void fastReload(Context ctx) {
    upgradePack = PreferenceStorage.getUpgradePack(ctx);
    final int val = PreferenceStorage.getUpgradeList(ctx).toSingleInt();
    if (val == 0) {
      new UpgradesList(upgradePack).saveToPreferences(PreferenceManager
          .getDefaultSharedPreferences(ctx));
    }
  }

  public static boolean handleActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    // Outside production builds the result is never passed to iabHelper and false is returned.
    if (BuildConfig.APP_BUILD_TYPE.isProduction()) {
      try {
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
      } catch (Exception exc) {
        // Any exception is reported to Flurry, and the method then returns false.
        FlurryAgent.onError(
            "BILLING",
            "On iabHelper.handleActivityResult req=" + requestCode + " res=" + resultCode
                + " data=" + data, exc);
      }
    }
    return false;
  }

  private static boolean verifyDeveloperPayload(Purchase p) {
    String payload = p.getDeveloperPayload();

    // the developer payload is expected to be the purchased SKU
    return p.getSku().equals(payload);
  }

  public static void processPurchase(final Purchase info) {
    // A null purchase does nothing. Each matching SKU overwrites its slot, and the pack is saved
    // even when the SKU matches none of the three. upgradePack must already be set by init or
    // fastReload.
    if (info != null) {
      if (SKU_FREE_TO_LAPTIMER.equals(info.getSku())) {
        upgradePack.setFreeToLaptimer(info);
      }
      if (SKU_FREE_TO_PRO.equals(info.getSku())) {
        upgradePack.setFreeToPro(info);
      }
      if (SKU_LAPTIMER_TO_PRO.equals(info.getSku())) {
        upgradePack.setLaptimerToPro(info);
      }
      PreferenceStorage.putUpgradePack(TrackAttackApp.getInstance(), upgradePack);
    }
  }
}
