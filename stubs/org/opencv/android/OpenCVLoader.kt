// Stand-in for OpenCV's Android glue (its AAR is not served): loads the native OpenCV that
// org.bytedeco:opencv-platform ships for this machine (Arm or x86), so org.opencv.* runs for real.
package org.opencv.android

import org.bytedeco.javacpp.Loader

object OpenCVLoader {
    @JvmStatic
    fun initLocal(): Boolean = runCatching { Loader.load(org.bytedeco.opencv.opencv_java::class.java) }.isSuccess
}
