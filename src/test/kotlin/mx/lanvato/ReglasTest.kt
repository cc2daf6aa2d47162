/*
 * Checks, under Robolectric, the rules the capture jobs keep before any image is made. These cover
 * when a draft may open and until when it is resumed, which file names a draft accepts, the camera
 * plan and field-of-view sums, and the compositor's report of what is left uncovered. They also
 * cover the watermark's input checks, the viewer's motion sums and that only one camera screen is
 * open at once. All tests but the last build their objects directly; the last starts the app
 * through Telefono and calls the module by name, as its JavaScript side would.
 */
package mx.lanvato

import android.graphics.Color
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import kotlin.math.PI
import mx.lanvato.arranque.Telefono
import mx.lanvato.captura360.Almacen360
import mx.lanvato.captura360.Geometria360
import mx.lanvato.captura360.MarcaAgua
import mx.lanvato.captura360.MovimientoEsfera
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ReglasTest {
  /**
   * A getter, so each use fetches the application that Robolectric made for the test now running.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * Builds a location measured edadMs before now with precision 5.0; a negative age dates it in
   * the future, so ubicacion(-5_000) claims a reading taken 5 s from now.
   */
  private fun ubicacion(edadMs: Long) = JSONObject().put("lat", 19.4).put("lon", -99.1)
    .put("precision", 5.0).put("medidaEnMs", System.currentTimeMillis() - edadMs)

  @Test
  fun abrirExigeUnaUbicacionReciente() {
    val almacen = Almacen360(app, "obra")
    // A reading 90 s old and one dated 5 s ahead are both refused with the same message, while the
    // 30 s old reading at the end of this test is accepted.
    for (edad in listOf(90_000L, -5_000L)) {
      val e = assertThrows(IllegalArgumentException::class.java) { almacen.abrir(ubicacion(edad)) }
      assertEquals("Hace falta una ubicación reciente para comenzar", e.message)
    }
    // Being fresh is not enough: a reading taken just now with precision 150 is refused too.
    assertThrows(IllegalArgumentException::class.java) { almacen.abrir(ubicacion(0).put("precision", 150.0)) }
    // The refused opens leave no draft behind.
    assertNull(almacen.pendiente())
    assertEquals("capturando", almacen.abrir(ubicacion(30_000)).getString("estado"))
  }

  @Test
  fun elBorradorSeRetomaHastaEncolarse() {
    val almacen = Almacen360(app, "obra")
    val d = almacen.abrir(ubicacion(0))
    // A pending draft comes back before the location is judged.
    assertEquals(d.getString("id"), almacen.abrir(ubicacion(90_000)).getString("id"))
    // Drafts belong to the name given to Almacen360, so another site sees none.
    assertNull(Almacen360(app, "otra obra").pendiente())
    // Queuing is refused while the draft is still capturando; it goes through only after the state
    // has been saved as lista.
    assertThrows(IllegalArgumentException::class.java) { almacen.marcarEncolada(d.getString("id")) }
    almacen.guardar(d.put("estado", "lista"))
    assertEquals("lista", almacen.pendiente()!!.getString("estado"))
    almacen.marcarEncolada(d.getString("id"))
    // Once queued, the draft is no longer pending, so the next open starts a new draft with a new
    // id.
    assertNull(almacen.pendiente())
    assertNotEquals(d.getString("id"), almacen.abrir(ubicacion(0)).getString("id"))
  }

  @Test
  fun archivoSoloAceptaNombresSimples() {
    val almacen = Almacen360(app, "obra")
    val d = almacen.abrir(ubicacion(0))
    // A plain jpg name comes back as a file with exactly that name.
    assertEquals("toma-1.jpg", almacen.archivo(d, "toma-1.jpg").name)
    // A path step, a second dot and a non-jpg extension are each refused.
    for (nombre in listOf("../a.jpg", "a.b.jpg", "toma.png")) {
      assertThrows(IllegalArgumentException::class.java) { almacen.archivo(d, nombre) }
    }
    // Composing the freshly opened draft is refused as well.
    assertThrows(IllegalArgumentException::class.java) { almacen.componer(d) { _, _ -> } }
  }

  @Test
  fun planYCampoDeVision() {
    // Each pair has one value out of range, 29 in the first place and 141 in the second, and both
    // give the same calibration message.
    for ((h, v) in listOf(29.0 to 60.0, 60.0 to 141.0)) {
      val e = assertThrows(IllegalArgumentException::class.java) { Geometria360.plan(h, v, 0.0) }
      assertEquals("No se pudo calibrar una cámara compatible", e.message)
    }
    // With 60, 45 and 10 the plan has 72 targets, and its last target carries the third argument,
    // 10, with -90.
    val plan = Geometria360.plan(60.0, 45.0, 10.0)
    assertEquals(72, plan.size)
    assertEquals(Geometria360.Objetivo(10.0, -90.0), plan.last())
    // The expected angles equal 2·atan(3.6/9.6) ≈ 41.1 and 2·atan(6.4/9.6) ≈ 67.4, where 3.6 =
    // 6.4·1080/1920.
    val (h, v) = Geometria360.campoVision(6.4, 4.8, 4.8, 1080, 1920, 90)
    assertEquals(41.1, h, .1)
    assertEquals(67.4, v, .1)
  }

  @Test
  fun elCompositorSenalaLoQueFalta() {
    // One 2×2 red view aimed at (0, 0) with a 90 by 90 field cannot cover the sphere, so terminar
    // must throw.
    val compositor = Geometria360.Compositor(64)
    compositor.agregar(Geometria360.Vista(2, 2, IntArray(4) { Color.RED }, Geometria360.base(0.0, 0.0), 90.0, 90.0))
    val e = assertThrows(Geometria360.FaltaCobertura::class.java) { compositor.terminar() }
    // The expected target lies half of 360/64 = 5.625 in from -180 and from 90: -180 + 2.8125 and
    // 90 - 2.8125.
    assertEquals(Geometria360.Objetivo(-177.1875, 87.1875), e.objetivo)
    assertTrue(e.porcentaje in 1.0..50.0)
  }

  @Test
  fun marcaAguaSoloAceptaFotosPropias() {
    val marca = MarcaAgua(app)
    val ajena = assertThrows(IllegalArgumentException::class.java) {
      marca.crear(JSONObject().put("id", "a").put("uri", "content://fotos/1"))
    }
    assertEquals("La foto debe estar guardada en el teléfono", ajena.message)
    val id = assertThrows(IllegalArgumentException::class.java) {
      // The id with a path step is refused even though the file uri lies inside the app's files
      // directory.
      marca.crear(JSONObject().put("id", "../a").put("uri", "file://${app.filesDir}/a.jpg"))
    }
    assertEquals("Identificador de foto inválido", id.message)
  }

  @Test
  fun elMovimientoSumaElGiroDelSensor() {
    val m = MovimientoEsfera()
    // The first sensor reading only sets the baseline, so the view stays at (0, 0).
    assertEquals(MovimientoEsfera.Vista(0.0, 0.0), m.actualizarSensor(MovimientoEsfera.Vista(3.1, 0.0)))
    val v = m.actualizarSensor(MovimientoEsfera.Vista(-3.1, .2))
    // Yaw moving from 3.1 to -3.1 is a change of -6.2, and the expected result is that change plus
    // 2π, about 0.083.
    assertEquals(2 * PI - 6.2, v.yaw, 1e-9)
    assertEquals(.2, v.pitch, 1e-9)
    // A drag far past the pole stops at LIMITE_PITCH exactly.
    assertEquals(MovimientoEsfera.LIMITE_PITCH, m.arrastrar(0.0, 5.0).pitch, 0.0)
    // After a drag the next reading is only a new baseline.
    assertEquals(m.vista, m.actualizarSensor(MovimientoEsfera.Vista(1.0, 0.0)))
    // The identity matrix gives a pitch of -π/2, and a matrix of zeros gives null.
    assertEquals(-PI / 2, MovimientoEsfera.desdeMatriz(floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f))!!.pitch, 1e-9)
    assertNull(MovimientoEsfera.desdeMatriz(FloatArray(9)))
  }

  @Test
  fun soloUnaPantallaALaVez() {
    val principal = Telefono.iniciar()
    val host = (principal.application as ReactApplication).reactHost as ExpoReactHost
    val respuestas = mutableListOf<Result<Any?>>()
    // capturar opens the camera view and does not settle yet, so the single answer collected is
    // verEsfera's refusal.
    host.appContext.callFunction("SupemexCaptura360", "capturar", listOf("obra")) { respuestas += it }
    host.appContext.callFunction("SupemexCaptura360", "verEsfera", listOf("/x.jpg")) { respuestas += it }
    assertEquals("Ya hay una vista de cámara abierta", respuestas.single().exceptionOrNull()?.message)
  }
}
