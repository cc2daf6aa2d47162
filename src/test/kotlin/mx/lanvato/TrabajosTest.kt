/*
 * Runs each job end to end under Robolectric: Telefono starts MainActivity and then calls the
 * module's functions by name with string arguments, with the shadows named in Config in place.
 * Test pictures are drawn here as JPEG files of random coloured blocks, so that a built sphere can
 * be compared with its source scene. Each call gives a Result whose payload is a JSON string, a
 * Boolean, Unit or null. Failures shown to the user are read back from the latest toast.
 */
package mx.lanvato

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.widget.TextView
import android.media.ExifInterface
import java.io.File
import java.util.Random
import mx.lanvato.arranque.ImagenSimulada
import mx.lanvato.arranque.SesionSimulada
import mx.lanvato.arranque.Telefono
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowToast

/** Each job as the start runs it: MainActivity, then the module's functions by name. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SesionSimulada::class, ShadowImageReader::class, ImagenSimulada::class])
class TrabajosTest {
  /**
   * Lazy, so the app starts on the first call in a test and is then reused by the rest of that
   * test.
   */
  private val principal by lazy { Telefono.iniciar() }

  private fun llamar(funcion: String, vararg args: String) = Telefono.llamar(principal, funcion, args.toList())

  /** A picture full of coloured blocks, so that ORB finds corners everywhere. */
  private fun imagen(nombre: String, ancho: Int, alto: Int): File {
    val mapa = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
    val lienzo = android.graphics.Canvas(mapa)
    lienzo.drawColor(Color.GRAY)
    // A fixed seed draws the same picture on every run, so the sphere comparison repeats exactly.
    val azar = Random(7)
    val pincel = Paint()
    // One block for every 2500 pixels, for example 1024 × 512 / 2500 = 209 blocks.
    repeat(ancho * alto / 2500) {
      pincel.color = Color.rgb(azar.nextInt(256), azar.nextInt(256), azar.nextInt(256))
      val x = azar.nextInt(ancho).toFloat()
      val y = azar.nextInt(alto).toFloat()
      // Sides run from 8 to 77 pixels; blocks that start near an edge are clipped by the canvas.
      lienzo.drawRect(x, y, x + 8 + azar.nextInt(70), y + 8 + azar.nextInt(70), pincel)
    }
    // Saved to the cache directory as a JPEG at quality 95.
    return File(RuntimeEnvironment.getApplication().cacheDir, nombre).apply {
      outputStream().use { mapa.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }
  }

  @Test
  fun arrancaYDiceCapacidades() {
    // The root view is tagged and titled with the main component's name.
    assertEquals("main", principal.window.decorView.findViewWithTag<TextView>("main").text)
    assertEquals(mapOf("camara" to true, "orientacion" to true), llamar("capacidades").getOrThrow())
  }

  @Test
  fun marcaFotoYEsfera() {
    val foto = JSONObject(llamar("marcarFoto", JSONObject().put("id", "foto-1")
      .put("uri", imagen("foto.jpg", 400, 300).path).toString()).getOrThrow() as String)
    assertEquals(400, foto.getInt("ancho"))
    val salida = File(Uri.parse(foto.getString("uri")).path!!)
    // The marked copy is named after the id with -lanvato.jpg added.
    assertEquals("foto-1-lanvato.jpg", salida.name)
    // The digest is given as hex, two characters for each of its 32 bytes.
    assertEquals(foto.getString("sha256").length, 64)
    // With esfera set, a 400 × 200 picture passes because it is exactly 2:1.
    val esfera = JSONObject(llamar("marcarFoto", JSONObject().put("id", "esfera-1").put("esfera", true)
      .put("uri", imagen("esfera.jpg", 400, 200).path).toString()).getOrThrow() as String)
    assertEquals(200, esfera.getInt("alto"))
    // 400 × 300 is not 2:1, so the same request is refused.
    val torcida = llamar("marcarFoto", JSONObject().put("id", "esfera-2").put("esfera", true)
      .put("uri", imagen("torcida.jpg", 400, 300).path).toString())
    assertEquals("La esfera debe conservar proporción 2:1", torcida.exceptionOrNull()?.message)
    // A file outside the app's own storage is refused before it is read.
    val ajena = llamar("marcarFoto", JSONObject().put("id", "x").put("uri", "file:///etc/hosts").toString())
    assertEquals("La foto no pertenece al almacenamiento de LANVATO", ajena.exceptionOrNull()?.message)
  }

  @Test
  fun capturaVeYEncola() {
    val escena = imagen("escena.jpg", 1024, 512)
    assertEquals(false, llamar("tieneBorrador", "obra-1").getOrThrow())
    // The third argument passes a location as comma-separated numbers, which lets the draft open.
    val resultado = JSONObject(llamar("capturar", "obra-1", escena.path, "19.43,-99.13,6").getOrThrow() as String)
    val esfera = File(Uri.parse(resultado.getString("uri")).path!!)
    val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(esfera.path, medidas)
    // The sphere comes out 2048 × 1024, twice the scene's size on each side.
    assertEquals(2048 to 1024, medidas.outWidth to medidas.outHeight)
    val exif = ExifInterface(esfera.path)
    val lugar = FloatArray(2)
    assertTrue(exif.getLatLong(lugar))
    assertEquals(19.43f, lugar[0], 1e-4f)
    // The GPS position goes into EXIF and the equirectangular projection is declared in XMP.
    assertTrue(exif.getAttribute(ExifInterface.TAG_XMP)!!.contains("GPano:ProjectionType=\"equirectangular\""))
    // The sphere shows the scene: the mean difference per channel stays small.
    val compuesta = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(esfera.path), 256, 128, true)
    val original = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(escena.path), 256, 128, true)
    var diferencia = 0L
    // Rows 8 to 119 of 128 leave out eight rows at the top and the bottom, and only red and green
    // are summed, so the divisor is 112 × 256 × 2 = 57344.
    for (y in 8 until 120) for (x in 0 until 256) {
      val a = compuesta.getPixel(x, y)
      val b = original.getPixel(x, y)
      diferencia += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
    }
    // With integer division the check passes while the total stays below 25 × 57344 = 1,433,600.
    assertTrue("diferencia $diferencia", diferencia / (112 * 256 * 2) < 25)
    // The draft stays pending after capture until marcarEncolada is called for its id.
    assertEquals(true, llamar("tieneBorrador", "obra-1").getOrThrow())
    llamar("marcarEncolada", "obra-1", resultado.getString("id")).getOrThrow()
    assertEquals(false, llamar("tieneBorrador", "obra-1").getOrThrow())
    assertEquals(Unit, llamar("verEsfera", esfera.path).getOrThrow())
    // The viewer records a note that begins with the sphere's title.
    assertTrue(Telefono.notas.last().startsWith("Visor: Foto esférica"))
  }

  @Test
  fun sinUbicacionNoCaptura() {
    // Without a location the call settles with null and only a toast tells why.
    assertNull(llamar("capturar", "obra-2", imagen("e.jpg", 64, 32).path).getOrThrow())
    assertEquals("Hace falta una ubicación reciente para comenzar", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun visorSinArchivoTermina() {
    // A missing file still ends the call normally, with Unit and a toast.
    assertEquals(Unit, llamar("verEsfera", "/no/existe.jpg").getOrThrow())
    assertEquals("No se pudo abrir la foto esférica", ShadowToast.getTextOfLatestToast())
  }
}
