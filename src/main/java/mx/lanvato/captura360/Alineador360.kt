/*
 * Builds a corrected 3x3 orientation basis and a per-channel gain for each photo of a set of
 * overlapping photos. detectar turns a bitmap into ORB descriptors, unit camera rays, pixel points
 * and local mean colors. alinear links each photo to its nearest neighbours by viewing direction,
 * matches and filters features per union, and fits rotations by SVD Procrustes. Corrections spread
 * out from photo 0, which never moves, and are then refined against all aligned neighbours. Each
 * Foto owns its descriptor Mat and must be closed; the aligner's own close frees its ORB and
 * matcher.
 */
package mx.lanvato.captura360

import android.graphics.Bitmap
import mx.lanvato.captura360.Geometria360.angulo
import mx.lanvato.captura360.Geometria360.frente
import mx.lanvato.captura360.Geometria360.giro
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.Point
import org.opencv.features2d.BFMatcher
import org.opencv.features2d.ORB
import org.opencv.imgproc.Imgproc
import java.io.Closeable
import java.util.Random
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Alineador 360 por uniones entre fotos vecinas.
 *
 * 1) empareja cada foto solo con sus 8 vecinas por direccion, 2) conserva solo
 * correspondencias cruzadas que ademas coinciden en direccion, 3) RANSAC de
 * rotaciones por union, 4) propaga el ajuste desde la primera foto usando las
 * fotos ya alineadas como referencia fija y lo refina por vecindad.
 * Si no hay referencia confiable, la foto queda SIN ajustar y se declara en
 * el reporte de [Calidad].
 */
class Alineador360 : Closeable {

    /** Rasgos, rayos y orientacion de una foto. */
    data class Foto(
        val descriptores: Mat,
        val rayos: Array<DoubleArray>,
        val puntos: Array<Point>,
        val colores: Array<DoubleArray>,
        val ancho: Int,
        val alto: Int,
        /** Base (3x3) inicial de la foto. */
        val original: DoubleArray,
        /** Base corregida durante la alineacion. */
        var base: DoubleArray = original.copyOf(),
        /** Ganancia por canal (R,G,B): igualacion de exposicion entre fotos. */
        var ganancia: DoubleArray = doubleArrayOf(1.0, 1.0, 1.0),
        /** true si el algoritmo SI encontro referencia y ajusto la base. */
        var ajustada: Boolean = false
    ) : Closeable {
        /**
         * Releases the native descriptor Mat handed over by detectar; rays, points and colors are
         * plain arrays.
         */
        override fun close() = descriptores.release()
    }

    /**
     * Report from alinear: photos other than photo 0 left without an accepted rotation, unions
     * whose 90th-percentile residual exceeded 0.65, and the global 90th-percentile residual, null
     * when no union has both ends aligned.
     */
    data class Calidad(
        val vistasSinReferencia: Int,
        val unionesDudosas: Int,
        val errorP90Grados: Double?
    )

    /**
     * One feature correspondence: a and b are rays in camera or world coordinates depending on the
     * stage, punto is the pixel in photo a, and peso weights the pair in rotacion and errorAjuste.
     */
    private data class Par(
        val a: DoubleArray, val b: DoubleArray, val punto: Point,
        val colorA: DoubleArray, val colorB: DoubleArray,
        val peso: Double = 1.0
    )

    /**
     * Union between photo indices a < b; pairs keep camera-space rays so they can be re-projected
     * with each photo's current base.
     */
    private data class Enlace(val a: Int, val b: Int, val pares: List<Par>)

    private val orb: ORB
    private val matcher: BFMatcher

    init {
        // check throws when native OpenCV cannot be loaded, so construction fails before any Mat
        // exists.
        check(OpenCVLoader.initLocal()) { "No se pudo iniciar el motor de unión de fotos" }
        orb = ORB.create(1400)
        // Cross-check is off because knnMatch with k=2 needs both neighbours; symmetry is enforced
        // by hand in emparejar.
        matcher = BFMatcher.create(Core.NORM_HAMMING, false)
    }

