// Stand-in for OpenCV's Android glue (its AAR is not served): copies an Android Bitmap into an
// OpenCV Mat as 8-bit RGBA, the layout the Android build gives, in plain Java over
// org.bytedeco:opencv-platform's org.opencv.core.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val colores = IntArray(bmp.width * bmp.height)
        bmp.getPixels(colores, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val bytes = ByteArray(colores.size * 4)
        for (i in colores.indices) {
            val c = colores[i]
            bytes[i * 4] = (c shr 16).toByte()
            bytes[i * 4 + 1] = (c shr 8).toByte()
            bytes[i * 4 + 2] = c.toByte()
            bytes[i * 4 + 3] = (c ushr 24).toByte()
        }
        mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }
}
