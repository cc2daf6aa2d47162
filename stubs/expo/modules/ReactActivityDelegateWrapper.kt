/*
 * Stand-in for Expo's ReactActivityDelegateWrapper (not served here): it hands the activity's
 * lifecycle and results on to the wrapped delegate.
 */
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
}
