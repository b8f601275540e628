// Stand-in for CameraX's ProcessCameraProvider (served, but it reaches the camera through Camera2, which Robolectric
// doesn't emulate): once bound, it hands frames decoded from the file in `image` (none: no frames) to the analyser
// every 300 ms of main-looper time, dropping a frame while the last one is still open, until unbound.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ProcessCameraProvider private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private var bound: ImageAnalysis? = null
    private val busy = AtomicBoolean()
    private val frame: Runnable = object : Runnable { override fun run() {
        val (executor, analyzer) = bound?.analyzer ?: return
        val file = image
        if (file != null && busy.compareAndSet(false, true)) executor.execute {
            val bitmap = BitmapFactory.decodeFile(file.path)
            if (bitmap == null) busy.set(false) else analyzer.analyze(ImageProxy(bitmap) { busy.set(false) })
        }
        main.postDelayed(this, 300)
    } }

    fun hasCamera(selector: CameraSelector) = true
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, analysis: ImageAnalysis) { unbindAll(); busy.set(false); bound = analysis; main.post(frame) }
    fun unbindAll() { bound = null; main.removeCallbacks(frame) }

    class Future(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get() = provider
    }

    companion object {
        /** The image file the camera sees, set by the host; null shows nothing. */
        @Volatile @JvmStatic var image: File? = null
        private val instance by lazy { ProcessCameraProvider() }
        @JvmStatic fun getInstance(context: Context) = Future(instance)
    }
}
