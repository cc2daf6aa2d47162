/*
 * Stand-in for React Native's ReactNativeHost (not served here), the old architecture's host. It
 * is only a type: ReactApplication never hands one out.
 */
package com.facebook.react

abstract class ReactNativeHost
