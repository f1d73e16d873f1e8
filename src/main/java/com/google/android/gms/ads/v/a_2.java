/*
 * Declares seven consecutive int constants, s1 through s7, each exactly one greater than the
 * previous.
 */
package com.google.android.gms.ads.v;

/** Raw resource identifiers. */
public final class a_2 {
  /**
   * As compile-time constants, these values are inlined into any class that references them.
   */
  public static final int s1 = 2131624017;
  public static final int s2 = 2131624018;
  public static final int s3 = 2131624019;
  public static final int s4 = 2131624020;
  public static final int s5 = 2131624021;
  public static final int s6 = 2131624022;
  public static final int s7 = 2131624023;
}
