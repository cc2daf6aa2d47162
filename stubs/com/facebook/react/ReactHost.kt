/*
 * Stand-in for React Native's ReactHost (not served here): what a React activity tells the host
 * about itself. ExpoReactHostFactory gives the implementation.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent

interface ReactHost {
  fun onHostResume(activity: Activity?)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
