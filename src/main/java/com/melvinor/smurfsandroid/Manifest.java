package com.melvinor.smurfsandroid;

public final class Manifest {

  /**
   * Holds the app-specific C2DM message permission name as a constant.
   */
  public static final class permission {
    /**
     * Permission to receive remote C2DM messages.
     */
    public static final String C2D_MESSAGE=
        "com.melvinor.smurfsandroid.permission.C2D_MESSAGE";
  }
}
