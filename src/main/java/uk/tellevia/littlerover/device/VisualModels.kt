/*
 * Turns camera input into normalized identity vectors. Faces from ML Kit are filtered by size and
 * head pose, warped onto a 112x112 landmark template and run through an ONNX Runtime session. Shoe
 * crops are scaled to 224x224 and run through a TensorFlow Lite interpreter. Each model is loaded
 * from assets on first use and cached in a field; close releases both and clears the fields, so a
 * later call reloads them. A null from IdentityMatcher.normalize becomes an IllegalStateException.
 */
package uk.tellevia.littlerover.device

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF

import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark

import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.channels.FileChannel

import kotlin.math.abs

import org.tensorflow.lite.Interpreter

import uk.tellevia.littlerover.core.IdentityMatcher

class VisualModels(private val context: Context) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private var faceModel: OrtSession? = null
    private var shoeModel: Interpreter? = null
    /**
     * Returns the cached session if present; otherwise reads the whole asset into memory, creates
     * the session, caches it, and closes the options object.
     */
    private fun faceSession(): OrtSession = faceModel ?: OrtSession.SessionOptions().use {
        it.setIntraOpNumThreads(2); it.setInterOpNumThreads(1)
        val bytes = context.assets.open("sface.onnx").use { s -> s.readBytes() }
        env.createSession(bytes, it).also { s -> faceModel = s }
    }
    /**
     * Memory-maps only this asset's region of the package file, which is why the start offset and
     * declared length are passed; openFd works only on uncompressed assets.
     */
    private fun shoeSession(): Interpreter = shoeModel ?: context.assets.openFd("shoe-embedder.tflite").use { fd ->
        FileInputStream(fd.fileDescriptor).use { input ->
            val buffer = input.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
            Interpreter(buffer, Interpreter.Options().setNumThreads(2)).also { shoeModel = it }
        }
    }

    fun alignedFace(bitmap: Bitmap, face: Face): Bitmap? {
        // Rejects faces narrower than 80 px, yaw or pitch beyond 22 degrees, or roll beyond 30
        // degrees.
        if (face.boundingBox.width() < 80 || abs(face.headEulerAngleY) > 22 || abs(face.headEulerAngleX) > 22 || abs(face.headEulerAngleZ) > 30) return null
        val p = { t: Int -> face.getLandmark(t)?.position } 
        val leftEye = p(FaceLandmark.LEFT_EYE) ?: return null
        val rightEye = p(FaceLandmark.RIGHT_EYE) ?: return null
        val nose = p(FaceLandmark.NOSE_BASE) ?: return null
        val leftMouth = p(FaceLandmark.MOUTH_LEFT) ?: return null
        val rightMouth = p(FaceLandmark.MOUTH_RIGHT) ?: return null
        // Sorting by x pairs the leftmost image point with the leftmost template point, whichever
        // side ML Kit labels left.
        val eyes = listOf(leftEye, rightEye).sortedBy { it.x }; val mouth = listOf(leftMouth, rightMouth).sortedBy { it.x }
        // Eyes under 25 px apart are too close together for a stable fit.
        if (eyes[1].x - eyes[0].x < 25f) return null
        val src = listOf(eyes[0], eyes[1], nose, mouth[0], mouth[1])
        // Reference landmark positions in the 112x112 aligned face
        val dst = listOf(PointF(38.2946f, 51.6963f), PointF(73.5318f, 51.5014f), PointF(56.0252f, 71.7366f), PointF(41.5493f, 92.3655f), PointF(70.7299f, 92.2041f))
        val sx = src.map { it.x }.average().toFloat(); val sy = src.map { it.y }.average().toFloat()
        val dx = dst.map { it.x }.average().toFloat(); val dy = dst.map { it.y }.average().toFloat()
        // Least-squares similarity transform (rotation + scale + translation) from src to dst
        var den = 0f; var a = 0f; var b = 0f
        for (i in src.indices) {
            val x = src[i].x - sx; val y = src[i].y - sy; val u = dst[i].x - dx; val v = dst[i].y - dy
            // After division by den, a and b become scale times cos and sin of the rotation; if
            // src is only a shifted copy of dst, a is 1 and b is 0.
            den += x*x + y*y; a += x*u + y*v; b += x*v - y*u
        }
        // A den under 1 means the five points nearly coincide, so no transform is fitted.
        if (den < 1f) return null; a /= den; b /= den
        // Maps (x, y) to (a·x − b·y + tx, b·x + a·y + ty), with tx and ty chosen so the source
        // centroid lands on the template centroid.
        val m = Matrix(); m.setValues(floatArrayOf(a, -b, dx - a*sx + b*sy, b, a, dy - b*sx - a*sy, 0f, 0f, 1f))
        // Template areas outside the source frame stay transparent black.
        return Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888).also { Canvas(it).drawBitmap(bitmap, m, Paint(Paint.FILTER_BITMAP_FLAG)) }
    }

    fun faceEmbedding(aligned: Bitmap): FloatArray {
        val pixels = IntArray(112 * 112); aligned.getPixels(pixels, 0, 112, 0, 0, 112, 112)
        // Planar CHW layout: all reds, then greens, then blues
        val input = FloatArray(pixels.size * 3)
        // Channel values stay in the raw 0–255 range, unlike the shoe input.
        pixels.forEachIndexed { i, p -> input[i] = Color.red(p).toFloat(); input[pixels.size+i] = Color.green(p).toFloat(); input[pixels.size*2+i] = Color.blue(p).toFloat() }
        val session = faceSession()
        // The input tensor and the run result are both closed once the floats have been copied
        // out.
        OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, 3, 112, 112)).use { tensor ->
            return session.run(mapOf(session.inputNames.first() to tensor)).use { out -> IdentityMatcher.normalize((out[0] as OnnxTensor).floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } }) ?: throw IllegalStateException("Invalid face embedding") }
        }
    }

    fun shoeEmbedding(crop: Bitmap): FloatArray {
        val interpreter = shoeSession()
        val model = Bitmap.createScaledBitmap(crop, 224, 224, true)
        // 50176 is 224 × 224.
        val pixels = IntArray(50176); model.getPixels(pixels, 0, 224, 0, 0, 224, 224)
        // Interleaved RGB floats scaled to [0, 1]
        val input = ByteBuffer.allocateDirect(pixels.size * 12).order(ByteOrder.nativeOrder())
        pixels.forEach { p -> input.putFloat(Color.red(p) / 255f); input.putFloat(Color.green(p) / 255f); input.putFloat(Color.blue(p) / 255f) }; input.rewind()
        val output = ByteBuffer.allocateDirect(interpreter.getOutputTensor(0).numBytes()).order(ByteOrder.nativeOrder())
        // The output length in floats is the byte count divided by 4.
        interpreter.run(input, output); output.rewind(); val vector = FloatArray(output.remaining() / 4); output.asFloatBuffer().get(vector)
        // createScaledBitmap can return the crop itself when it is already 224x224, so only a new
        // copy is recycled.
        if (model !== crop) model.recycle(); require(vector.size == 1024) { "Unexpected shoe model shape" }
        return IdentityMatcher.normalize(vector) ?: throw IllegalStateException("Invalid shoe embedding")
    }

    override fun close() { faceModel?.close(); faceModel = null; shoeModel?.close(); shoeModel = null }
}
