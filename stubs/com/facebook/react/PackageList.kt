/*
 * Stand-in for the PackageList that React Native's autolinking generates (not served here). The
 * only autolinked package is Expo's, which creates the modules named by the expo-module.config.json
 * files on the class path.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage())
}