    fun detectar(imagen: Bitmap, base: DoubleArray, fovH: Double, fovV: Double): Foto {
        // Caps the longest side at 960 px; e.g. 4000x3000 gives escala 0.24 and a 960x720 bitmap.
        // Every later pixel coordinate, ancho and alto refers to this reduced bitmap.
        val escala = minOf(1.0, 960.0 / maxOf(imagen.width, imagen.height))
        val chica = if (escala < 1.0) Bitmap.createScaledBitmap(
            imagen, (imagen.width * escala).roundToInt(), (imagen.height * escala).roundToInt(), true
        ) else imagen
        val rgba = Mat(); val gris = Mat(); val mascara = Mat()
        val kps = MatOfKeyPoint(); val descriptores = Mat()
        return try {
            Utils.bitmapToMat(chica, rgba)
            Imgproc.cvtColor(rgba, gris, Imgproc.COLOR_RGBA2GRAY)
            // The empty mascara Mat lets ORB search the whole image.
            orb.detectAndCompute(gris, mascara, kps, descriptores)
            val puntos = kps.toArray().map { it.pt }.toTypedArray()
            // Rayos de camara en coordenadas del Bitmap reducido.
            val tH = tan(Math.toRadians(fovH) / 2.0)
            val tV = tan(Math.toRadians(fovV) / 2.0)
            // x maps from 0..width-1 to -1..1 scaled by tan(fovH/2), y is flipped so up is
            // positive, z is 1. The centre pixel gives (0,0,1); the right edge of a 90-degree
            // field gives (1,0,1) before normalizing.
            val rayos = puntos.map { p ->
                normalizar(doubleArrayOf(
                    (p.x * 2.0 / (chica.width - 1) - 1.0) * tH,
                    (1.0 - p.y * 2.0 / (chica.height - 1)) * tV,
                    1.0
                ))
            }.toTypedArray()
            // Color medio de la ventana 7x7 alrededor de cada punto (recortada al borde).
            val colores = puntos.map { p ->
                val acc = DoubleArray(3)
                // Coordinates are clamped rather than skipped, so n always reaches 49 and border
                // pixels are counted several times.
                var n = 0
                for (dy in -3..3) {
                    for (dx in -3..3) {
                        val xx = (p.x.toInt() + dx).coerceIn(0, chica.width - 1)
                        val yy = (p.y.toInt() + dy).coerceIn(0, chica.height - 1)
                        val c = chica.getPixel(xx, yy)
                        // Shifts of 16, 8 and 0 take red, green and blue from the ARGB int.
                        for (k in 0..2) acc[k] += (c ushr (16 - 8 * k)) and 0xFF
                        n++
                    }
                }
                DoubleArray(3) { k -> acc[k] / n }
            }.toTypedArray()
            Foto(descriptores, rayos, puntos, colores, chica.width, chica.height,
                base.copyOf())
        } catch (e: Exception) {
            // The Foto was never built, so the descriptor Mat is released here before rethrowing.
            descriptores.release(); throw e
        } finally {
            rgba.release(); gris.release(); mascara.release(); kps.release()
            // Only a bitmap created by scaling is recycled; the caller's bitmap is left alone.
            if (chica !== imagen) chica.recycle()
        }
    }

