/*
 * Creates a watermarked JPEG copy of a photo that already sits in the app's own storage, and
 * returns a JSON description of that copy. crear validates the request, hashes the original and
 * checks whether a copy with the same id already exists. If no copy exists, it decodes the photo
 * at a reduced size, applies the EXIF rotation and draws the badge through dibujar. It then writes
 * a temporary JPEG, carries over selected EXIF tags, stamps a marker string, and renames the
 * temporary file into place. Every call runs under one process-wide lock.
 */
package mx.lanvato.captura360

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

class MarcaAgua(private val contexto: Context) {
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun crear(opciones: JSONObject): String = synchronized(candado) {
        val id = opciones.getString("id")
        // The id becomes part of file names, so only letters, digits and hyphens are allowed, from
        // 1 to 80 characters.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,80}"))) { "Identificador de foto inválido" }
        val uri = Uri.parse(opciones.getString("uri"))
        require(uri.scheme == "file" && uri.authority.isNullOrEmpty()) { "La foto debe estar guardada en el teléfono" }
        // Canonicalizing resolves ".." and symbolic links before the prefix test. Appending the
        // separator stops a sibling directory whose name merely starts with filesDir from
        // matching.
        val original = File(requireNotNull(uri.path)).canonicalFile
        val permitidos = listOf(contexto.filesDir, contexto.cacheDir).map { it.canonicalPath + File.separator }
        require(permitidos.any(original.path::startsWith) && original.isFile) {
            "La foto no pertenece al almacenamiento de LANVATO"
        }
        require(original.length() in 1L..60_000_000L) { "El archivo original supera el tamaño permitido" }
        val esfera = opciones.optBoolean("esfera", false)
        val originalSha = sha256(original)
        // The marker embeds the original's hash, so an existing copy matches only if it was made
        // from the same bytes with the same sphere flag.
        val base = "LANVATO marca v1; original=$originalSha; esfera=$esfera"
        val marca = if (esfera) "$base; diseno=esfera-2" else base
        val directorio = File(contexto.filesDir, "evidencias-marcadas").apply { mkdirs() }
        val salida = File(directorio, "$id-lanvato.jpg")
        // A repeat request with a matching marker returns the stored copy unchanged. A mismatch
        // throws and touches neither file.
        if (salida.exists()) {
            // Una esfera marcada sin la etiqueta de diseño también se acepta como la misma copia
            val existente = ExifInterface(salida).getAttribute(ExifInterface.TAG_USER_COMMENT)
            require(existente == marca || (esfera && existente == base)) {
                "Ya existe una copia diferente con ese identificador. Los archivos se conservan."
            }
            return@synchronized resultado(salida, originalSha)
        }

        // This pass reads only dimensions and MIME type, without allocating pixels.
        val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(original.path, medidas)
        require(medidas.outWidth in 1..200_000 && medidas.outHeight in 1..200_000) { "Dimensiones de foto no admitidas" }
        require(medidas.outWidth > 0 && medidas.outHeight > 0 && medidas.outMimeType in listOf("image/jpeg", "image/png", "image/webp")) {
            "La marca de agua admite fotos JPG, PNG o WebP"
        }
        // For example, 8000x4000 passes and 8000x4001 fails.
        require(!esfera || medidas.outWidth.toLong() == medidas.outHeight.toLong() * 2) { "La esfera debe conservar proporción 2:1" }
        val exif = ExifInterface(original)
        val decodificacion = BitmapFactory.Options().apply {
            // For example, an 8000x4000 photo on a device reporting 512 MiB of maxMemory gets a
            // sample size of 2.
            inSampleSize = muestra(medidas.outWidth, medidas.outHeight, Runtime.getRuntime().maxMemory())
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inMutable = true
        }
        val fuente = requireNotNull(BitmapFactory.decodeFile(original.path, decodificacion)) { "No se pudo abrir la foto para aplicar la marca" }
        // The random suffix keeps concurrent or leftover temporaries apart. The file is only
        // renamed to the final name after every step succeeds.
        val temporal = File(directorio, "$id-${UUID.randomUUID()}.tmp")
        var imagen = fuente
        try {
            val giro = orientacion(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
            // The rotated bitmap is a new object, so the decoded source is recycled right away to
            // free its memory.
            imagen = if (giro.isIdentity) fuente else Bitmap.createBitmap(fuente, 0, 0, fuente.width, fuente.height, giro, true)
            if (imagen !== fuente) fuente.recycle()
            // A 90 or 270 degree EXIF rotation turns a 2:1 sphere into 1:2, which is rejected
            // here.
            require(!esfera || imagen.width == imagen.height * 2) { "La orientación de la esfera no es válida" }
            val canvas = Canvas(imagen)
            // DST_OVER paints white only behind existing pixels, so transparent areas of PNG or
            // WebP input become white instead of an undefined color in the alpha-less JPEG.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER)
            dibujar(canvas, imagen.width, imagen.height, esfera)
            temporal.outputStream().use { salida ->
                if (!imagen.compress(Bitmap.CompressFormat.JPEG, 94, salida)) throw IOException("No se pudo guardar la copia con logo")
                // Syncing forces the bytes to disk before ExifInterface rewrites the file and
                // before the rename.
                salida.fd.sync()
            }
            val final = ExifInterface(temporal)
            etiquetasExif.forEach { etiqueta -> exif.getAttribute(etiqueta)?.let { final.setAttribute(etiqueta, it) } }
            // A capture time is filled in only when the copy still lacks one and fechaEsRegistro
            // is not true. For example, tomadaEnMs 0 gives "1970:01:01 00:00:00" with offset
            // +00:00.
            if (final.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null && !opciones.optBoolean("fechaEsRegistro")) {
                val tiempo = opciones.optLong("tomadaEnMs", -1)
                if (tiempo >= 0) {
                    final.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(tiempo)))
                    final.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, "+00:00")
                }
            }
            // The pixels are already rotated, so the orientation is reset to normal and the
            // dimension tags are set to the rotated size.
            final.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            final.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, imagen.width.toString())
            final.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, imagen.height.toString())
            final.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, imagen.width.toString())
            final.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, imagen.height.toString())
            final.setAttribute(ExifInterface.TAG_SOFTWARE, "LANVATO copia con marca v1")
            // This is the value compared with the expected marker when a later call finds the file
            // already present.
            final.setAttribute(ExifInterface.TAG_USER_COMMENT, marca)
            // Metadatos de foto esférica equirectangular
            if (esfera) final.setAttribute(ExifInterface.TAG_XMP, "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\" GPano:UsePanoramaViewer=\"True\" GPano:FullPanoWidthPixels=\"${imagen.width}\" GPano:FullPanoHeightPixels=\"${imagen.height}\" GPano:CroppedAreaImageWidthPixels=\"${imagen.width}\" GPano:CroppedAreaImageHeightPixels=\"${imagen.height}\" GPano:CroppedAreaLeftPixels=\"0\" GPano:CroppedAreaTopPixels=\"0\"/></rdf:RDF></x:xmpmeta>")
            final.saveAttributes()
            // If this size check or the rename fails, the finally block deletes the temporary
            // file.
            require(temporal.length() in 1..25_000_000L) { "La copia con logo supera el tamaño permitido" }
            // The rename happens only when no output exists yet. A false result from renameTo
            // becomes an IllegalStateException.
            check(!salida.exists() && temporal.renameTo(salida)) { "No se pudo confirmar la copia con logo. El original se conserva." }
            resultado(salida, originalSha)
        } finally {
            // After a successful rename the temporary path no longer exists, so only failed runs
            // delete anything here.
            imagen.recycle()
            if (temporal.exists()) temporal.delete()
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    private fun resultado(salida: File, originalSha: String): String {
        val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(salida.path, medidas)
        require(medidas.outWidth > 0 && medidas.outHeight > 0 && salida.length() > 0) { "La copia con logo está incompleta" }
        return JSONObject().put("uri", Uri.fromFile(salida).toString())
            .put("ancho", medidas.outWidth).put("alto", medidas.outHeight)
            .put("originalSha256", originalSha)
            .put("sha256", sha256(salida)).put("version", "lanvato-v1").toString()
    }

    companion object {
        /**
         * Being in the companion object, this lock is shared by every MarcaAgua instance in the
         * process.
         */
        private val candado = Any()
        /**
         * These are the date, offset, camera, author, description and GPS tags copied from the
         * original. Tags missing from the original are skipped.
         */
        private val etiquetasExif = listOf(
            ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
            ExifInterface.TAG_OFFSET_TIME_DIGITIZED, ExifInterface.TAG_OFFSET_TIME,
            ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_COPYRIGHT, ExifInterface.TAG_ARTIST,
            ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_H_POSITIONING_ERROR,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_IMG_DIRECTION,
            ExifInterface.TAG_GPS_IMG_DIRECTION_REF
        )
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        internal fun sha256(archivo: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            archivo.inputStream().use { entrada ->
                val buffer = ByteArray(8192)
                while (true) {
                    val leidos = entrada.read(buffer)
                    if (leidos < 0) break
                    if (leidos > 0) digest.update(buffer, 0, leidos)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        // Menor potencia de dos que deja la imagen bajo el límite de píxeles y de lado
        internal fun muestra(ancho: Int, alto: Int, memoria: Long): Int {
            // The pixel budget is the smaller of 8,388,608 and maxMemory/24, and at least 1.
            val objetivo = minOf(8_388_608L, memoria / 24).coerceAtLeast(1)
            var muestra = 1
            // Example: for 8000x4000 with an 8,388,608 budget, sample 1 gives 32,000,000 pixels,
            // which is too many. Sample 2 gives 4000x2000, which is 8,000,000 pixels with a
            // longest side of 4000 ≤ 4096, so the loop stops at 2.
            while (
                ceil(ancho / muestra.toDouble()).toLong() *
                    ceil(alto / muestra.toDouble()).toLong() > objetivo ||
                max(ancho, alto) / muestra.toLong() > 4_096
            ) muestra *= 2
            return muestra
        }
        /**
         * Maps an EXIF orientation code to the matrix that uprights the pixels. Normal and unknown
         * codes leave the identity matrix.
         */
        internal fun orientacion(valor: Int) = Matrix().apply {
            when (valor) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
            }
        }
        /**
         * Draws the badge: a translucent rounded rectangle, an icon and the brand text. Regular
         * photos get a badge 28% of the width at the bottom right. For example, 4000x3000 gives a
         * 1120x268.8 badge at (2805, 2656.2). Spheres get a narrower badge centred horizontally at
         * three quarters of the height.
         */
        internal fun dibujar(c: Canvas, ancho: Int, alto: Int, esfera: Boolean) {
            val logoAncho = minOf(ancho * (if (esfera) 0.055f else 0.28f), alto * 0.85f)
            val logoAlto = logoAncho * 0.24f
            val margen = minOf(ancho, alto) * 0.025f
            val x = if (esfera) (ancho - logoAncho) / 2f else ancho - logoAncho - margen
            val y = if (esfera) alto * 0.75f - logoAlto / 2f else alto - logoAlto - margen
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            c.save(); c.translate(x, y)
            paint.color = Color.argb(205, 255, 255, 255)
            c.drawRoundRect(0f, 0f, logoAncho, logoAlto, logoAlto * .15f, logoAlto * .15f, paint)
            // The icon is drawn in a 32-unit square, inset 12% of the badge height and scaled to
            // 76% of that height.
            c.save(); c.translate(logoAlto * .12f, logoAlto * .12f); c.scale(logoAlto * .76f / 32f, logoAlto * .76f / 32f)
            paint.color = Color.rgb(23, 53, 47)
            c.drawRoundRect(0f, 0f, 32f, 32f, 7f, 7f, paint)
            paint.color = Color.rgb(237, 189, 56)
            c.drawRoundRect(7f, 17f, 11.5f, 25f, 1.5f, 1.5f, paint)
            c.drawRoundRect(13.75f, 12f, 18.25f, 25f, 1.5f, 1.5f, paint)
            c.drawRoundRect(20.5f, 7f, 25f, 25f, 1.5f, 1.5f, paint)
            c.restore()
            paint.color = Color.rgb(23, 53, 47)
            paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            paint.textSize = logoAlto * .45f
            // Text space is the badge width minus the icon column of 1.14 badge heights. Oversized
            // text is scaled down to fit exactly.
            val disponible = logoAncho - logoAlto * 1.14f
            if (paint.measureText("LANVATO") > disponible) paint.textSize *= disponible / paint.measureText("LANVATO")
            // Because ascent is negative, this baseline centres the text vertically within the
            // badge height.
            c.drawText("LANVATO", logoAlto, (logoAlto - paint.ascent() - paint.descent()) / 2f, paint)
            c.restore()
        }
    }
}
