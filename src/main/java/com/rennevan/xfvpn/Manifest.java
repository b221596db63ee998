/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.rennevan.xfvpn;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.rennevan.xfvpn.permission.C2D_MESSAGE";
  }
}
