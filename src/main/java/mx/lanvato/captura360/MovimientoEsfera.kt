/*
 * Keeps a single panorama view angle that is changed both by drag gestures and by successive
 * orientation-sensor readings, which desdeMatriz can derive from a rotation matrix. The shared
 * state is the current view and the last sensor reading. Any drag, centring or recalibration
 * clears that reading, so the next sensor update only sets a new baseline and does not move the
 * view. Yaw is always wrapped into [-π, π) and the view's pitch is clamped to ±LIMITE_PITCH.
 */
package mx.lanvato.captura360

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Combina el arrastre manual y las lecturas del sensor de orientación en una
 * vista (yaw, pitch): el cambio entre lecturas del sensor se suma a la vista
 * en el mismo sentido.
 */
class MovimientoEsfera {
    data class Vista(val yaw: Double, val pitch: Double)

    var vista = Vista(0.0, 0.0)
        private set

    /**
     * The last normalized sensor reading. While it is null, actualizarSensor records the reading
     * it gets but leaves the view unchanged.
     */
    private var sensorAnterior: Vista? = null

    fun recalibrar() {
        sensorAnterior = null
    }

    fun centrar(): Vista {
        vista = Vista(0.0, 0.0)
        recalibrar()
        return vista
    }

    fun arrastrar(deltaYaw: Double, deltaPitch: Double): Vista {
        // Non-finite deltas are ignored, so NaN or infinity never reaches the stored view.
        if (!deltaYaw.isFinite() || !deltaPitch.isFinite()) return vista
        vista = Vista(
            normalizar(vista.yaw + deltaYaw),
            (vista.pitch + deltaPitch).coerceIn(-LIMITE_PITCH, LIMITE_PITCH),
        )
        recalibrar()
        return vista
    }

    fun actualizarSensor(lectura: Vista): Vista {
        if (!lectura.yaw.isFinite() || !lectura.pitch.isFinite()) return vista
        val sensor = Vista(
            normalizar(lectura.yaw),
            lectura.pitch.coerceIn(-PI / 2, PI / 2),
        )
        val anterior = sensorAnterior
        sensorAnterior = sensor
        if (anterior != null) {
            // The yaw difference is normalized before it is added. For example, a jump from 3.1 to
            // -3.1 adds about 0.083 instead of -6.2.
            vista = Vista(
                normalizar(vista.yaw + normalizar(sensor.yaw - anterior.yaw)),
                (vista.pitch + sensor.pitch - anterior.pitch)
                    .coerceIn(-LIMITE_PITCH, LIMITE_PITCH),
            )
        }
        return vista
    }

    companion object {
        /**
         * This is just under π/2 (about 1.5708).
         */
        const val LIMITE_PITCH = 1.57

        fun desdeMatriz(r: FloatArray): Vista? {
            if (r.size != 9 || r.any { !it.isFinite() }) return null
            // Entries 2, 5 and 8 form the third column of a row-major 3×3 matrix. Negating them
            // gives the direction of the device's -Z axis.
            val x = (-r[2]).toDouble()
            val y = (-r[5]).toDouble()
            val z = (-r[8]).toDouble()
            val magnitud = sqrt(x * x + y * y + z * z)
            // A near-zero vector would make the division for pitch meaningless.
            if (magnitud < 1e-6) return null

            // Dirección del eje -Z del dispositivo: yaw medido desde el eje Y, pitch sobre el horizonte.
            val yaw = atan2(x, y)
            val pitch = asin((z / magnitud).coerceIn(-1.0, 1.0))
            return Vista(yaw, pitch)
        }

        internal fun normalizar(angulo: Double): Double {
            val mod = 2 * PI
            // Kotlin's % keeps the sign of the dividend, so mod is added and % is applied again.
            // For example, -4.0 gives 2.283, and the result falls in [-π, π).
            return ((angulo + PI) % mod + mod) % mod - PI
        }
    }
}
