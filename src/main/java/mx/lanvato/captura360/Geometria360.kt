/*
 * Builds an equirectangular 360° panorama from camera frames and supplies the orientation math for
 * guided capture. Directions use Y forward, X right and Z up. A pose is a 9-element row-major
 * matrix whose rows are the camera's right, up and front axes. plan yields the target angles and
 * base or baseSensor give each frame's pose. Each Vista goes to one Compositor through agregar,
 * and terminar runs last to return ARGB pixels or throw FaltaCobertura.
 */
package mx.lanvato.captura360

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

object Geometria360 {
    data class Objetivo(val yaw: Double, val pitch: Double)
    data class Vista(
        val ancho: Int, val alto: Int, val pixeles: IntArray,
        /** Mundo→cámara: filas derecha, arriba y frente. */
        val base: DoubleArray, val fovH: Double, val fovV: Double,
        /** Multiplicadores por canal (R, G, B). */
        val ganancia: DoubleArray = doubleArrayOf(1.0, 1.0, 1.0))
    /**
     * Output is ancho × ancho/2 pixels, row-major, with the top row at +90° pitch. For each pixel
     * it keeps the best and runner-up colours with their weights, and a weight of 0 means no view
     * has reached that pixel.
     */
    class Compositor(val ancho: Int = 2048) {
        val alto = ancho / 2
        private val colores = IntArray(ancho * alto)
        private val segundos = IntArray(ancho * alto)
        private val pesos = FloatArray(ancho * alto)
        private val pesosSegundos = FloatArray(alto * ancho)
        /**
         * Longitudes run from -180° at the left edge to +180° at the right, sampled at pixel
         * centres.
         */
        private val senLon = DoubleArray(ancho) { x ->
            sin((x + .5) / ancho * 2 * Math.PI - Math.PI)
        }
        private val cosLon = DoubleArray(ancho) { x ->
            cos((x + .5) / ancho * 2 * Math.PI - Math.PI)
        }

        init { require(ancho in 64..2048 && ancho % 2 == 0) }

        fun agregar(v: Vista) {
            require(v.ancho >= 2 && v.alto >= 2 && v.pixeles.size == v.ancho * v.alto)
            require(v.base.size == 9 && v.base.all { it.isFinite() } &&
                v.fovH in 10.0..150.0 && v.fovV in 10.0..150.0)
            val mH = tan(Math.toRadians(v.fovH) / 2)
            val mV = tan(Math.toRadians(v.fovV) / 2)
            val b = v.base
            for (y in 0 until alto) {
                // dx, dy and dz below equal direccion for this column's yaw and this row's pitch.
                val pitch = Math.PI / 2 - (y + .5) / alto * Math.PI
                val cP = cos(pitch)
                val sP = sin(pitch)
                for (x in 0 until ancho) {
                    val dx = senLon[x] * cP
                    val dy = cosLon[x] * cP
                    val dz = sP
                    val z = b[6] * dx + b[7] * dy + b[8] * dz
                    // Skips directions behind or almost perpendicular to the front axis, which
                    // also keeps the divisions below away from zero.
                    if (z <= .001) continue
                    val nx = (b[0] * dx + b[1] * dy + b[2] * dz) / z / mH
                    val ny = (b[3] * dx + b[4] * dy + b[5] * dz) / z / mV
                    if (abs(nx) > 1 || abs(ny) > 1) continue
                    val fx = (nx + 1) * .5 * (v.ancho - 1)
                    val fy = (1 - ny) * .5 * (v.alto - 1)
                    // Clamping to size-2 keeps all four neighbours in range. At nx = 1, fx =
                    // ancho-1, x0 = ancho-2 and wx = 1, so the last column is taken whole.
                    val x0 = floor(fx).toInt().coerceAtMost(v.ancho - 2)
                    val y0 = floor(fy).toInt().coerceAtMost(v.alto - 2)
                    val wx = fx - x0
                    val wy = fy - y0
                    val p00 = v.pixeles[y0 * v.ancho + x0]
                    val p10 = v.pixeles[y0 * v.ancho + x0 + 1]
                    val p01 = v.pixeles[(y0 + 1) * v.ancho + x0]
                    val p11 = v.pixeles[(y0 + 1) * v.ancho + x0 + 1]
                    // El centro de cada vista domina.
                    val radio = maxOf(abs(nx), abs(ny))
                    // The weight drops from 1 at the centre to the 0.001 floor at the edge, and
                    // radio 0.5 gives 0.25. Because of the floor, any pixel that is drawn counts
                    // as covered.
                    val peso = max(.001, (1 - radio).pow(2)).toFloat()
                    val indice = y * ancho + x
                    fun canal(desp: Int, k: Int): Int {
                        val c00 = (p00 shr desp) and 255
                        val c10 = (p10 shr desp) and 255
                        val c01 = (p01 shr desp) and 255
                        val c11 = (p11 shr desp) and 255
                        val mezcla = (c00 * (1 - wx) * (1 - wy) + c10 * wx * (1 - wy) +
                            c01 * (1 - wx) * wy + c11 * wx * wy) * v.ganancia[k]
                        return mezcla.roundToInt().coerceIn(0, 255)
                    }
                    val color = (0xFF shl 24) or
                        (canal(16, 0) shl 16) or
                        (canal(8, 1) shl 8) or canal(0, 2)
                    // A heavier sample moves the current best into second place, while an equal or
                    // lighter one can only replace the second.
                    if (peso > pesos[indice]) {
                        pesosSegundos[indice] = pesos[indice]
                        segundos[indice] = colores[indice]
                        pesos[indice] = peso
                        colores[indice] = color
                    } else if (peso > pesosSegundos[indice]) {
                        pesosSegundos[indice] = peso
                        segundos[indice] = color
                    }
                }
            }
        }

