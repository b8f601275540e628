// Replacement for ML Kit face detection (not served): OpenCV's Haar cascades (Debian's libopencv-java and opencv-data)
// find the faces and their eyes; nose, mouth and roll are placed from the eyes (or from the box when no eyes are found).
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.atan2
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

class FaceLandmark(val position: PointF) {
    companion object { const val LEFT_EYE = 4; const val MOUTH_LEFT = 5; const val NOSE_BASE = 6; const val RIGHT_EYE = 10; const val MOUTH_RIGHT = 11 }
}

class Face(val boundingBox: Rect, val headEulerAngleZ: Float, private val landmarks: Map<Int, FaceLandmark>) {
    /**
     * Pitch and yaw are always 0 in this stub, while ML Kit estimates both for each face.
     */
    val headEulerAngleX = 0f; val headEulerAngleY = 0f
    fun getLandmark(type: Int) = landmarks[type]
}

class FaceDetectorOptions private constructor() {
    class Builder {
        /**
         * Every builder setting is ignored here, whereas ML Kit uses them to choose speed,
         * landmark detection and tracking ids.
         */
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun enableTracking() = this
        fun build() = FaceDetectorOptions()
    }
    companion object { const val PERFORMANCE_MODE_FAST = 1; const val LANDMARK_MODE_ALL = 2 }
}

object FaceDetection { @JvmStatic fun getClient(options: FaceDetectorOptions) = FaceDetector() }

class FaceDetector internal constructor() {
    private val cascades by lazy {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME)
        listOf("frontalface_default", "eye").map { CascadeClassifier("/usr/share/opencv4/haarcascades/haarcascade_$it.xml") }
    }

    /**
     * The returned task is already complete, whereas ML Kit's detector completes it
     * asynchronously.
     */
    fun process(image: InputImage): Task<List<Face>> = try { Tasks.forResult(detect(image.bitmapInternal!!)) } catch (e: Exception) { Tasks.forException(e) }

    private fun detect(bitmap: Bitmap): List<Face> {
        val (faceCascade, eyeCascade) = cascades
        val w = bitmap.width; val h = bitmap.height; val px = IntArray(w * h); bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val grey = Mat(h, w, CvType.CV_8UC1)
        grey.put(0, 0, ByteArray(px.size) { ((px[it] shr 16 and 255) * 77 + (px[it] shr 8 and 255) * 150 + (px[it] and 255) * 29 shr 8).toByte() })
        Imgproc.equalizeHist(grey, grey); Imgproc.GaussianBlur(grey, grey, Size(5.0, 5.0), 0.0)
        val found = MatOfRect(); faceCascade.detectMultiScale(grey, found, 1.1, 4, 0, Size(40.0, 40.0), Size())
        return found.toArray().also { found.release() }.map { f ->
            val eyes = MatOfRect(); val top = grey.submat(f.y, f.y + f.height * 6 / 10, f.x, f.x + f.width)
            eyeCascade.detectMultiScale(top, eyes, 1.05, 2, 0, Size(f.width / 10.0, f.width / 10.0), Size(f.width / 2.0, f.width / 2.0))
            // The biggest eye in each half of the face; the box's usual eye places when either is missing.
            val (l, r) = eyes.toArray().map { PointF(f.x + it.x + it.width / 2f, f.y + it.y + it.height / 2f) to it.width }
                .partition { it.first.x < f.x + f.width / 2f }.toList().map { side -> side.maxByOrNull { it.second }?.first }
            val a = if (l != null && r != null) l else PointF(f.x + f.width * .3f, f.y + f.height * .4f)
            val b = if (l != null && r != null) r else PointF(f.x + f.width * .7f, f.y + f.height * .4f)
            // Nose and mouth sit where the 112x112 alignment reference puts them, relative to the eye line.
            val dx = b.x - a.x; val dy = b.y - a.y; val mx = (a.x + b.x) / 2; val my = (a.y + b.y) / 2
            val at = { along: Float, down: Float -> FaceLandmark(PointF(mx + along * dx - down * dy, my + along * dy + down * dx)) }
            Face(Rect(f.x, f.y, f.x + f.width, f.y + f.height), Math.toDegrees(atan2(dy, dx).toDouble()).toFloat(), mapOf(
                FaceLandmark.RIGHT_EYE to FaceLandmark(a), FaceLandmark.LEFT_EYE to FaceLandmark(b), FaceLandmark.NOSE_BASE to at(0f, .57f),
                FaceLandmark.MOUTH_RIGHT to at(-.41f, 1.16f), FaceLandmark.MOUTH_LEFT to at(.41f, 1.16f)))
        }.also { grey.release() }
    }

    fun close() {}
}
