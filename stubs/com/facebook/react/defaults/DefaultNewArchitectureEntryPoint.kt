/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (not served here): the release level
 * that the application sets, and whether the new renderer is on.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  val fabricEnabled: Boolean
    get() = true
}
