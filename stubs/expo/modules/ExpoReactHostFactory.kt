/*
 * Stand-in for Expo's ExpoReactHostFactory (not served here). The host it builds holds the Expo
 * AppContext with the modules of the autolinked Expo packages, tells it which React activity is in
 * front and hands it the activity results.
 */
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packages)
}

class ExpoReactHost internal constructor(context: Context, packages: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context, packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.createModules() })

  override fun onHostResume(activity: Activity?) {
    appContext.currentActivity = activity
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    appContext.onActivityResult(requestCode, resultCode, data)
}