    /** Alinea [fotos] in situ: cada foto acumula su correccion en .base. */
    fun alinear(fotos: List<Foto>, progreso: (Int, Int) -> Unit = { _, _ -> }): Calidad {
        // Each call restarts from the original bases and unit gains, so repeated calls do not
        // stack corrections.
        fotos.forEach { it.base = it.original.copyOf(); it.ganancia = doubleArrayOf(1.0, 1.0, 1.0); it.ajustada = false }
        if (fotos.size < 2) return Calidad(0, 0, null)

        // 1) Uniones con las 8 vecinas mas cercanas por direccion.
        val pares = linkedSetOf<Pair<Int, Int>>()
        // Each photo adds its 8 angularly closest neighbours; min/max ordering in a set removes
        // duplicates, so a photo chosen by others can end up in more than 8 unions.
        for (i in fotos.indices) {
            fotos.indices.filter { it != i }
                .sortedBy { angulo(frente(fotos[i].original), frente(fotos[it].original)) }
                .take(8).forEach { pares += minOf(i, it) to maxOf(i, it) }
        }

        // 2) Correspondencias RANSAC por union.
        val uniones = mutableListOf<Enlace>()
        pares.forEachIndexed { n, (i, j) ->
            val emp = emparejar(fotos[i], fotos[j])
            // Bases were just reset, so these world rays use the original orientations; the Enlace
            // keeps the untransformed emp pairs, which share indices with enMundo.
            val enMundo = emp.map { p ->
                p.copy(a = mundo(fotos[i].base, p.a), b = mundo(fotos[j].base, p.b)) // mundo ORIGINAL
            }
            val buenos = inliers(fotos[i], enMundo)
            if (buenos.isNotEmpty()) uniones += Enlace(i, j, buenos.map { emp[it] })
            // The progress total reserves 40 steps for the refinement rounds.
            progreso(n + 1, pares.size + 40)
        }

        // 3) Propagar el ajuste desde la foto 0, con las ya alineadas como referencia FIJA.
        val vecinosDe = fotos.indices.map { i -> uniones.filter { it.a == i || it.b == i } }
        // Photo 0 is the fixed anchor: marked aligned from the start and never adjusted.
        val alineada = BooleanArray(fotos.size).also { it[0] = true }
        var cambio = true
        // Sweeps repeat until a full pass aligns nothing new, so chains of unions reach distant
        // photos; a photo with no accepted union stays unaligned.
        while (cambio) {
            cambio = false
            for (u in uniones.sortedByDescending { it.pares.size }) {
                // Only unions with exactly one aligned end are used, so references always come
                // from fixed photos; larger unions are tried first.
                if (alineada[u.a] == alineada[u.b]) continue
                val libre = if (alineada[u.a]) u.b else u.a
                val refs = referencias(u, libre, fotos)
                if (aplicarAjuste(fotos[libre], refs)) {
                    alineada[libre] = true
                    ajustarExposicion(fotos[libre], refs)
                    cambio = true
                }
            }
        }
        // 4) Refinamiento por vecindad: hasta 40 rondas, se detiene antes si converge.
        for (ronda in 0 until 40) {
            var delta = 0.0
            // Starting at 1 keeps photo 0 fixed during refinement.
            for (i in 1 until fotos.size) {
                if (!alineada[i]) continue
                // References pool every union with both ends aligned; weight 1/size makes each
                // union count equally in the fit.
                val refs = vecinosDe[i].filter { alineada[it.a] && alineada[it.b] }
                    .flatMap { u -> referencias(u, i, fotos) }
                val antes = fotos[i].base.copyOf()
                // A rejected adjustment leaves the base as is and adds zero to delta.
                aplicarAjuste(fotos[i], refs)
                delta = max(delta, giro(antes, fotos[i].base))
                ajustarExposicion(fotos[i], refs)
            }
            progreso(pares.size + ronda + 1, pares.size + 40)
            // Stops once the largest change measured by giro in a round is below 0.002, but not
            // before nine rounds (ronda 0..8).
            if (delta < 0.002 && ronda >= 8) break
        }

        // 5) Calidad: errores por union con las bases FINALES, p90 global.
        val errores = mutableListOf<Double>()
        var dudosas = 0
        val sospechosos = mutableSetOf<Int>()
        uniones.forEach { u ->
            if (!alineada[u.a] || !alineada[u.b]) return@forEach
            // Residuals use the final bases and are sorted because percentil90 indexes a sorted
            // list.
            val e = u.pares.map { p ->
                angulo(mundo(fotos[u.a].base, p.a), mundo(fotos[u.b].base, p.b))
            }.sorted()
            errores += e
            // A doubtful union marks both of its photos as suspicious.
            if (percentil90(e) > 0.65) { dudosas++; sospechosos += u.a; sospechosos += u.b }
        }
        // Photo 0 keeps ajustada false from the reset, since it never receives a correction.
        fotos.forEachIndexed { i, f -> if (i > 0) f.ajustada = alineada[i] && i !in sospechosos }
        progreso(pares.size + 40, pares.size + 40)
        return Calidad(
            vistasSinReferencia = alineada.drop(1).count { !it },
            unionesDudosas = dudosas,
            errorP90Grados = errores.sorted().let { if (it.isEmpty()) null else percentil90(it) }
        )
    }

