package com.jalvafen.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {

  /**
   * Holds the C2D_MESSAGE permission name for this application package.
   */
  public static final class permission {
    /**
     * Permission required to send/receive messages
     */
    public static final String C2D_MESSAGE = "com.jalvafen.android.gcm.permission.C2D_MESSAGE";
  }
}