        /** Lanza [FaltaCobertura] con el primer ángulo que nunca se vio. */
        @Throws(FaltaCobertura::class)
        fun terminar(): IntArray {
            // The scan is row-major, so the reported gap is the top-most, then left-most, empty
            // pixel, converted back to degrees at its centre.
            val primerVacio = pesos.indexOfFirst { it <= 0f }
            if (primerVacio >= 0) {
                throw FaltaCobertura(
                    Objetivo((primerVacio % ancho + .5) / ancho * 360 - 180,
                        90 - (primerVacio / ancho + .5) / alto * 180),
                    100.0 * pesos.count { it > 0f } / pesos.size)
            }
            return IntArray(pesos.size) { i ->
                // En traslapes decide el mejor observador, sin promediar fantasmas.
                // El disolvente concentra la mezcla en fronteras: puro desde 6 %
                // de diferencia de peso y mitad y mitad con pesos iguales.
                val segundo = pesosSegundos[i]
                // mezcla is the share of the second colour. A best/second ratio of 1.03 gives
                // (1.06-1.03)/.12 = 0.25, and with no second sample it is 0.
                val mezcla = if (segundo > 0f)
                    ((1.06 - pesos[i] / segundo) / .12).coerceIn(0.0, .5) else 0.0
                var color = 0xFF shl 24

                for (desp in intArrayOf(16, 8, 0)) {
                    color = color or ((((colores[i] shr desp) and 255) * (1 - mezcla) +
                        ((segundos[i] shr desp) and 255) * mezcla)
                        .roundToInt() shl desp)
                }
                color
            }
        }
    }

    class FaltaCobertura(val objetivo: Objetivo, val porcentaje: Double) :
        Exception("Falta cubrir una parte de la esfera")

    /**
     * Yaw is measured from +Y toward +X, so yaw 90 with pitch 0 gives (1, 0, 0).
     */
    fun direccion(yaw: Double, pitch: Double): DoubleArray {
        val y = Math.toRadians(yaw); val p = Math.toRadians(pitch)
        return doubleArrayOf(cos(p) * sin(y), cos(p) * cos(y), sin(p))
    }

    /**
     * Gives a camera pose with no roll: the right row stays horizontal and the front row equals
     * direccion for the same angles.
     */
    fun base(yaw: Double, pitch: Double): DoubleArray {
        val y = Math.toRadians(yaw); val p = Math.toRadians(pitch)
        return doubleArrayOf(cos(y), -sin(y), 0.0,
            -sin(y) * sin(p), -cos(y) * sin(p), cos(p),
            cos(p) * sin(y), cos(p) * cos(y), sin(p))
    }

