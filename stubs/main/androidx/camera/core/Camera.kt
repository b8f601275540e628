// Stand-in for CameraX's camera-core (served, but it reaches the camera through Camera2, which Robolectric doesn't emulate).
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.util.concurrent.Executor

class CameraSelector private constructor(val front: Boolean) {
    companion object { @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(true); @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(false) }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(private val bitmap: Bitmap, private val done: () -> Unit) {
    /**
     * Rotation is fixed at 0 here, while CameraX reports how far each frame must turn to match the
     * target rotation.
     */
    val imageInfo = ImageInfo(0)
    fun toBitmap() = bitmap
    fun close() = done()
}

class ImageAnalysis private constructor(var targetRotation: Int) {
    fun interface Analyzer { fun analyze(image: ImageProxy) }
    @Volatile var analyzer: Pair<Executor, Analyzer>? = null
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = executor to analyzer }
    class Builder {
        private var rotation = 0
        fun setTargetRotation(r: Int) = apply { rotation = r }
        fun setTargetResolution(s: Size) = this
        fun setBackpressureStrategy(s: Int) = this
        fun build() = ImageAnalysis(rotation)
    }
    companion object { const val STRATEGY_KEEP_ONLY_LATEST = 0 }
}
