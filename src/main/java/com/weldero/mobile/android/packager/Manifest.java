/*
 * Holds the permission name string for cloud-to-device messages as a constant.
 */
package com.weldero.mobile.android.packager;

public final class Manifest {
  public static final class permission {
    /**
     * Permission key for C2DM messages
     */
    public static final String C2D_MESSAGE = "com.weldero.mobile.activeorders.permission.C2D_MESSAGE";
  }
}
