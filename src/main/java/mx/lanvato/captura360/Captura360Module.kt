/*
 * Exposes an Expo native module that gives JavaScript device checks, photo watermarking and draft
 * storage calls, and opens a capture or sphere viewer screen through one activity-result launcher.
 * The launcher is set up in the activity contracts block and must exist before capturar or
 * verEsfera use it. Both of those functions share the abierta flag, so only one screen runs at a
 * time. Each storage call builds a new Almacen360 for the given folder.
 */
package mx.lanvato.captura360

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Módulo nativo Expo. Registra un contrato activity-result (Contrato360) con el
 * que se abre la captura o el visor de la esfera, y expone funciones de marca de
 * agua, capacidades del dispositivo y borradores guardados.
 */
class Captura360Module : Module() {
  /**
   * Assigned only inside RegisterActivityContracts; launching before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var lanzador: AppContextActivityResultLauncher<String, String?>
  // Acepta una sola captura a la vez: rechaza una segunda mientras haya abierta.
  private val abierta = AtomicBoolean(false)

  override fun definition() = ModuleDefinition {
    Name("SupemexCaptura360")

    // Aplica la marca de agua descrita por el JSON recibido y devuelve su resultado.
    AsyncFunction("marcarFoto") { json: String ->
      val reactContext = requireNotNull(appContext.reactContext)
      MarcaAgua(reactContext).crear(JSONObject(json))
    }

    RegisterActivityContracts {
      // The callback ignores both arguments, because the result comes back as the return value of
      // launch in the coroutine functions.
      lanzador = registerForActivityResult(Contrato360()) { _, _ -> }
    }

    // Indica si hay cámara trasera y algún sensor de vector de rotación.
    AsyncFunction("capacidades") {
      val reactContext = requireNotNull(appContext.reactContext)
      val sensores = reactContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
      val camaras = reactContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // If there is no standard rotation vector sensor, the geomagnetic one is used instead, so
      // orientacion is true when either exists.
      val orientacion = sensores.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        ?: sensores.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
      // any stops at the first back-facing lens, and an empty camera list gives false.
      val camaraTrasera = camaras.cameraIdList.any { id ->
        camaras.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
          CameraCharacteristics.LENS_FACING_BACK
      }
      mapOf("camara" to camaraTrasera, "orientacion" to (orientacion != null))
    }

    AsyncFunction("tieneBorrador") { carpeta: String ->
      val reactContext = requireNotNull(appContext.reactContext)
      Almacen360(reactContext, carpeta).pendiente() != null
    }

    AsyncFunction("marcarEncolada") { carpeta: String, captura: String ->
      val reactContext = requireNotNull(appContext.reactContext)
      Almacen360(reactContext, carpeta).marcarEncolada(captura)
    }

    AsyncFunction("capturar") Coroutine { carpeta: String ->
      if (!abierta.compareAndSet(false, true)) {
        throw IllegalStateException("Ya hay una captura en curso")
      }
      try {
        // launch suspends until the screen returns, and its string becomes the result of capturar.
        lanzador.launch(carpeta)
      } finally {
        // Runs in finally so the flag is cleared even when launch throws or the coroutine is
        // cancelled; otherwise later calls would stay rejected.
        abierta.set(false)
      }
    }

    // Visor de la esfera: usa el mismo lanzador que capturar, con el archivo en el JSON de entrada.
    AsyncFunction("verEsfera") Coroutine { archivo: String ->
      if (!abierta.compareAndSet(false, true)) {
        throw IllegalStateException("Ya hay una vista de cámara abierta")
      }
      try {
        lanzador.launch(JSONObject().put("verArchivo", archivo).toString())
      } finally {
        abierta.set(false)
      }
      // Returns Unit, so the viewer's result string is not passed to JavaScript.
      Unit
    }
  }
}
