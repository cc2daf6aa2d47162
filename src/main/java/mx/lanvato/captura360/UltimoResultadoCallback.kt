/*
 * Stores each completed camera capture result on the activity's ultimoResultado, replacing the
 * previous one, so only the latest result is kept there.
 */
package mx.lanvato.captura360

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

class UltimoResultadoCallback(
    private val activity: Captura360Activity,
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
        s: CameraCaptureSession,
        r: CaptureRequest,
        result: TotalCaptureResult,
    ) {
        activity.ultimoResultado = result
    }
}
