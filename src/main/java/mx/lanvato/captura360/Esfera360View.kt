/*
 * Shows an equirectangular photo from a file as the inside of a sphere, drawn with OpenGL ES 2
 * only when a frame is requested. The looking direction (yaw and pitch) comes from
 * MovimientoEsfera, fed by touch drags and, when enabled, by a rotation-vector sensor. The result
 * lands in vista, which touch and sensor callbacks write and onDrawFrame reads on the GL thread.
 * Sensor registration needs motion enabled, the view resumed and attached, and no current
 * registration, and the lifecycle callbacks flip these flags. onSurfaceCreated builds the shader
 * and texture, and on any failure it posts alFallar and leaves drawing disabled.
 */
package mx.lanvato.captura360

import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.view.MotionEvent
import android.view.Surface

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class Esfera360View(
    context: Context,
    private val archivo: File,
    private val alFallar: () -> Unit,
) : GLSurfaceView(context), GLSurfaceView.Renderer, SensorEventListener {
    /**
     * Four corners of clip space (4 vertices × 2 floats × 4 bytes = 32 bytes), drawn as a triangle
     * strip so the fragment shader runs for every pixel. The buffer is direct and in native order
     * so GL can read it.
     */
    private val vertices = ByteBuffer.allocateDirect(32)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
            // put advanced the position to the end, so it is reset for glVertexAttribPointer to
            // read from the first vertex.
            position(0)
        }
    private var programa = 0
    private var textura = 0
    private var aspecto = 1f
    private val movimiento = MovimientoEsfera()
    @Volatile
    private var vista = movimiento.vista
    private var disponible = false
    private var anteriorX = 0f
    private var anteriorY = 0f
    private var arrastrando = false
    private val sensores = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    /**
     * Prefers the game rotation vector and falls back to the plain rotation vector. If neither
     * exists, this is null and motion can never be enabled.
     */
    private val sensor: Sensor? =
        sensores?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: sensores?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private var movimientoHabilitado = false
    private var sensorRegistrado = false
    /**
     * Starts true so the sensor can register on attach before any onResume call.
     */
    private var reanudado = true
    /**
     * Null forces a recalibration on the next sensor event.
     */
    private var rotacionPantalla: Int? = null
    private val matrizSensor = FloatArray(9)
    private val matrizPantalla = FloatArray(9)

    init {
        setEGLContextClientVersion(2)
        setRenderer(this)
        // Frames are drawn only on requestRender, so every change to vista must be followed by
        // one.
        renderMode = RENDERMODE_WHEN_DIRTY
        contentDescription = "Foto esférica. Arrastra para mirar alrededor."
    }

    /**
     * Returns true even when registration is deferred because the view is paused or detached. It
     * returns false if there is no sensor or if registerListener failed.
     */
    fun setMovimientoActivo(activo: Boolean): Boolean {
        detenerSensor()
        movimientoHabilitado = activo && sensor != null
        movimiento.recalibrar()
        rotacionPantalla = null
        registrarSensor()
        actualizarDescripcion()
        return movimientoHabilitado
    }

    val movimientoActivo: Boolean
        get() = movimientoHabilitado

    fun centrarVista() {
        vista = movimiento.centrar()
        requestRender()
    }

    private fun actualizarDescripcion() {
        contentDescription = if (movimientoHabilitado) {
            "Foto esférica. Inclina el teléfono o arrastra para mirar alrededor."
        } else {
            "Foto esférica. Arrastra para mirar alrededor."
        }
    }

    private fun registrarSensor() {
        // Each flag guards a case: a disabled feature, a double registration, or a view that is
        // paused or detached.
        if (!movimientoHabilitado || sensorRegistrado || !reanudado || !isAttachedToWindow) return
        movimiento.recalibrar()
        sensorRegistrado = sensor?.let {
            sensores?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) == true
        } == true
        // A failed registration switches motion off, so the accessibility text stops suggesting
        // tilting.
        if (!sensorRegistrado) {
            movimientoHabilitado = false
            actualizarDescripcion()
        }
    }

    private fun detenerSensor() {
        if (sensorRegistrado) sensores?.unregisterListener(this)
        sensorRegistrado = false
        movimiento.recalibrar()
    }

    override fun onResume() {
        super.onResume()
        reanudado = true
        movimiento.recalibrar()
        registrarSensor()
    }

    override fun onPause() {
        // Clears the drag flag, because onSensorChanged ignores events while it is set.
        // super.onPause runs last.
        reanudado = false
        arrastrando = false
        detenerSensor()
        super.onPause()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registrarSensor()
    }

    override fun onDetachedFromWindow() {
        detenerSensor()
        arrastrando = false
        super.onDetachedFromWindow()
    }

    override fun onSensorChanged(e: SensorEvent) {
        // While a finger drags, touch alone steers the view.
        if (!sensorRegistrado || !movimientoHabilitado || !reanudado || arrastrando) return
        // getRotationMatrixFromVector needs at least three values, and events from any other
        // sensor type are dropped.
        if (e.values.size < 3 || sensor == null || e.sensor.type != sensor.type) return
        // display is null when the view is detached, so natural orientation is assumed.
        val rotacion = display?.rotation ?: Surface.ROTATION_0
        // Al girar la pantalla se recalibra la referencia del movimiento
        if (rotacionPantalla != rotacion) {
            rotacionPantalla = rotacion
            movimiento.recalibrar()
        }
        // Ejes del dispositivo que corresponden a los de la pantalla en cada rotación
        val ejes = when (rotacion) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        SensorManager.getRotationMatrixFromVector(matrizSensor, e.values)
        // remapCoordinateSystem reports false for invalid axis pairs, and then the frame is
        // skipped.
        if (!SensorManager.remapCoordinateSystem(
                matrizSensor,
                ejes.first,
                ejes.second,
                matrizPantalla,
            )
        ) return
        // desdeMatriz can yield null, and that sample is then ignored.
        val nuevaVista = MovimientoEsfera.desdeMatriz(matrizPantalla) ?: return
        vista = movimiento.actualizarSensor(nuevaVista)
        requestRender()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    private fun shader(tipo: Int, fuente: String): Int {
        val id = GLES20.glCreateShader(tipo)
        GLES20.glShaderSource(id, fuente)
        GLES20.glCompileShader(id)
        val estado = IntArray(1)
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, estado, 0)
        // A compile failure throws IllegalStateException with the info log, which the catch in
        // onSurfaceCreated handles.
        check(estado[0] != 0) { GLES20.glGetShaderInfoLog(id) }
        return id
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        try {
            // The vertex shader passes the corner position, from −1 to 1, to the fragment shader
            // as q. The fragment shader turns q into a direction using a yaw/pitch basis, widened
            // by aspecto and scaled by 0.7, then maps longitude and latitude to uv. For example,
            // yaw=0, pitch=0 and q=(0,0) give d=(0,1,0), so uv=(0.5,0.5), the image centre.
            val v = shader(
                GLES20.GL_VERTEX_SHADER,
                "attribute vec2 p; varying vec2 q; void main(){ q=p; gl_Position=vec4(p,0.0,1.0); }",
            )
            // Proyecta cada píxel a una dirección y la lee de la foto equirrectangular
            val f = shader(
                GLES20.GL_FRAGMENT_SHADER,
                """
      precision highp float; varying vec2 q; uniform sampler2D foto;
      uniform float yaw; uniform float pitch; uniform float aspecto;
      void main(){
        vec3 derecha=vec3(cos(yaw),-sin(yaw),0.0);
        vec3 arriba=vec3(-sin(yaw)*sin(pitch),-cos(yaw)*sin(pitch),cos(pitch));
        vec3 frente=vec3(cos(pitch)*sin(yaw),cos(pitch)*cos(yaw),sin(pitch));
        vec3 d=normalize(frente+derecha*q.x*aspecto*0.7+arriba*q.y*0.7);
        vec2 uv=vec2((atan(d.x,d.y)+3.14159265)/6.2831853,(1.57079633-asin(clamp(d.z,-1.0,1.0)))/3.14159265);
        gl_FragColor=texture2D(foto,uv);
      }
    """,
            )
            programa = GLES20.glCreateProgram()
            GLES20.glAttachShader(programa, v)
            GLES20.glAttachShader(programa, f)
            GLES20.glLinkProgram(programa)
            val estado = IntArray(1)
            GLES20.glGetProgramiv(programa, GLES20.GL_LINK_STATUS, estado, 0)
            // A link failure throws here and ends up in the catch below.
            check(estado[0] != 0)
            // The linked program keeps the compiled code, so the shader objects are no longer
            // needed.
            GLES20.glDeleteShader(v)
            GLES20.glDeleteShader(f)
            val tex = IntArray(1)
            GLES20.glGenTextures(1, tex, 0)
            textura = tex[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textura)
            // Linear filtering without mipmaps plus CLAMP_TO_EDGE are the settings GL ES 2 allows
            // for non-power-of-two textures.
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            val maximoLado = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maximoLado, 0)
            // Decodes only the dimensions, without allocating pixels.
            val medida = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(archivo.absolutePath, medida)
            // Reduce la imagen a potencias de dos hasta que quepa en una textura
            var muestra = 1
            val ladoMayor = maxOf(medida.outWidth, medida.outHeight)
            // For example, an 8000×4000 photo with a limit of 4096 goes from muestra 1 (8000>4096)
            // to 2, so it decodes at about 4000×2000. If the file can't be read, outWidth is −1,
            // the loop doesn't run and the decode below yields null.
            val limite = minOf(maximoLado[0].coerceAtLeast(64), 4096)
            while (ladoMayor / muestra > limite) muestra *= 2
            val mapa = requireNotNull(BitmapFactory.decodeFile(
                archivo.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = muestra },
            ))
            try {
                // texImage2D copies the pixels into GL, so the bitmap is recycled right after,
                // even if the upload throws.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mapa, 0)
            } finally {
                mapa.recycle()
            }
            disponible = true
        } catch (e: Exception) {
            // post runs alFallar on the UI thread. Because disponible stays false, onDrawFrame
            // draws nothing.
            disponible = false
            post(alFallar)
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // coerceAtLeast avoids dividing by zero when the height is 0. The shader uses aspecto to
        // widen the horizontal field.
        aspecto = width.toFloat() / height.coerceAtLeast(1)
    }

    override fun onDrawFrame(gl: GL10) {
        // Nothing is drawn until the program and texture are ready.
        if (!disponible) return
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(programa)
        val atributo = GLES20.glGetAttribLocation(programa, "p")
        GLES20.glEnableVertexAttribArray(atributo)
        GLES20.glVertexAttribPointer(atributo, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textura)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programa, "foto"), 0)
        // A local snapshot makes yaw and pitch come from the same value even if vista changes
        // mid-frame.
        val vista = vista
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programa, "yaw"), vista.yaw.toFloat())
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programa, "pitch"), vista.pitch.toFloat())
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programa, "aspecto"), aspecto)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Setting arrastrando pauses sensor updates. requestDisallowInterceptTouchEvent
                // stops a scrolling parent from taking the gesture.
                arrastrando = true
                movimiento.recalibrar()
                anteriorX = e.x
                anteriorY = e.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // A drag across the full width passes 2.5 to arrastrar, and across the full height
                // 2.0. The horizontal value is negated, so dragging 540 px right on a 1080 px view
                // passes −1.25.
                vista = movimiento.arrastrar(
                    -(e.x - anteriorX).toDouble() / width.coerceAtLeast(1) * 2.5,
                    (e.y - anteriorY).toDouble() / height.coerceAtLeast(1) * 2.0,
                )
                anteriorX = e.x
                anteriorY = e.y
                requestRender()
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                // Up and cancel both release the drag, lift the parent restriction and let sensor
                // updates resume.
                arrastrando = false
                movimiento.recalibrar()
                parent?.requestDisallowInterceptTouchEvent(false)
                // Reports the gesture as a click so accessibility services see it.
                performClick()
            }
        }
        // Returning true claims the whole gesture, so MOVE and UP events keep arriving.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
