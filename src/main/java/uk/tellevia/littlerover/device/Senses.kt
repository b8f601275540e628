/*
 * Runs two senses side by side: accelerometer-based lift detection and CameraX frame analysis with
 * ML Kit face detection, object labels and embedding-based face or shoe recognition. start
 * registers the accelerometer and binds an ImageAnalysis use case asynchronously. Frames are then
 * processed one at a time on a single background executor, and results reach the constructor
 * callbacks through posts to the main looper. An epoch counter, bumped by every start and stop,
 * lets pending camera setup and posted results drop themselves once their session has ended. A
 * non-null captureKind switches frames from recognition, which feeds IdentityStreak, to enrolment,
 * which delivers VisualCapture previews and vectors; close stops everything and then releases the
 * detectors on the frame executor.
 */
package uk.tellevia.littlerover.device

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.util.concurrent.Executors
import kotlin.math.sqrt
import uk.tellevia.littlerover.core.IdentityMatch
import uk.tellevia.littlerover.core.IdentityMatcher
import uk.tellevia.littlerover.core.IdentityStreak
import uk.tellevia.littlerover.core.VisualKind

class Senses(
    private val context: Context,
    private val sight: (Sight) -> Unit,
    private val lifted: () -> Unit,
    private val status: (String) -> Unit,
    private val memory: VisualMemory,
    private val identified: (IdentityMatch?) -> Unit
) : SensorEventListener {
    private val sensors = context.getSystemService(SensorManager::class.java)!!
    /**
     * Being single-threaded, this executor keeps frame analysis sequential, so the throttling
     * timestamps and scene are never written by two frames at once; close also relies on it to
     * order teardown after the frame in progress.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var enabled = false
    /**
     * Each async step captures the epoch it started under and compares it later; any mismatch
     * means stop or a newer start happened, so the result is discarded.
     */
    @Volatile private var epoch = 0
    /**
     * Holds the preferred lens; start flips it when that lens is missing, so the fallback carries
     * over to later starts.
     */
    var front = true
    private var provider: ProcessCameraProvider? = null
    private var analyser: ImageAnalysis? = null
    private val models = VisualModels(context)
    private val streak = IdentityStreak()
    /**
     * Read once per frame into a local, so a change mid-frame cannot mix capture and recognition
     * work within one frame.
     */
    @Volatile var captureKind: VisualKind? = null
    private val faces = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .enableTracking()
            .build()
    )
    private val labels = ImageLabeling.getClient(
        ImageLabelerOptions.Builder().setConfidenceThreshold(0.72f).build()
    )
    /**
     * gravity is a low-pass filtered accelerometer vector; baseline stays null until
     * calibratePose, and while it is null lift detection is skipped.
     */
    private var gravity = FloatArray(3)
    private var baseline: FloatArray? = null
    private var lastFrame = 0L
    private var lastLift = 0L
    private var lastLabels = 0L
    private var lastError = 0L
    private var lastRecognition = 0L
    /**
     * Refreshed at most every three seconds and appended to each Sight description.
     */
    private var scene = "No camera observations yet."
    @Volatile var recognitionEnabled = true
    var captureListener: ((VisualCapture) -> Unit)? = null

    fun start(owner: LifecycleOwner) {
        if (enabled) return
        enabled = true
        val generation = ++epoch
        sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // The provider future can complete after stop or a newer start, in which case binding
            // is skipped.
            if (!enabled || epoch != generation) return@addListener
            try {
                provider = future.get()
                var selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA
                // If the preferred lens is absent the other one is tried, and front is updated to
                // match.
                if (provider?.hasCamera(selector) != true) {
                    front = !front
                    selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA
                    else CameraSelector.DEFAULT_BACK_CAMERA
                }
                val rotation = (context as? Activity)
                    ?.windowManager?.defaultDisplay?.rotation
                    ?: android.view.Surface.ROTATION_0
                val analysis = ImageAnalysis.Builder()
                    .setTargetRotation(rotation)
                    .setTargetResolution(Size(640, 480))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analyser = analysis
                analysis.setAnalyzer(executor) { frame -> analyse(frame) }
                // Unbinding first replaces any use cases left from an earlier session before the
                // new analyser is bound.
                provider?.unbindAll()
                provider?.bindToLifecycle(owner, selector, analysis)
                status("Camera ready. Teach familiar faces and shoes from Faces and shoes.")
            } catch (e: Exception) {
                status("Camera unavailable: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun analyse(frame: ImageProxy) {
        val now = SystemClock.elapsedRealtime()
        // Frames arriving within 400 ms of the last analysed one are closed straight away; CameraX
        // needs every frame closed before it delivers the next.
        if (!enabled || now - lastFrame < 400L) {
            frame.close(); return
        }
        val generation = epoch
        lastFrame = now
        var upright: Bitmap? = null
        try {
            // Rotating the bitmap upright lets every later ML Kit call pass rotation 0; for
            // example, a 640x480 frame with rotationDegrees 90 becomes 480x640.
            upright = frame.toBitmap()
            val rotation = frame.imageInfo.rotationDegrees
            if (rotation != 0) {
                val rotated = Bitmap.createBitmap(
                    upright, 0, 0, upright.width, upright.height,
                    Matrix().apply { postRotate(rotation.toFloat()) }, true
                )
                upright.recycle()
                upright = rotated
            }
            val input = InputImage.fromBitmap(upright, 0)
            val detected = Tasks.await(faces.process(input))
            val nearest = detected.maxByOrNull { it.boundingBox.width() }
            val width = upright.width
            main.post {
                if (!enabled || generation != epoch) return@post
                // Horizontal offset maps the face centre to -1..1: a centre at x=360 in a 480-wide
                // frame gives 360/480*2-1 = 0.5; the size is box width over frame width.
                sight(Sight(now, detected.size,
                    nearest?.let { (it.boundingBox.exactCenterX() / width * 2 - 1).coerceIn(-1f, 1f) } ?: 0f,
                    nearest?.boundingBox?.width()?.toFloat()?.div(width) ?: 0f,
                    "${detected.size} visible face(s). $scene"))
            }
            val kind = captureKind
            if (kind != null) {
                // Face enrolment needs exactly one detected face; shoe enrolment always crops at
                // the frame centre.
                val crop = when {
                    kind == VisualKind.FACE && detected.size == 1 ->
                        models.alignedFace(upright, detected.single())
                    kind == VisualKind.SHOES -> shoeCrop(upright, 0.5f)
                    else -> null
                }
                // A face crop counts as usable whenever alignment succeeded, while a shoe crop
                // must also pass the labeller check.
                val usable = crop != null && (kind == VisualKind.FACE || isShoe(crop))
                val vector = when {
                    !usable -> null
                    kind == VisualKind.FACE -> models.faceEmbedding(crop!!)
                    else -> models.shoeEmbedding(crop!!)
                }
                // The preview is a separate copy because crop and upright are recycled before the
                // posted block runs.
                val preview = (crop ?: upright).copy(Bitmap.Config.ARGB_8888, false)
                val message = when {
                    usable -> "Ready. Shift the angle slightly between views."
                    kind == VisualKind.FACE ->
                        "Show one well-lit face, looking towards the camera."
                    else ->
                        "Centre one shoe in the preview. Move closer until it fills most of the square."
                }
                main.post {
                    val listener = captureListener
                    // The capture is delivered only if the session, capture mode and listener are
                    // all still current; otherwise the copy is recycled here on the main thread.
                    if (enabled && generation == epoch && captureKind == kind && listener != null) {
                        listener(VisualCapture(now, preview, vector, message))
                    } else {
                        preview.recycle()
                    }
                }
                crop?.recycle()
                // Resetting the streak means recognition after a capture session starts from
                // scratch.
                streak.reset()
            } else if (recognitionEnabled && now - lastRecognition > 900L) {
                lastRecognition = now
                val samples = memory.snapshot()
                val candidate = when {
                    detected.size == 1 && samples.any { it.kind == VisualKind.FACE } ->
                        models.alignedFace(upright, detected.single())?.let { crop ->
                            IdentityMatcher.match(models.faceEmbedding(crop), VisualKind.FACE, samples).also {
                                crop.recycle()
                            }
                        }
                    // Shoes are tried only when no face is visible, using three crops centred at a
                    // quarter, half and three quarters of the width.
                    detected.isEmpty() && samples.any { it.kind == VisualKind.SHOES } -> {
                        // Shoe crops across the frame must all agree on one person.
                        listOf(0.25f, 0.5f, 0.75f).mapNotNull { centre ->
                            val crop = shoeCrop(upright, centre)
                            val match = if (isShoe(crop)) {
                                IdentityMatcher.match(models.shoeEmbedding(crop), VisualKind.SHOES, samples)
                            } else null
                            crop.recycle()
                            match
                        }.takeIf { results -> results.map { it.person }.distinct().size == 1 }
                            ?.maxByOrNull { it.similarity }
                    }
                    else -> null
                }
                // Only the streak's return value is reported, not the raw candidate.
                val stable = streak.observe(candidate, now)
                main.post {
                    if (enabled && generation == epoch && captureKind == null &&
                        recognitionEnabled) {
                        identified(stable)
                    }
                }
            }
            // Labelling reuses input, which wraps upright, so it has to run before finally
            // recycles that bitmap.
            if (now - lastLabels > 3_000L) {
                lastLabels = now
                val found = Tasks.await(labels.process(input))
                    .take(4).joinToString(", ") { it.text }
                scene = found.ifBlank { "No confident object labels." }
            }
        } catch (e: Exception) {
            // Errors clear the streak; status messages are limited to one per 15 seconds and cut
            // to 110 characters.
            streak.reset()
            if (now - lastError > 15_000L) {
                lastError = now
                main.post {
                    if (enabled && generation == epoch)
                        status("Vision paused: ${e.message?.take(110) ?: "please try again"}")
                }
            }
        } finally { upright?.recycle(); frame.close() }
    }

    private fun isShoe(bitmap: Bitmap): Boolean {
        // Runs the labeller synchronously on the analysis thread; any label at or above 0.72 whose
        // text matches the footwear pattern passes.
        val found = Tasks.await(labels.process(InputImage.fromBitmap(bitmap, 0)))
        return found.any { it.confidence >= 0.72f && it.text.contains(
            Regex("shoe|footwear|sneaker|slipper|boot|sandal", RegexOption.IGNORE_CASE)
        ) }
    }

    private fun shoeCrop(bitmap: Bitmap, centre: Float): Bitmap {
        // The crop is a square with sides of 80% of the shorter edge. For 480x640 the side is 384,
        // the x values for centres 0.25, 0.5 and 0.75 become 0, 48 and 96 after clamping, and y is
        // (640-384)*0.65 = 166.
        val side = (minOf(bitmap.width, bitmap.height) * 0.80f).toInt().coerceAtLeast(1)
        val x = (bitmap.width * centre - side / 2).toInt().coerceIn(0, bitmap.width - side)
        val y = ((bitmap.height - side) * 0.65f).toInt()
        return Bitmap.createBitmap(bitmap, x, y, side, side)
    }

    /**
     * The current filtered gravity becomes the reference orientation for the tilt check.
     */
    fun calibratePose() { baseline = gravity.copyOf() }
    fun updateRotation(rotation: Int) { analyser?.targetRotation = rotation }

    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        // Exponential smoothing keeps 90% of the previous value and takes 10% of the new sample.
        for (i in 0..2) gravity[i] = gravity[i] * 0.9f + values[i] * 0.1f
        // Magnitude uses the raw sample: values under 3 m/s² suggest free fall, and values over 19
        // (about twice gravity) suggest a jolt.
        val magnitude = sqrt(values.take(3).sumOf { (it * it).toDouble() }).toFloat()
        val reference = baseline ?: return
        val previousSize = sqrt(reference.sumOf { (it * it).toDouble() }).toFloat()
        val currentSize = sqrt(gravity.sumOf { (it * it).toDouble() }).toFloat()
        // Cosine of the angle between the baseline and the filtered gravity; 0.72 corresponds to
        // roughly a 44 degree tilt. Near-zero vectors are treated as unchanged.
        val similarity = if (previousSize * currentSize > 1f)
            reference.indices.sumOf { (reference[it] * gravity[it]).toDouble() }
                .toFloat() / (previousSize * currentSize)
        else 1f
        val now = SystemClock.elapsedRealtime()
        // A lift fires at most once per five seconds, and only while started.
        if (enabled && now - lastLift > 5_000L &&
            (magnitude < 3f || magnitude > 19f || similarity < 0.72f)
        ) {
            lastLift = now
            lifted()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun stop() {
        // Bumping epoch invalidates pending setup and posts, and clearing baseline means
        // calibratePose must be called again before lifts are reported.
        enabled = false; epoch++; baseline = null
        sensors.unregisterListener(this); provider?.unbindAll()
    }

    fun close() {
        stop()
        captureListener = null
        // Queued behind any frame still running, so the detectors and models are closed only after
        // analysis finishes; shutdown still runs this already-submitted task.
        executor.execute {
            faces.close(); labels.close()
            models.close()
        }
        executor.shutdown()
    }
}
