/*
 * Holds up to three purchases, one per upgrade path, where a null slot means that upgrade is not
 * owned. The is… checks and hasAnything only test for null, and toString lists each slot's
 * original JSON, or "null", one per line.
 */
package com.dalnevan.trackattack.data.upgrade;

import com.android.billing.util.Purchase;

public class UpgradePack {
  private Purchase freeToLaptimer;
  private Purchase freeToPro;
  private Purchase laptimerToPro;

  public boolean isFreeToLaptimer() {
    return freeToLaptimer != null;
  }

  public Purchase getFreeToLaptimer() {
    return freeToLaptimer;
  }

  public void setFreeToLaptimer(Purchase freeToLaptimer) {
    this.freeToLaptimer = freeToLaptimer;
  }

  public boolean isFreeToPro() {
    return freeToPro != null;
  }

  public Purchase getFreeToPro() {
    return freeToPro;
  }

  public void setFreeToPro(Purchase freeToPro) {
    this.freeToPro = freeToPro;
  }

  public boolean isLaptimerToPro() {
    return laptimerToPro != null;
  }

  public Purchase getLaptimerToPro() {
    return laptimerToPro;
  }

  public void setLaptimerToPro(Purchase laptimerToPro) {
    this.laptimerToPro = laptimerToPro;
  }

  /**
   * True when at least one of the three slots holds a purchase.
   */
  public boolean hasAnything() {
    return freeToLaptimer != null || freeToPro != null || laptimerToPro != null;
  }


  @Override
  public String toString() {
    final StringBuilder bld = new StringBuilder();
    bld.append("freeToLaptimer");
    bld.append(freeToLaptimer == null ? "null" : freeToLaptimer.getOriginalJson());
    bld.append("\n");
    bld.append("freeToPro");
    bld.append(freeToPro == null ? "null" : freeToPro.getOriginalJson());
    bld.append("\n");
    bld.append("laptimerToPro");
    bld.append(laptimerToPro == null ? "null" : laptimerToPro.getOriginalJson());
    return bld.toString();
  }


}
