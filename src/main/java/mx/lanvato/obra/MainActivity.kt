/*
 * Android entry activity that shows the React Native component registered as "main" through Expo's
 * delegate wrapper, and changes what the back button does on older Android versions.
 */
package mx.lanvato.obra

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)

    // Passes null instead of savedInstanceState, so the activity always starts without restoring
    // saved state.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  override fun invokeDefaultOnBackPressed() {
      // On API 30 and below, back moves the task to the background instead of finishing it. The
      // default behaviour runs only when moveTaskToBack fails, for example when this activity is
      // not the task root.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
          return
      }
      super.invokeDefaultOnBackPressed()
  }
}
