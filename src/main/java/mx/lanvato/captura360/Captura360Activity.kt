/*
 * Screen that Contrato360 opens. With {"verArchivo": path} in "opciones" it shows that sphere in
 * Esfera360View; with any other text it takes that text as the Almacen360 ambito and runs a guided
 * 360° capture: a fresh location fix opens or resumes the draft, the back camera shoots each
 * planned target when the rotation sensor points at it, and the shots are aligned and composed off
 * the main thread. Success returns "resultado" with RESULT_OK; leaving returns no result.
 */
package mx.lanvato.captura360

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements both listeners itself, so each GPS fix and each rotation event arrives on the main
 * looper. Together with the camera callbacks, these drive one chain: fix, then draft, then camera
 * and session, then sensor poses, then stills, then composition.
 */
class Captura360Activity : Activity(), SensorEventListener, LocationListener {
    /** Written by UltimoResultadoCallback after each completed capture request. */
    @Volatile
    var ultimoResultado: TotalCaptureResult? = null

    /**
     * All location, camera, image and sensor callbacks are handed this main-looper handler. The
     * only other thread is the one in componer, which posts back through runOnUiThread.
     */
    private val principal = Handler(Looper.getMainLooper())
    /**
     * Set only in viewer mode. onResume, onPause and onDestroy use its nullness to tell the two
     * modes apart.
     */
    private var visor: Esfera360View? = null
    private lateinit var almacen: Almacen360
    /**
     * The draft from almacen.abrir, holding "estado", "objetivos" and "tomas". It stays null until
     * a location is handled, and once set it stops abrirBorrador from running again.
     */
    private var borrador: JSONObject? = null
    private lateinit var guia: Guia360
    private lateinit var texto: TextView
    private lateinit var vistaPrevia: TextureView
    private var textura: SurfaceTexture? = null
    private var camara: CameraDevice? = null
    private var sesion: CameraCaptureSession? = null
    private var lector: ImageReader? = null
    /**
     * Degrees from SENSOR_ORIENTATION. It is reused as each still's JPEG_ORIENTATION and to decide
     * whether the output size's sides are swapped.
     */
    private var orientacionSensor = 0
    /**
     * The camera's field of view from Geometria360.campoVision. The first value is stored as
     * "fovH" and the second as "fovV" in each shot.
     */
    private var campo: Pair<Double, Double>? = null
    /**
     * The latest pose computed by Geometria360.baseSensor from the rotation sensor. It is null
     * until the first sensor event.
     */
    private var base: DoubleArray? = null
    /**
     * The pose copied when a still is requested. While it is non-null, no further capture is
     * started and the "apunta" prompt is not rewritten. guardarToma clears it in its finally
     * block.
     */
    private var poseDisparo: DoubleArray? = null
    /**
     * True while alinearYComponer runs. actualizarGuia then hides the target and shoots nothing.
     */
    private var componiendo = false
    /**
     * The 30 s timeout posted by buscarUbicacion. It is removed in abrirBorrador and onDestroy, so
     * it fires only when no fix arrived in time.
     */
    private val sinUbicacion = Runnable { abrirBorrador(null) }

