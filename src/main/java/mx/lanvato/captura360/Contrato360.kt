/*
 * Launches Captura360Activity with the input string in the "opciones" extra and reads back its
 * "resultado" string extra, giving null unless the activity finished with RESULT_OK.
 */
package mx.lanvato.captura360

import android.app.Activity
import android.content.Context
import android.content.Intent

import expo.modules.kotlin.activityresult.AppContextActivityResultContract

class Contrato360 : AppContextActivityResultContract<String, String?> {
    override fun createIntent(context: Context, input: String): Intent =
        Intent(context, Captura360Activity::class.java).putExtra("opciones", input)

    override fun parseResult(input: String, resultCode: Int, intent: Intent?): String? =
        if (resultCode == Activity.RESULT_OK) intent?.getStringExtra("resultado") else null
}
