/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher (not served here). No Expo package here
 * registers application lifecycle listeners, so there is nobody to dispatch to.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
