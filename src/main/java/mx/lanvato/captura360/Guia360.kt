/*
 * Draws a capture guide: a centre ring, green when listo, and an amber dot for where objetivo lies
 * relative to pose base, using Geometria360's pose layout. onDraw only reads the fields, so a
 * redraw must be requested after changing them.
 */
package mx.lanvato.captura360

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class Guia360(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    var base: DoubleArray? = null
    var objetivo: DoubleArray? = null
    var listo = false
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val marco = 24f * resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f
        p.style = Paint.Style.STROKE
        p.strokeWidth = 3f * resources.displayMetrics.density
        p.color = if (listo) Color.GREEN else Color.WHITE
        canvas.drawCircle(cx, cy, marco, p)
        val b = base
        val o = objetivo
        if (b == null || o == null) return
        // These are the target's camera-frame coordinates, and x equal to z reaches the screen
        // edge.
        val z = o[0] * b[6] + o[1] * b[7] + o[2] * b[8]
        val x = o[0] * b[0] + o[1] * b[1] + o[2] * b[2]
        val y = o[0] * b[3] + o[1] * b[4] + o[2] * b[5]
        // A target behind the camera is pinned to the edge on the side given by the sign of x, and
        // the later coercion keeps the dot on screen.
        val proyectadaX = if (z > .05) cx + (x / z * cx).toFloat() else if (x >= 0) width.toFloat() else 0f
        val proyectadaY = if (z > .05) cy - (y / z * cy).toFloat() else cy - (y * cy).toFloat()
        p.style = Paint.Style.FILL
        p.color = Color.rgb(0xEF, 0xBF, 0x2D)
        canvas.drawCircle(proyectadaX.coerceIn(marco, width - marco),
            proyectadaY.coerceIn(marco, height - marco), marco * .45f, p)
    }
}