    /**
     * Orients the union toward libre: a is libre's world ray, b the other photo's world ray,
     * colorB the other photo's color times its gain, colorA libre's raw color. Weight 1/size makes
     * 160 pairs weigh the same as 20.
     */
    private fun referencias(u: Enlace, libre: Int, fotos: List<Foto>) = u.pares.map { p ->
        if (u.a == libre) {
            p.copy(a = mundo(fotos[u.a].base, p.a), b = mundo(fotos[u.b].base, p.b),
                colorB = DoubleArray(3) { k -> p.colorB[k] * fotos[u.b].ganancia[k] },
                peso = 1.0 / u.pares.size)
        } else {
            // Libre = u.b: se invierte el par para que a sea el rayo de la foto libre.
            p.copy(a = mundo(fotos[u.b].base, p.b), b = mundo(fotos[u.a].base, p.a),
                colorA = p.colorB, colorB = DoubleArray(3) { k -> p.colorA[k] * fotos[u.a].ganancia[k] },
                peso = 1.0 / u.pares.size)
        }
    }

    /**
     * Returns up to 160 pairs in camera coordinates; photos with fewer than 20 descriptors or
     * forward directions over 100 apart give none.
     */
    private fun emparejar(a: Foto, b: Foto): List<Par> {
        if (a.descriptores.rows() < 20 || b.descriptores.rows() < 20) return emptyList()
        if (angulo(frente(a.base), frente(b.base)) > 100.0) return emptyList()
        val ab = ArrayList<MatOfDMatch>(); val ba = ArrayList<MatOfDMatch>()
        try {
            matcher.knnMatch(a.descriptores, b.descriptores, ab, 2)
            matcher.knnMatch(b.descriptores, a.descriptores, ba, 2)
            // Reverse matches passing the ratio test, keyed by index in b and giving the index in
            // a.
            val cruzado = ba.mapNotNull { c ->
                val m = c.toArray()
                if (m.size == 2 && m[0].distance < 0.72f * m[1].distance) m[0] else null
            }.associate { it.queryIdx to it.trainIdx }
            return ab.mapNotNull { c ->
                val m = c.toArray()
                // Ratio test: distances 30 and 50 pass (30 < 36), 40 and 50 fail.
                if (m.size < 2 || m[0].distance >= 0.72f * m[1].distance) return@mapNotNull null
                // Keeps the match only if b's best reverse match points back to the same feature
                // in a.
                if (cruzado[m[0].trainIdx] != m[0].queryIdx) return@mapNotNull null
                val ra = mundo(a.base, a.rayos[m[0].queryIdx])
                val rb = mundo(b.base, b.rayos[m[0].trainIdx])
                // Pairs whose world rays under the current bases are over 20 apart are dropped.
                if (angulo(ra, rb) > 20.0) return@mapNotNull null
                Par(a.rayos[m[0].queryIdx], b.rayos[m[0].trainIdx], a.puntos[m[0].queryIdx],
                    a.colores[m[0].queryIdx], b.colores[m[0].trainIdx])
            }.take(160)
        } finally { ab.forEach { it.release() }; ba.forEach { it.release() } }
    }