    /** Convierte orientación de Android (X derecha, Y arriba, -Z frente) a Y adelante. */
    fun baseSensor(r: FloatArray) = doubleArrayOf(
        r[0].toDouble(), r[3].toDouble(), r[6].toDouble(),
        r[1].toDouble(), r[4].toDouble(), r[7].toDouble(),
        -r[2].toDouble(), -r[5].toDouble(), -r[8].toDouble())

    /**
     * Returns the angle between unit vectors. The clamp stops rounding past ±1 from making acos
     * return NaN.
     */
    fun angulo(a: DoubleArray, b: DoubleArray): Double {
        var dot = 0.0; for (i in a.indices) dot += a[i] * b[i]
        return Math.toDegrees(acos(dot.coerceIn(-1.0, 1.0)))
    }

    fun frente(b: DoubleArray) = b.copyOfRange(6, 9)
    /**
     * Recovers yaw and pitch from the front row, which inverts base.
     */
    fun orientacion(b: DoubleArray) =
        Objetivo(Math.toDegrees(atan2(b[6], b[7])), Math.toDegrees(asin(b[8].coerceIn(-1.0, 1.0))))

    /**
     * For rotation matrices, the sum of element-wise products is trace(A·Bᵀ), and
     * acos((trace-1)/2) is the relative rotation angle. Identical poses give trace 3 and 0°.
     */
    fun giro(a: DoubleArray, b: DoubleArray): Double {
        var trace = 0.0; for (i in a.indices) trace += a[i] * b[i]
        return Math.toDegrees(acos(((trace - 1) / 2).coerceIn(-1.0, 1.0)))
    }

    fun campoVision(
        sensorW: Double, sensorH: Double, focal: Double,
        ancho: Int, alto: Int, rotacionSensor: Int
    ): Pair<Double, Double> {
        require(sensorW > 0 && sensorH > 0 && focal > 0 && ancho > 0 && alto > 0)
        // A sensor turned 90° or 270° swaps the image sides, so the aspect is inverted here and
        // the two angles are swapped on return.
        val rotado = rotacionSensor % 180 != 0
        val aspecto = if (rotado) alto.toDouble() / ancho else ancho.toDouble() / alto
        // Android reporta el sensor físico; el crop recorta el eje sobrante.
        // For example, a 6.4 × 4.8 sensor with a 1920 × 1080 output keeps the full 6.4 width and
        // crops the height to 3.6. With focal 4.8 this gives about 67.4° by 41.1°.
        val wCrop = if (sensorW / sensorH > aspecto) sensorH * aspecto else sensorW
        val hCrop = if (sensorW / sensorH > aspecto) sensorH else sensorW / aspecto
        val horizontal = Math.toDegrees(2 * atan(wCrop / (2 * focal)))
        val vertical = Math.toDegrees(2 * atan(hCrop / (2 * focal)))
        return if (rotado) vertical to horizontal else horizontal to vertical
    }

    fun plan(fovH: Double, fovV: Double, yawInicial: Double): List<Objetivo> {
        require(fovH in 30.0..120.0 && fovV in 30.0..140.0) { "No se pudo calibrar una cámara compatible" }
        // Steps are 65 % of the field of view, capped at 45° and 50°, so neighbouring frames
        // overlap. With fovH 60 and fovV 45 this gives 10 columns and 4 levels, so bands sit at 0,
        // ±22.5, ±45 and ±67.5. That makes 7 × 10 + 2 poles = 72 targets.
        val columnas = ceil(360.0 / minOf(45.0, fovH * .65)).toInt()
        val pisos = ceil(90.0 / minOf(50.0, fovV * .65)).toInt()
        val separacion = 90.0 / pisos
        val cintas = buildList {
            add(0.0)
            for (i in 1 until pisos) { add(i * separacion); add(-i * separacion) }
        }
        val recorrido = cintas.flatMapIndexed { i, pitch ->
            (0 until columnas).map { j ->
                // Invierte cada faja para caminar sin regresar al origen.
                val paso = if (i % 2 == 0) j else columnas - 1 - j
                Objetivo(yawInicial + 360.0 * paso / columnas, pitch)
            }
        }
        // Cierra con los dos polos.
        return recorrido + listOf(Objetivo(yawInicial, 90.0), Objetivo(yawInicial, -90.0))
    }
}
