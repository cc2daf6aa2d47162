/*
 * The start (./run): runs the app under Robolectric as its users do. It starts MainApplication and
 * MainActivity and, given a function name and its arguments, calls that AsyncFunction of the
 * registered module as Expo's JavaScript side does, answering any screen that the call opens with
 * the device stand-ins. Arguments come from target/arranque/argumentos and the printout goes to
 * target/arranque/salida.txt; the app's files persist in target/arranque/telefono between runs.
 */
package mx.lanvato.arranque

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import java.io.File
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import mx.lanvato.captura360.Captura360Activity
import mx.lanvato.captura360.Esfera360View
import mx.lanvato.obra.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SesionSimulada::class, ShadowImageReader::class, ImagenSimulada::class])
class Arranque {
  @Test
  fun arrancar() {
    val carpeta = File("target/arranque").apply { mkdirs() }
    val argumentos = File(carpeta, "argumentos").takeIf { it.exists() }
      ?.readText()?.split('\u0000')?.filter { it.isNotEmpty() }.orEmpty()
    val app = RuntimeEnvironment.getApplication()
    val telefono = File(carpeta, "telefono")
    if (telefono.exists()) telefono.copyRecursively(app.filesDir, overwrite = true)
    val salida = StringBuilder()
    try {
      val principal = Telefono.iniciar()
      salida.append("MainActivity iniciada, muestra el componente «${(principal.window.decorView.findViewWithTag<TextView>("main")).text}»\n")
      if (argumentos.isNotEmpty()) {
        val funcion = argumentos[0]
        val resultado = Telefono.llamar(principal, funcion, argumentos.drop(1))
        Telefono.notas.forEach { salida.append(it).append('\n') }
        ShadowToast.getTextOfLatestToast()?.let { salida.append("Aviso en pantalla: $it\n") }
        salida.append(resultado.fold({ "$funcion → $it" }, { "$funcion ✗ ${it.message}" })).append('\n')
      }
    } finally {
      File(carpeta, "salida.txt").writeText(salida.toString())
      telefono.deleteRecursively()
      app.filesDir.copyRecursively(telefono, overwrite = true)
    }
  }
}

/** What the user and Expo's JavaScript side do with the app. */
object Telefono {
  val notas = mutableListOf<String>()

  fun iniciar(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * Calls a function of the module "SupemexCaptura360" with the command line's arguments, as
   * JavaScript passes them. capturar takes the carpeta, the scene photo and "lat,lon[,precision]"
   * (no fix when left out); files named for marcarFoto's "uri" or verEsfera are copied in first.
   */
  fun llamar(principal: MainActivity, funcion: String, args: List<String>): Result<Any?> {
    val app = principal.application
    val ubicacion = if (funcion == "capturar") args.getOrNull(2)?.split(',')?.map { it.toDouble() }?.toDoubleArray() else null
    Dispositivos.preparar(app, ubicacion, if (funcion == "capturar") args.getOrNull(1)?.let(::File) else null)
    val valores: List<Any?> = when (funcion) {
      "capturar" -> args.take(1)
      "marcarFoto" -> listOf(JSONObject(args[0]).apply {
        val uri = optString("uri")
        if (uri.isNotEmpty() && Uri.parse(uri).scheme == null) put("uri", Uri.fromFile(copiar(File(uri), principal)).toString())
      }.toString())
      "verEsfera" -> listOf(File(args[0].removePrefix("file://")).let { f ->
        // A uri printed by an earlier run names that run's files dir, whose files are restored here.
        if (!f.exists() && "/files/" in f.path) File(principal.filesDir, f.path.substringAfter("/files/")) else f
      }.let { if (it.isFile && !it.startsWith(principal.filesDir)) copiar(it, principal).path else it.path })
      else -> args
    }
    var resultado: Result<Any?>? = null
    val host = (app as ReactApplication).reactHost as ExpoReactHost
    host.appContext.callFunction("SupemexCaptura360", funcion, valores) { resultado = it }
    shadowOf(Looper.getMainLooper()).idle()
    val pedido = shadowOf(principal).nextStartedActivityForResult
    if (resultado == null && pedido != null) {
      val pantalla = Robolectric.buildActivity(Captura360Activity::class.java, pedido.intent).setup()
      val actividad = pantalla.get()
      if (funcion == "verEsfera") mirar(actividad) else Dispositivos.capturar(actividad)
      val sombra = shadowOf(actividad)
      pantalla.pause().stop().destroy()
      shadowOf(principal).receiveResult(pedido.intent, sombra.resultCode, sombra.resultIntent)
    }
    return resultado ?: Result.failure(IllegalStateException("$funcion no respondió"))
  }

  /** Lets the display draw the sphere once, turns motion on, centres it, and presses back. */
  fun mirar(actividad: Activity) {
    val raiz = actividad.window.decorView
    val esfera = requireNotNull(Dispositivos.buscar(raiz, Esfera360View::class.java))
    val gl = java.lang.reflect.Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    esfera.onSurfaceCreated(gl, object : EGLConfig() {})
    esfera.onSurfaceChanged(gl, 1080, 1920)
    esfera.onDrawFrame(gl)
    shadowOf(Looper.getMainLooper()).idle()
    if (actividad.isFinishing) return
    val botones = mutableListOf<Button>()
    for (texto in listOf("Movimiento: no", "Centrar")) {
      val encontrados = arrayListOf<android.view.View>()
      raiz.findViewsWithText(encontrados, texto, android.view.View.FIND_VIEWS_WITH_TEXT)
      encontrados.filterIsInstance<Button>().forEach { it.performClick(); botones += it }
    }
    notas += "Visor: ${esfera.contentDescription} (${botones.joinToString { it.text }})"
    actividad.onBackPressed()
  }

  private fun copiar(f: File, principal: Activity): File =
    f.copyTo(File(principal.filesDir, "recibidos/${f.name}"), overwrite = true)
}