    /** Indices de la mayoria que coincide en una sola rotacion. */
    private fun inliers(f: Foto, pares: List<Par>): List<Int> {
        // RANSAC with a fixed seed, so the same pairs always give the same inliers; under 18 pairs
        // returns nothing.
        if (pares.size < 18) return emptyList()
        val rnd = Random(360L)
        var mejor: List<Int> = emptyList()
        repeat(100) {
            val muestra = mutableSetOf<Int>()
            while (muestra.size < 3) muestra += rnd.nextInt(pares.size)
            val s = muestra.map { pares[it] }
            // Nearly parallel first rays (under 5 apart) constrain the rotation poorly, so the
            // sample is skipped.
            if (angulo(s[0].a, s[1].a) < 5.0) return@repeat
            val r = rotacion(s) ?: return@repeat
            if (anguloRotacion(r) > 20.0) return@repeat
            // A pair is an inlier when the rotated a ray lies within 0.65 of b.
            val ok = pares.indices.filter { angulo(aplicar(r, pares[it].a), pares[it].b) < 0.65 }
            if (ok.size > mejor.size) mejor = ok
        }
        // Needs at least 18 inliers and 55% of all pairs; with 100 pairs, 55 are required.
        if (mejor.size < 18 || mejor.size < pares.size * 0.55) return emptyList()
        // Seguro geometrico: si los inliers cubren menos del 12% del ancho o del alto
        // de la foto, no acotan una rotacion que se sostenga.
        val sel = mejor.map { pares[it] }
        // With a 960-px-wide image the inliers must span at least 115.2 px horizontally.
        if (sel.maxOf { it.punto.x } - sel.minOf { it.punto.x } < 0.12 * f.ancho) return emptyList()
        if (sel.maxOf { it.punto.y } - sel.minOf { it.punto.y } < 0.12 * f.alto) return emptyList()
        // La rotacion de ESTOS inliers debe ser chica y su error mediano <= 0.45 grados.
        val r = rotacion(sel) ?: return emptyList()
        if (anguloRotacion(r) > 20.0) return emptyList()
        val errs = sel.map { angulo(aplicar(r, it.a), it.b) }.sorted()
        // errs[size/2] is the median, the upper middle for even counts.
        if (errs[sel.size / 2] > 0.45) return emptyList()
        return mejor
    }

    /** Aplica la rotacion de minimos cuadrados sobre [refs] si no empeora el error
     *  y la base resultante no se aleja mas de 10 grados de la original. */
    private fun aplicarAjuste(f: Foto, refs: List<Par>): Boolean {
        // Fewer than 18 references never change the base.
        if (refs.size < 18) return false
        val r = rotacion(refs) ?: return false
        if (anguloRotacion(r) > 20.0) return false
        val nueva = DoubleArray(9)
        // Rotating every basis column makes mundo return r times the old world ray for any camera
        // ray.
        for (i in 0..2) {
            val col = aplicar(r, f.base.copyOfRange(3 * i, 3 * i + 3))
            for (k in 0..2) nueva[3 * i + k] = col[k]
        }
        if (giro(nueva, f.original) > 10.0) return false // demasiado lejos de la original: no corregir
        // Aceptar SOLO si la rotacion no sube el error sobre estas refs.
        if (errorAjuste(refs, r, true) > errorAjuste(refs, r, false) + 1e-12) return false
        f.base = nueva
        return true
    }

    /** Error registrado (suma ponderada) con o sin la rotacion [r]. */
    private fun errorAjuste(refs: List<Par>, r: DoubleArray, usarR: Boolean): Double =
        refs.sumOf { p ->
            val extremo = if (usarR) aplicar(r, p.a) else p.a
            // Weighted squared distance between the optionally rotated a ray and b; both calls use
            // identical pairs and weights, so they compare directly.
            p.peso * (0..2).sumOf { (extremo[it] - p.b[it]).pow(2) }
        }