    /**
     * A missing "opciones" extra finishes without a result. Text that is not JSON, or JSON with an
     * empty or absent "verArchivo", starts a capture with the whole text as the folder. For
     * example, "obra-12" captures, while {"verArchivo":"/x.jpg"} opens the viewer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val opciones = intent.getStringExtra("opciones") ?: return finish()
        val verArchivo = runCatching { JSONObject(opciones).optString("verArchivo") }.getOrNull()
        if (!verArchivo.isNullOrEmpty()) mostrarVisor(File(verArchivo)) else iniciarCaptura(opciones)
    }

    private fun mostrarVisor(archivo: File) {
        val esfera = Esfera360View(this, archivo) {
            Toast.makeText(this, "No se pudo abrir la foto esférica", Toast.LENGTH_LONG).show()
            finish()
        }
        visor = esfera
        val movimiento = Button(this).apply { text = "Movimiento: no" }
        movimiento.setOnClickListener {
            // The label follows the value that setMovimientoActivo returns, not the one requested.
            // If it reports false, the label stays "Movimiento: no".
            val activo = esfera.setMovimientoActivo(!esfera.movimientoActivo)
            movimiento.text = if (activo) "Movimiento: sí" else "Movimiento: no"
        }
        val centrar = Button(this).apply { text = "Centrar" }
        centrar.setOnClickListener { esfera.centrarVista() }
        val botones = LinearLayout(this).apply {
            addView(movimiento)
            addView(centrar)
        }
        setContentView(FrameLayout(this).apply {
            addView(esfera)
            addView(botones, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        })
    }

    /**
     * Builds the preview, the guide overlay and a top banner. It then asks for camera and fine
     * location together, and continues only once both are granted.
     */
    private fun iniciarCaptura(carpeta: String) {
        almacen = Almacen360(this, carpeta)
        vistaPrevia = TextureView(this)
        guia = Guia360(this)
        texto = TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0x99000000.toInt())
            setPadding(24, 24, 24, 24)
            text = "Buscando ubicación…"
        }
        setContentView(FrameLayout(this).apply {
            addView(vistaPrevia)
            addView(guia)
            addView(texto, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        })
        val permisos = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permisos.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            buscarUbicacion()
        } else {
            requestPermissions(permisos, 1)
        }
    }

    /**
     * The request code is not checked. An empty grantResults, as when the request is interrupted,
     * counts as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            buscarUbicacion()
        } else {
            terminarConError("Se necesitan los permisos de cámara y ubicación")
        }
    }

    private fun ubicaciones() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Uses the last GPS fix when it is fresh, else waits up to 30 s for a new one. */
    @Suppress("MissingPermission")
    private fun buscarUbicacion() {
        val ultima = ubicaciones().getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (ultima != null && System.currentTimeMillis() - ultima.time in 0L..60_000L) return abrirBorrador(ultima)
        runCatching { ubicaciones().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper()) }
        principal.postDelayed(sinUbicacion, 30_000L)
    }

    /**
     * Every update calls abrirBorrador. After the first one, it unregisters and returns at the
     * borrador check.
     */
    override fun onLocationChanged(location: Location) = abrirBorrador(location)

    /** Without a fix the last known one, however old, goes to abrir, which judges its age. */
    @Suppress("MissingPermission")
    private fun abrirBorrador(fijo: Location?) {
        principal.removeCallbacks(sinUbicacion)
        ubicaciones().removeUpdates(this)
        if (borrador != null || isFinishing) return
        val l = fijo ?: ubicaciones().getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: Location("ninguna")
        val d = try {
            almacen.abrir(JSONObject().put("lat", l.latitude).put("lon", l.longitude)
                .put("precision", l.accuracy.toDouble()).put("medidaEnMs", l.time))
        } catch (e: Exception) {
            return terminarConError(e.message ?: "No se pudo abrir la captura")
        }
        borrador = d
        // A draft already marked "lista" is delivered at once, without opening the camera or the
        // sensor.
        if (d.getString("estado") == "lista") return entregar(d)
        // If the TextureView already has its surface, the camera opens now. Otherwise the listener
        // below opens it when the surface becomes available.
        vistaPrevia.surfaceTexture?.let { textura = it; abrirCamara() }
        vistaPrevia.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
                textura = s
                abrirCamara()
            }
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) = Unit
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) = Unit
        }
        // Registered only here and in onResume, because registrarSensor does nothing until
        // borrador exists.
        registrarSensor()
    }

    @Suppress("MissingPermission")
    private fun abrirCamara() {
        if (camara != null) return
        try {
            val camaras = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val id = camaras.cameraIdList.first { id ->
                camaras.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            }
            val c = camaras.getCameraCharacteristics(id)
            val tamano = requireNotNull(c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP))
                .getOutputSizes(ImageFormat.JPEG).maxBy { it.width.toLong() * it.height }
            val fisico = requireNotNull(c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE))
            orientacionSensor = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // campoVision takes the upright photo's sides, which a turned sensor swaps.
            val girado = orientacionSensor % 180 != 0
            val fov = Geometria360.campoVision(
                fisico.width.toDouble(), fisico.height.toDouble(),
                requireNotNull(c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS))[0].toDouble(),
                if (girado) tamano.height else tamano.width, if (girado) tamano.width else tamano.height, orientacionSensor,
            )
            Geometria360.plan(fov.first, fov.second, 0.0)
            campo = fov
            // Up to two images can be held at once. Each arriving JPEG is handled by guardarToma
            // on the main thread.
            lector = ImageReader.newInstance(tamano.width, tamano.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener({ guardarToma(it) }, principal)
            }
            camaras.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(dispositivo: CameraDevice) {
                    camara = dispositivo
                    iniciarSesion(dispositivo)
                }
                // A disconnect only closes the device. camara stays set, so abrirCamara will not
                // reopen it.
                override fun onDisconnected(dispositivo: CameraDevice) = dispositivo.close()
                override fun onError(dispositivo: CameraDevice, error: Int) {
                    dispositivo.close()
                    terminarConError("No se pudo abrir la cámara")
                }
            }, principal)
        } catch (e: Exception) {
            terminarConError(e.message ?: "No se pudo abrir la cámara")
        }
    }

    /**
     * The session gets both the preview surface and the JPEG surface up front. The repeating
     * request targets only the preview, and the reader is filled only by the still requests from
     * actualizarGuia.
     */
    @Suppress("DEPRECATION")
    private fun iniciarSesion(dispositivo: CameraDevice) {
        val previa = Surface(textura)
        val jpeg = requireNotNull(lector).surface
        dispositivo.createCaptureSession(listOf(previa, jpeg), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                sesion = s
                val pedido = dispositivo.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(previa) }
                s.setRepeatingRequest(pedido.build(), UltimoResultadoCallback(this@Captura360Activity), principal)
                // Called once the session exists, so that a pose already within range of the
                // target can fire a shot without waiting for the next sensor event.
                actualizarGuia()
            }
            override fun onConfigureFailed(s: CameraCaptureSession) = terminarConError("No se pudo iniciar la cámara")
        }, principal)
    }

    /**
     * Prefers the plain rotation vector and falls back to the geomagnetic one. When both are
     * missing, registrarSensor ends the capture.
     */
    private fun sensor(m: SensorManager) = m.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        ?: m.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)

    private fun registrarSensor() {
        val m = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (borrador == null) return
        val s = sensor(m) ?: return terminarConError("Este teléfono no tiene sensor de orientación")
        // Unregistering first keeps repeated calls, from abrirBorrador and onResume, from stacking
        // listeners.
        m.unregisterListener(this)
        m.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME, principal)
    }

    override fun onResume() {
        super.onResume()
        visor?.onResume()
        if (visor == null) registrarSensor()
    }

    /**
     * Unregistering runs in both modes. In viewer mode the sensor was never registered.
     */
    override fun onPause() {
        visor?.onPause()
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        principal.removeCallbacks(sinUbicacion)
        // Only capture mode ever asked for location updates.
        if (visor == null) ubicaciones().removeUpdates(this)
        sesion?.close()
        camara?.close()
        lector?.close()
        super.onDestroy()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    /**
     * Each event turns the rotation vector into a 3×3 row-major matrix, replaces base, and
     * re-evaluates the guide. So shots are triggered from here.
     */
    override fun onSensorChanged(e: SensorEvent) {
        val r = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(r, e.values)
        base = Geometria360.baseSensor(r)
        actualizarGuia()
    }

    /** Plans the targets from the first pose, then shoots when the view is within 3° of the next one. */
    private fun actualizarGuia() {
        val d = borrador ?: return
        val b = base ?: return
        val fov = campo ?: return
        guia.base = b
        if (componiendo) {
            guia.objetivo = null
            guia.invalidate()
            return
        }
        // The first evaluation with a pose plans the targets starting at the current yaw, so the
        // plan begins where the user is facing. The targets reach storage with the next
        // almacen.guardar.
        val objetivos = d.getJSONArray("objetivos")
        if (objetivos.length() == 0) {
            for (o in Geometria360.plan(fov.first, fov.second, Geometria360.orientacion(b).yaw)) {
                objetivos.put(JSONObject().put("yaw", o.yaw).put("pitch", o.pitch))
            }
        }
        // The count of shots taken is the index of the next target. For example, 3 tomas and 10
        // objetivos give target 3 and the text "Toma 4 de 10". Once every target has a shot,
        // nothing is done.
        val n = d.getJSONArray("tomas").length()
        if (n >= objetivos.length()) return
        val o = objetivos.getJSONObject(n)
        val objetivo = Geometria360.direccion(o.getDouble("yaw"), o.getDouble("pitch"))
        guia.objetivo = objetivo
        guia.listo = Geometria360.angulo(Geometria360.frente(b), objetivo) < 3.0
        guia.invalidate()
        if (poseDisparo == null) texto.text = "Toma ${n + 1} de ${objetivos.length()}: apunta al punto amarillo"
        val s = sesion
        // A still is requested only when the view is within range, no shot is pending, and the
        // session is configured.
        if (guia.listo && poseDisparo == null && s != null) {
            poseDisparo = b.copyOf()
            texto.text = "Tomando foto ${n + 1}…"
            val pedido = s.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(requireNotNull(lector).surface)
                set(CaptureRequest.JPEG_ORIENTATION, orientacionSensor)
            }
            s.capture(pedido.build(), UltimoResultadoCallback(this), principal)
        }
    }

    /**
     * The bytes are copied out of plane 0 before use closes the image. An image that arrives with
     * no draft or no pending pose is dropped unsaved.
     */
    private fun guardarToma(lector: ImageReader) {
        val imagen = lector.acquireLatestImage() ?: return
        val bytes = imagen.use { i -> i.planes[0].buffer.let { b -> ByteArray(b.remaining()).also { b.get(it) } } }
        val d = borrador ?: return
        val pose = poseDisparo ?: return
        val fov = requireNotNull(campo)
        try {
            val tomas = d.getJSONArray("tomas")
            // Named after the count of shots so far, so the fourth shot is written as toma-4.jpg
            // in the draft's folder.
            val nombre = "toma-${tomas.length() + 1}.jpg"
            almacen.archivo(d, nombre).writeBytes(bytes)
            // Only the first shot stamps primeraTomaMs and tomadaEn, the latter in UTC. Later
            // shots and resumed drafts keep those values.
            if (!d.has("primeraTomaMs")) {
                val ahora = System.currentTimeMillis()
                d.put("primeraTomaMs", ahora).put("tomadaEn",
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ahora)))
            }
            // Each shot stores its file, the pose copied at trigger time, and the field of view.
            // alinearYComponer works from these.
            tomas.put(JSONObject().put("archivo", nombre).put("base", JSONArray(pose.toList()))
                .put("fovH", fov.first).put("fovV", fov.second))
            almacen.guardar(d)
        } catch (e: Exception) {
            return terminarConError(e.message ?: "No se pudo guardar la foto")
        } finally {
            // Cleared even after a failure, so a new capture is not blocked by a stale pending
            // pose.
            poseDisparo = null
        }
        // For example, 10 tomas against 10 objetivos starts composition; 4 against 10 moves on to
        // target 5.
        if (d.getJSONArray("tomas").length() >= d.getJSONArray("objetivos").length()) componer(d) else actualizarGuia()
    }

    /**
     * componiendo is set before actualizarGuia so that the guide drops its target. The draft is
     * then aligned and composed on a new thread, and progress text is posted back to the banner.
     */
    private fun componer(d: JSONObject) {
        componiendo = true
        actualizarGuia()
        texto.text = "Uniendo fotos…"
        Thread {
            try {
                almacen.alinearYComponer(d) { avance -> runOnUiThread { texto.text = avance } }
                runOnUiThread { entregar(d) }
            } catch (e: Geometria360.FaltaCobertura) {
                // With, say, 10 shots and 10 targets, the appended target becomes index 10, which
                // is exactly the next one actualizarGuia aims at. Clearing componiendo resumes
                // guidance.
                runOnUiThread {
                    // The missing direction becomes one more target, the next one to shoot.
                    d.getJSONArray("objetivos").put(JSONObject().put("yaw", e.objetivo.yaw).put("pitch", e.objetivo.pitch))
                    almacen.guardar(d)
                    componiendo = false
                    // The coverage percentage is truncated, so 87.9 prints as 87.
                    Toast.makeText(this, "Falta cubrir una parte (${e.porcentaje.toInt()} % cubierto)", Toast.LENGTH_LONG).show()
                    actualizarGuia()
                }
            } catch (e: Exception) {
                runOnUiThread { terminarConError(e.message ?: "No se pudo unir la esfera") }
            }
        }.start()
    }

    /**
     * The extra carries whatever almacen.resultado builds from the draft, and finish returns it to
     * the caller with RESULT_OK.
     */
    private fun entregar(d: JSONObject) {
        setResult(RESULT_OK, Intent().putExtra("resultado", almacen.resultado(d)))
        finish()
    }

    /**
     * Ends without setResult, so the caller gets the default RESULT_CANCELED. The isFinishing
     * check shows only the first of several errors.
     */
    private fun terminarConError(mensaje: String) {
        if (isFinishing) return
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
        finish()
    }
}
