/*
 * Stand-in for Expo's AppContext (not served here). It builds each module's definition, runs its
 * activity-contract registrations, and calls its functions as Expo's JavaScript side does: by
 * module and function name, with the arguments in a list, answering through a callback as a
 * promise settles. Activity results are matched to the launch that asked for them by request code.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class AppContext internal constructor(context: Context, modules: List<Module>) {
  val reactContext: Context? = context.applicationContext

  var currentActivity: Activity? = null
    internal set

  private val waiting = mutableMapOf<Int, (Int, Intent?) -> Unit>()
  private var nextRequestCode = 1

  private val caller = object : AppContextActivityResultCaller {
    override fun <I, O> registerForActivityResult(
      contract: AppContextActivityResultContract<I, O>,
      fallbackCallback: (I, O) -> Unit,
    ) = AppContextActivityResultLauncher(this@AppContext, contract)
  }

  private val definitions = modules.map { module ->
    module.appContext = this
    module.definition().also { it.activityContracts?.invoke(caller) }
  }.associateBy { it.name }

  fun callFunction(module: String, function: String, args: List<Any?>, promise: (Result<Any?>) -> Unit) {
    val definition = definitions[module]
      ?: return promise(Result.failure(IllegalArgumentException("Cannot find native module '$module'")))
    val body = definition.functions[function]
      ?: return promise(Result.failure(IllegalArgumentException("Module '$module' has no function '$function'")))
    suspend { body(args) }.startCoroutine(Continuation(EmptyCoroutineContext, promise))
  }

  internal fun startForResult(activity: Activity, intent: Intent, onResult: (Int, Intent?) -> Unit) {
    val requestCode = nextRequestCode++
    waiting[requestCode] = onResult
    activity.startActivityForResult(intent, requestCode)
  }

  internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    waiting.remove(requestCode)?.invoke(resultCode, data)
  }
}
