/*
 * Immutable set of three upgrade flags, built from an int bitmask, from preferences or from an
 * UpgradePack. toSingleInt and saveToPreferences turn the flags back into the mask, and
 * convertAppBuild maps a starting level to the level the owned upgrades grant.
 */
package com.dalnevan.trackattack.data.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnevan.trackattack.AppUpgradeLevel;

public class UpgradesList {
  /**
   * A missing key or null prefs reads as 0, which means no upgrades.
   */
  private static final String KEY_UPGRADE_LIST = "kus";
  public final boolean freeToPro;
  public final boolean freeToLapTimer;
  public final boolean laptimerToPro;

  public UpgradesList(final Context ctx) {
    this(PreferenceManager.getDefaultSharedPreferences(ctx));
  }

  public UpgradesList(final SharedPreferences prefs) {
    this(prefs != null ? prefs.getInt(KEY_UPGRADE_LIST, 0) : 0);
  }

  public UpgradesList(final int res) {
    // Bit 1 is freeToPro, bit 2 is freeToLapTimer and bit 4 is laptimerToPro. For example, 6 sets
    // freeToLapTimer and laptimerToPro but not freeToPro.
    freeToPro = (res & 1) == 1;
    freeToLapTimer = (res & 2) == 2;
    laptimerToPro = (res & 4) == 4;
  }

  public UpgradesList(final UpgradePack pack) {
    freeToPro = pack == null ? false : pack.isFreeToPro();
    freeToLapTimer = pack == null ? false : pack.isFreeToLaptimer();
    laptimerToPro = pack == null ? false : pack.isLaptimerToPro();
  }


  /**
   * Converts the initial app build type to the actual app build type,
   * taking the purchased upgrades into account.
   */
  public AppUpgradeLevel convertAppBuild(final AppUpgradeLevel initial) {
    // From TRIAL, freeToPro alone gives PRO, while laptimerToPro counts only together with
    // freeToLapTimer, so mask 4 alone stays TRIAL. From LAP_TIMER, laptimerToPro gives PRO. PRO
    // and any other level are returned unchanged.
    AppUpgradeLevel res = initial;
    switch (initial) {
      case TRIAL:
        if (freeToPro) {
          res = AppUpgradeLevel.PRO;
        } else {
          if (freeToLapTimer) {
            if (laptimerToPro) {
              res = AppUpgradeLevel.PRO;
            } else {
              res = AppUpgradeLevel.LAP_TIMER;
            }
          } else {
            res = AppUpgradeLevel.TRIAL;
          }
        }
        break;
      case LAP_TIMER:
        if (laptimerToPro) {
          res = AppUpgradeLevel.PRO;
        } else {
          res = AppUpgradeLevel.LAP_TIMER;
        }
        break;
      default:
        break;
    }
    return res;
  }


  @Override
  public String toString() {
    final StringBuilder bld = new StringBuilder();
    bld.append("[").append(toSingleInt()).append("] - ");
    bld.append(convertAppBuild(AppUpgradeLevel.TRIAL).toString());
    return bld.toString();
  }

  public void saveToPreferences(SharedPreferences prefs) {
    // commit writes the mask to storage synchronously.
    prefs.edit().putInt(KEY_UPGRADE_LIST, toSingleInt()).commit();
  }

  public int toSingleInt() {
    // Inverse of the int constructor. For example, freeToLapTimer plus laptimerToPro gives 2 + 4 =
    // 6.
    int res = 0;
    res += freeToPro ? 1 : 0;
    res += freeToLapTimer ? 2 : 0;
    res += laptimerToPro ? 4 : 0;
    return res;
  }
}
