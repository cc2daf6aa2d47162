/*
 * Stand-in for Expo's AppContextActivityResultLauncher (not served here): launch starts the
 * contract's intent for a result from the current activity and suspends until that result comes
 * back, then returns what the contract makes of it.
 */
package expo.modules.kotlin.activityresult

import expo.modules.kotlin.AppContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AppContextActivityResultLauncher<I, O> internal constructor(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
) {
  suspend fun launch(input: I): O = suspendCoroutine { continuation ->
    val activity = checkNotNull(appContext.currentActivity) { "There is no current activity to launch from" }
    appContext.startForResult(activity, contract.createIntent(activity, input)) { resultCode, data ->
      continuation.resume(contract.parseResult(input, resultCode, data))
    }
  }
}
