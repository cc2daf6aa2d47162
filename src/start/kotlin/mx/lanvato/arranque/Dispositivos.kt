/*
 * Stand-in for the phone's devices under Robolectric, used by the start only: granted permissions,
 * a GPS fix, a back camera with plain characteristics, a rotation vector sensor, and a user who
 * turns the phone toward the dot that the capture guide shows. Each shot's frame is a perspective
 * view cut, at the pose last fed to the sensor, from a scene photo read as equirectangular. The
 * two shadows hand the frame to the camera session's ImageReader, as a camera's driver would.
 */
package mx.lanvato.arranque

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.location.Location
import android.location.LocationManager
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.util.SizeF
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt
import kotlin.math.withSign
import mx.lanvato.captura360.Geometria360
import mx.lanvato.captura360.Guia360
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder

object Dispositivos {
  // A 6.4 × 4.8 mm sensor behind a 3 mm lens, turned 90°: each upright shot is 768 × 1024.
  private const val ANCHO = 768
  private const val ALTO = 1024
  private const val TAN_H = 2.4 / 3.0
  private const val TAN_V = 3.2 / 3.0

  private var escena: Bitmap? = null
  private var pose = Geometria360.base(0.0, 0.0)
  @Volatile internal var cuadro = ByteArray(0)

  /** Grants the permissions and registers the camera and the sensor once; the fix only when given. */
  fun preparar(app: Application, ubicacion: DoubleArray?, foto: File?) {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION)
    escena = foto?.let { requireNotNull(BitmapFactory.decodeFile(it.path)) { "No se pudo leer la escena $it" } }
    val ubicaciones = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    ubicaciones.setLocationEnabled(true)
    ubicaciones.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    if (ubicacion != null) {
      ubicaciones.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = ubicacion[0]
        longitude = ubicacion[1]
        accuracy = ubicacion.getOrElse(2) { 5.0 }.toFloat()
        time = System.currentTimeMillis()
      })
    }
    val camaras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    if (camaras.cameraIdList.isNotEmpty()) return
    val caracteristicas = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(caracteristicas).apply {
      set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
      set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
      set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(3f))
      set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
      // JPEG streams are listed under the HAL's BLOB format (0x21).
      set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(0x21, Size(ALTO, ANCHO)).build())
    }
    shadowOf(camaras).addCamera("0", caracteristicas)
    shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
      .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
  }

  /**
   * Plays the user until the capture screen finishes: shows the preview surface once, then keeps
   * turning the phone to the guide's dot while the sensor reports the pose, letting time pass.
   */
  fun capturar(actividad: Activity) {
    val looper = shadowOf(Looper.getMainLooper())
    val sensores = actividad.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val sensor = sensores.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    var previa = false
    val limite = System.currentTimeMillis() + 30 * 60_000L
    while (!actividad.isFinishing) {
      check(System.currentTimeMillis() < limite) { "La captura no terminó" }
      looper.idle()
      val raiz = actividad.window.decorView
      val textura = buscar(raiz, TextureView::class.java)
      if (!previa && textura?.surfaceTextureListener != null) {
        previa = true
        textura.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), ANCHO, ALTO)
        continue
      }
      val objetivo = buscar(raiz, Guia360::class.java)?.objetivo
      if (objetivo != null) {
        pose = Geometria360.base(Math.toDegrees(atan2(objetivo[0], objetivo[1])),
          Math.toDegrees(atan2(objetivo[2], hypot(objetivo[0], objetivo[1]))))
      }
      if (sensor != null && previa) {
        shadowOf(sensores).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(sensor).setValues(vector(pose)).build())
        looper.idle()
      }
      if (objetivo == null) {
        looper.idleFor(Duration.ofMillis(500))
        Thread.sleep(20)
      }
    }
    looper.idle()
  }

  /** The rotation vector (x, y, z, w) of the phone whose camera has pose b. */
  private fun vector(b: DoubleArray): FloatArray {
    // Columns of the device-to-world matrix: the screen's right, its up, and the back of the phone.
    val r = DoubleArray(9) { i -> val fila = i / 3; when (i % 3) { 0 -> b[fila]; 1 -> b[3 + fila]; else -> -b[6 + fila] } }
    val w = sqrt(maxOf(0.0, 1 + r[0] + r[4] + r[8])) / 2
    val x = (sqrt(maxOf(0.0, 1 + r[0] - r[4] - r[8])) / 2).withSign(r[7] - r[5])
    val y = (sqrt(maxOf(0.0, 1 - r[0] + r[4] - r[8])) / 2).withSign(r[2] - r[6])
    val z = (sqrt(maxOf(0.0, 1 - r[0] - r[4] + r[8])) / 2).withSign(r[3] - r[1])
    return floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat(), w.toFloat())
  }

  /** The JPEG that the camera sees at the current pose. */
  internal fun fotografiar(): ByteArray {
    val fuente = requireNotNull(escena) { "Falta la foto de la escena para la cámara" }
    val w = fuente.width
    val h = fuente.height
    val origen = IntArray(w * h).also { fuente.getPixels(it, 0, w, 0, 0, w, h) }
    val b = pose
    val pixeles = IntArray(ANCHO * ALTO) { i ->
      val nx = ((i % ANCHO + .5) / ANCHO * 2 - 1) * TAN_H
      val ny = (1 - (i / ANCHO + .5) / ALTO * 2) * TAN_V
      val dx = b[0] * nx + b[3] * ny + b[6]
      val dy = b[1] * nx + b[4] * ny + b[7]
      val dz = b[2] * nx + b[5] * ny + b[8]
      val u = ((atan2(dx, dy) + PI) / (2 * PI) * w).toInt().coerceIn(0, w - 1)
      val v = ((PI / 2 - atan2(dz, hypot(dx, dy))) / PI * h).toInt().coerceIn(0, h - 1)
      origen[v * w + u]
    }
    val mapa = Bitmap.createBitmap(pixeles, ANCHO, ALTO, Bitmap.Config.ARGB_8888)
    return ByteArrayOutputStream().also { mapa.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()
  }

  fun <T : View> buscar(v: View, tipo: Class<T>): T? {
    if (tipo.isInstance(v)) return tipo.cast(v)
    if (v is ViewGroup) for (i in 0 until v.childCount) buscar(v.getChildAt(i), tipo)?.let { return it }
    return null
  }
}

/** The camera's session: a still capture fills the ImageReader target with the current view. */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class SesionSimulada : ShadowCameraCaptureSessionImpl() {
  @RealObject private lateinit var sesion: CameraCaptureSessionImpl

  @Implementation
  override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    for (destino in request.targets) {
      if (!destino.javaClass.name.endsWith("FakeSurface")) continue
      Dispositivos.cuadro = Dispositivos.fotografiar()
      destino.unlockCanvasAndPost(destino.lockCanvas(null))
    }
    val resultado = TotalCaptureResult(CameraMetadataNative(), 0)
    (handler ?: Handler(Looper.getMainLooper())).post { callback?.onCaptureCompleted(sesion, request, resultado) }
    return 1
  }
}

/** An image from the ImageReader: one plane with the last frame's JPEG bytes. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ImagenSimulada : ShadowImageReader.ShadowSurfaceImage() {
  @Implementation
  protected fun getPlanes(): Array<Image.Plane> {
    val bytes = Dispositivos.cuadro
    return arrayOf(object : Image.Plane() {
      override fun getRowStride() = 0
      override fun getPixelStride() = 0
      override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    })
  }
}
