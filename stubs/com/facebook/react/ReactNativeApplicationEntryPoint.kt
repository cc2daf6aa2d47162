/*
 * Stand-in for React Native's ReactNativeApplicationEntryPoint (not served here). There is no
 * JavaScript engine or native library to load, so loading only records that it happened.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}