    /** Ganancia canal a canal: mediana del cociente de colores entre pares bien expuestos. */
    private fun ajustarExposicion(f: Foto, refs: List<Par>) {
        // colorB over raw colorA gives an absolute gain, not a cumulative one. Values outside
        // 25..225 are ignored; under 12 ratios keeps 1.0, otherwise the median is clamped, e.g.
        // 1.4 becomes 1.25.
        f.ganancia = DoubleArray(3) { c ->
            val cocientes = refs.filter { it.colorA[c] in 25.0..225.0 && it.colorB[c] in 25.0..225.0 }
                .map { it.colorB[c] / it.colorA[c] }.sorted()
            if (cocientes.size < 12) 1.0 else cocientes[cocientes.size / 2].coerceIn(0.8, 1.25)
        }
    }

    /** Rotacion de Procrustes (SVD) que lleva los rayos a sobre los rayos b. */
    private fun rotacion(pares: List<Par>): DoubleArray? {
        // Accumulates M = sum of peso·b·aᵀ row-major; U·Vt from its SVD best aligns every rotated
        // a with its b.
        val m = DoubleArray(9)
        for (p in pares) for (i in 0..2) for (j in 0..2) m[3 * i + j] += p.peso * p.b[i] * p.a[j]
        val A = Mat(3, 3, CvType.CV_64F); val U = Mat(); val S = Mat(); val Vt = Mat()
        val R = Mat(); val prod = Mat()
        return try {
            A.put(0, 0, *m)
            Core.SVDecomp(A, S, U, Vt)
            // Rango <= 1: los pares no bastan para fijar una rotacion.
            if (S.get(1, 0)[0] < 1e-5) return null
            // prod is empty with weight 0.0, so R is just U·Vt.
            Core.gemm(U, Vt, 1.0, prod, 0.0, R)
            // A reflection is turned into a rotation by negating U's third column, the smallest
            // singular value since OpenCV sorts them descending.
            if (Core.determinant(R) < 0) {
                for (i in 0..2) U.put(i, 2, -U.get(i, 2)[0])
                Core.gemm(U, Vt, 1.0, prod, 0.0, R)
            }
            // Copied row-major, as aplicar reads it.
            DoubleArray(9).also { R.get(0, 0, it) }
        } finally { A.release(); U.release(); S.release(); Vt.release(); R.release(); prod.release() }
    }

    /**
     * Frees ORB and matcher; each Foto is closed separately.
     */
    override fun close() { orb.clear(); matcher.clear() }

    companion object {
        /**
         * Expects a sorted non-empty list; index is round((n-1)·0.9), e.g. 10 values pick index 8.
         */
        private fun percentil90(v: List<Double>) = v[(((v.size - 1) * 0.9).roundToInt())]

        private fun normalizar(v: DoubleArray): DoubleArray {
            val m = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
            // Rays from detectar have z = 1, so m is at least 1.
            return doubleArrayOf(v[0] / m, v[1] / m, v[2] / m)
        }

        /**
         * b holds the basis column by column (b[0..2] first), giving the world direction of camera
         * ray r.
         */
        private fun mundo(b: DoubleArray, r: DoubleArray) =
            DoubleArray(3) { i -> b[i] * r[0] + b[i + 3] * r[1] + b[i + 6] * r[2] }

        private fun aplicar(r: DoubleArray, v: DoubleArray) =
            DoubleArray(3) { i -> r[3 * i] * v[0] + r[3 * i + 1] * v[1] + r[3 * i + 2] * v[2] }

        private fun anguloRotacion(r: DoubleArray): Double {
            // trace = 1 + 2cos θ; clamping keeps rounding inside acos's domain. The identity gives
            // 0 degrees.
            val coseno = ((r[0] + r[4] + r[8] - 1.0) / 2.0).coerceIn(-1.0, 1.0)
            return acos(coseno).let(Math::toDegrees)
        }
    }
}
