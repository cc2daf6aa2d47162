/*
 * Keeps 360° capture drafts in app-private storage, with one folder per hashed ambito and one
 * subfolder per draft UUID. Each draft is a JSON record saved atomically as borrador.json, and
 * actual.json holds only the current draft's id so pendiente can resume it later. abrir starts a
 * draft only when no unqueued one exists and the location fix is fresh. alinearYComponer or
 * componer then read the saved shots, write a 2048x1024 equirectangular JPEG with GPS and panorama
 * metadata, and mark the draft "lista". marcarEncolada moves it to "encolada", after which
 * pendiente no longer returns it.
 */
package mx.lanvato.captura360

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.net.Uri
import android.util.AtomicFile
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Almacen360(context: Context, ambito: String) {
    init {
        // ambito never becomes a path directly; only its hash does.
        require(ambito.isNotBlank() && ambito.length <= 2000)
    }

    /**
     * The lowercase hex SHA-256 (64 characters) names the folder, so any text in ambito yields a
     * plain directory name and each ambito gets its own tree.
     */
    private val clave = MessageDigest.getInstance("SHA-256")
        .digest(ambito.toByteArray())
        .joinToString(separator = "") { "%02x".format(it) }
    private val raiz = File(context.filesDir, "capturas-360/$clave").apply { mkdirs() }
    private val indice = File(raiz, "actual.json")

    /**
     * Round-tripping through UUID.fromString throws on any id that is not a UUID, so ids such as
     * "../x" never reach File; valid ids come back in canonical lowercase form.
     */
    fun carpeta(d: JSONObject): File {
        val id = UUID.fromString(d.getString("id")).toString()
        return File(raiz, id).apply { mkdirs() }
    }

    /**
     * AtomicFile keeps the previous content recoverable until finishWrite, and failWrite discards
     * a partial write before the error is rethrown.
     */
    private fun escribir(f: File, d: JSONObject) {
        val af = AtomicFile(f)
        val nuevo = af.startWrite()
        val bytes = d.toString().toByteArray()
        try {
            nuevo.write(bytes)
            af.finishWrite(nuevo)
        } catch (e: Exception) {
            af.failWrite(nuevo)
            throw e
        }
        // Reading the file back confirms the bytes really landed, so callers never treat an
        // unverified save as done.
        if (!f.readBytes().contentEquals(bytes)) throw IOException("No se pudo confirmar el guardado del borrador")
    }

    fun guardar(d: JSONObject) = escribir(File(carpeta(d), "borrador.json"), d)

    /**
     * A leftover .bak counts as present because AtomicFile reads can recover from it after an
     * interrupted write.
     */
    private fun existe(f: File) = f.exists() || File(f.path + ".bak").exists()

    /**
     * Returns null when there is no index, no draft or the draft is already queued; malformed JSON
     * or a bad id throws instead.
     */
    fun pendiente(): JSONObject? {
        if (!existe(indice)) return null
        val id = JSONObject(String(AtomicFile(indice).readFully()))
        val borrador = File(carpeta(id), "borrador.json")
        if (!existe(borrador)) return null
        val d = JSONObject(String(AtomicFile(borrador).readFully()))
        return d.takeUnless { it.getString("estado") == "encolada" }
    }

    /**
     * A pending draft is returned before any option is checked, so location rules apply only to
     * new drafts. Example: medidaEnMs 30 s ago gives edad 30000 and is accepted; 90 s ago, or a
     * future time (negative edad), is rejected.
     */
    fun abrir(opciones: JSONObject): JSONObject {
        pendiente()?.let { return it }
        val lat = opciones.getDouble("lat")
        val lon = opciones.getDouble("lon")
        require(lat.isFinite() && lat in -90.0..90.0 && lon.isFinite() && lon in -180.0..180.0)
        val precision = opciones.getDouble("precision")
        require(precision in 0.0..100.0)
        val edad = System.currentTimeMillis() - opciones.getLong("medidaEnMs")
        if (edad !in 0L..60_000L) throw IllegalArgumentException("Hace falta una ubicación reciente para comenzar")
        return nuevo(opciones)
    }

    /**
     * Builds a fresh draft from d's location fields with no shots, skipping abrir's freshness
     * checks; the old draft folder stays on disk.
     */
    fun reiniciar(d: JSONObject): JSONObject = nuevo(d)

    private fun nuevo(opciones: JSONObject): JSONObject {
        val d = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("estado", "capturando")
            .put("lat", opciones.getDouble("lat"))
            .put("lon", opciones.getDouble("lon"))
            .put("precision", opciones.getDouble("precision"))
            .put("medidaEnMs", opciones.getLong("medidaEnMs"))
            .put("tomas", JSONArray())
            .put("objetivos", JSONArray())
        // The draft is saved before the index, so actual.json is only updated to point at a
        // borrador.json that was already confirmed.
        guardar(d)
        escribir(indice, JSONObject().put("id", d.getString("id")))
        return d
    }

    /**
     * Validates the id first, returns silently when no draft exists, and accepts only "lista" or
     * "encolada", so a draft still "capturando" throws; repeating the call is harmless.
     */
    fun marcarEncolada(id: String) {
        UUID.fromString(id)
        val carpeta = carpeta(JSONObject().put("id", id))
        val borrador = File(carpeta, "borrador.json")
        if (!existe(borrador)) return
        val d = JSONObject(String(AtomicFile(borrador).readFully()))
        require(d.getString("estado") in listOf("lista", "encolada"))
        guardar(d.put("estado", "encolada"))
    }

    /**
     * Names must be letters, digits and hyphens plus ".jpg": "toma-1.jpg" passes, while "../a.jpg"
     * or "a.b.jpg" are rejected.
     */
    fun archivo(d: JSONObject, nombre: String) =
        File(carpeta(d), nombre.also { require(it.matches(Regex("[a-zA-Z0-9-]+\\.jpg"))) })

    /**
     * Returns a JSON string, not an object; it throws unless "resultado" and "tomadaEn" are
     * already set, and its size matches what componer writes.
     */
    fun resultado(d: JSONObject) = JSONObject()
        .put("id", d.getString("id"))
        .put("uri", Uri.fromFile(archivo(d, d.getString("resultado"))).toString())
        .put("lat", d.getDouble("lat"))
        .put("lon", d.getDouble("lon"))
        .put("precision", d.getDouble("precision"))
        .put("medidaEnMs", d.getLong("medidaEnMs"))
        .put("tomadaEn", d.getString("tomadaEn"))
        .put("tomas", d.getJSONArray("tomas").length())
        .put("ancho", 2048)
        .put("alto", 1024)
        .toString()

    /**
     * Shots are decoded one at a time and each bitmap is recycled right after detection, so only
     * one decoded photo is held at once. The detected Foto objects are aligned, quality figures
     * are stored in d, and then componer runs with the refined matrices and gains. Every Foto is
     * closed in the outer finally, even on failure.
     */
    fun alinearYComponer(d: JSONObject, progreso: (String) -> Unit): File {
        val tomas = d.getJSONArray("tomas")
        val fotos = mutableListOf<Alineador360.Foto>()
        return try {
            Alineador360().use { alineador ->
                for (indice in 0 until tomas.length()) {
                    progreso("Buscando puntos comunes: ${indice + 1} de ${tomas.length()}")
                    val toma = tomas.getJSONObject(indice)
                    val imagen = decodificar(archivo(d, toma.getString("archivo")))
                    try {
                        val base = toma.getJSONArray("base")
                        fotos += alineador.detectar(
                            imagen,
                            DoubleArray(9) { base.getDouble(it) },
                            toma.getDouble("fovH"),
                            toma.getDouble("fovV"),
                        )
                    } finally {
                        imagen.recycle()
                    }
                }
                val calidad = alineador.alinear(fotos) { i, n -> progreso("Alineando fotos: $i de $n") }
                // A null P90 error is stored as JSONObject.NULL because putting a plain null would
                // remove the key.
                d.put("vistasAlineadas", fotos.count { it.ajustada })
                    .put("vistasSinReferencia", calidad.vistasSinReferencia)
                    .put("unionesDudosas", calidad.unionesDudosas)
                    .put("errorAlineacionP90Grados", calidad.errorP90Grados ?: JSONObject.NULL)
                // The copies keep the adjustments independent of the Foto objects that are closed
                // afterwards.
                componer(d, fotos.map { Ajuste(it.base.copyOf(), it.ganancia.copyOf()) }) { i, n ->
                    progreso("Uniendo vista $i de $n")
                }
            }
        } finally {
            fotos.forEach { it.close() }
        }
    }

    /**
     * Needs at least six shots. When given, ajustes is indexed by shot position and needs one
     * entry per toma; otherwise each shot uses its saved base matrix and a neutral gain of 1,1,1.
     * Progress is reported after each view, e.g. (3, 8).
     */
    fun componer(
        d: JSONObject,
        ajustes: List<Ajuste>? = null,
        progreso: (Int, Int) -> Unit,
    ): File {
        val tomas = d.getJSONArray("tomas")
        require(tomas.length() >= 6)
        val compositor = Geometria360.Compositor()
        for (indice in 0 until tomas.length()) {
            val toma = tomas.getJSONObject(indice)
            val archivo = archivo(d, toma.getString("archivo"))
            require(archivo.exists()) { "Falta una toma guardada" }
            val mapa = decodificar(archivo)
            try {
                // One Int per pixel: a 1600x1200 shot needs 1,920,000 entries, about 7.7 MB.
                val pixeles = IntArray(mapa.width * mapa.height)
                mapa.getPixels(pixeles, 0, mapa.width, 0, 0, mapa.width, mapa.height)
                val base = toma.getJSONArray("base")
                val ajuste = ajustes?.get(indice)
                compositor.agregar(
                    Geometria360.Vista(
                        mapa.width, mapa.height, pixeles,
                        ajuste?.base ?: DoubleArray(9) { base.getDouble(it) },
                        toma.getDouble("fovH"), toma.getDouble("fovV"),
                        ajuste?.ganancia ?: doubleArrayOf(1.0, 1.0, 1.0),
                    )
                )
            } finally {
                mapa.recycle()
            }
            progreso(indice + 1, tomas.length())
        }
        // createBitmap throws if the returned array holds fewer than 2048*1024 colors.
        val panorama = compositor.terminar()
        // A random name means a recomposition never overwrites an earlier result, and the UUID's
        // hex and hyphens satisfy archivo's pattern.
        val archivo = archivo(d, "esfera-${UUID.randomUUID()}.jpg")
        val mapa = Bitmap.createBitmap(panorama, 2048, 1024, Bitmap.Config.ARGB_8888)
        try {
            FileOutputStream(archivo).use {
                require(mapa.compress(Bitmap.CompressFormat.JPEG, 94, it))
            }
        } finally {
            mapa.recycle()
        }
        // EXIF is added after the JPEG exists; saveAttributes rewrites the file with the new tags.
        val exif = ExifInterface(archivo)
        exif.setGpsInfo(Location("captura360").apply {
            latitude = d.getDouble("lat")
            longitude = d.getDouble("lon")
            accuracy = d.getDouble("precision").toFloat()
            time = d.getLong("medidaEnMs")
        })
        exif.setAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR, d.getDouble("precision").toString())
        // "primeraTomaMs" must be present. UTC plus Locale.US gives ASCII digits that match the
        // +00:00 offset written below.
        exif.setAttribute(
            ExifInterface.TAG_DATETIME_ORIGINAL,
            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(d.getLong("primeraTomaMs"))),
        )
        exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, "+00:00")
        exif.setAttribute(ExifInterface.TAG_SOFTWARE, "EJEMPLO captura esférica Android")
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
        // Metadatos GPano para que los visores reconozcan la imagen como panorama equirrectangular.
        exif.setAttribute(
            ExifInterface.TAG_XMP,
            "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
                "<rdf:Description xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" " +
                "GPano:ProjectionType=\"equirectangular\" GPano:UsePanoramaViewer=\"True\" " +
                "GPano:FullPanoWidthPixels=\"2048\" GPano:FullPanoHeightPixels=\"1024\" " +
                "GPano:CroppedAreaImageWidthPixels=\"2048\" GPano:CroppedAreaImageHeightPixels=\"1024\" " +
                "GPano:CroppedAreaLeftPixels=\"0\" GPano:CroppedAreaTopPixels=\"0\"/>" +
                "</rdf:RDF></x:xmpmeta>"
        )
        exif.saveAttributes()
        // "lista" is set only after the image and metadata are saved; pendiente still returns such
        // drafts until they are queued.
        d.put("resultado", archivo.name).put("estado", "lista")
        guardar(d)
        return archivo
    }

    data class Ajuste(val base: DoubleArray, val ganancia: DoubleArray)

    companion object {
        /**
         * Decodes in two passes: bounds only, then with a power-of-two sample size chosen so the
         * longest side is at most 1600. Example: 4000x3000 gives 4000 → 2000 → 1000, so escala is
         * 4 and the bitmap is about 1000x750. The EXIF rotation and mirroring are then applied.
         */
        fun decodificar(f: File): Bitmap {
            val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, medidas)
            require(medidas.outWidth > 0 && medidas.outHeight > 0) { "No se pudo leer la fotografía" }
            var escala = 1
            while (medidas.outWidth.coerceAtLeast(medidas.outHeight) / escala > 1600) escala *= 2
            val foto = requireNotNull(
                BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = escala })
            )
            val exif = ExifInterface(f)
            if (exif.rotationDegrees == 0 && !exif.isFlipped) return foto
            val enderezada = Bitmap.createBitmap(
                foto, 0, 0, foto.width, foto.height,
                Matrix().apply {
                    // Mirroring is applied before the rotation and flips the image horizontally.
                    if (exif.isFlipped) postScale(-1f, 1f)
                    postRotate(exif.rotationDegrees.toFloat())
                },
                true,
            )
            // createBitmap may return the same instance for an identity transform, so the source
            // is recycled only when a new bitmap was made.
            if (enderezada !== foto) foto.recycle()
            return enderezada
        }
    }
}
