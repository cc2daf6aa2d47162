/*
 * Stand-in for Expo's AppContextActivityResultCaller (not served here), the receiver of
 * RegisterActivityContracts. The fallback callback is for results that reach a process that was
 * restarted meanwhile; this stand-in's process never is, so it is not kept.
 */
package expo.modules.kotlin.activityresult

interface AppContextActivityResultCaller {
  fun <I, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
    fallbackCallback: (I, O) -> Unit,
  ): AppContextActivityResultLauncher<I, O>
}
