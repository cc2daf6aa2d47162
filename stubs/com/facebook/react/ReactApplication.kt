/*
 * Stand-in for React Native's ReactApplication (not served here): the application hands out the
 * host that its activities use. Only the new architecture's reactHost is supported.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("Only the new architecture's reactHost is available")

  val reactHost: ReactHost
}
