package com.dalnevan.trackattack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holds the app's own permission name, prefixed by its package id.
   */
  public static final class permission {
    public static final String MAPS_RECEIVE="com.dalnevan.trackattack.permission.MAPS_RECEIVE";
  }
}
