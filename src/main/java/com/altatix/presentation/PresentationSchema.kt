package com.altatix.presentation

/**
 * The presentation bundle schema versions this client can consume, inclusive on both ends.
 */
public object PresentationSchema {
  /**
   * A bundle is accepted when its version lies from OLDEST to CURRENT, inclusive.
   */
  public const val OLDEST: Int = 1
  public const val CURRENT: Int = 1
}
