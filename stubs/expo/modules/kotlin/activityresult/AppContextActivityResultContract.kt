/*
 * Stand-in for Expo's AppContextActivityResultContract (not served here): how an input becomes an
 * intent and a result becomes an output.
 */
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent

interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}
