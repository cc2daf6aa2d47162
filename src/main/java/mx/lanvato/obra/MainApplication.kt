/*
 * Application-wide React Native setup. onCreate sets the new-architecture release level, loads
 * React Native and then notifies Expo's lifecycle dispatcher. The React host is built lazily from
 * the autolinked package list, and configuration changes are forwarded to Expo.
 */
package mx.lanvato.obra

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the host is created on the first read of reactHost rather than when the object is
   * constructed.
   */
  private val reactHostDelegate by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      applicationContext,
      PackageList(this).packages
    )
  }

  /**
   * This defers to the ReactApplication default, since reactHost supplies the actual host.
   */
  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  override val reactHost: ReactHost
    get() = reactHostDelegate

  override fun onCreate() {
    super.onCreate()
    // Both branches give STABLE: valueOf("STABLE") normally resolves, and the catch only covers an
    // enum without that name.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // Runs after the release level has been set and before Expo's dispatcher is told the
    // application was created.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
