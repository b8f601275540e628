// Stand-in for TensorFlow Lite's Interpreter (served only as an Android AAR whose native library can't load on this JVM):
// it reads no weights and reduces the 224x224 RGB float input to a mean-centred 32x32 grey image, 1024 values.
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer, options: Options) {
    class Options { fun setNumThreads(n: Int) = this }
    class Tensor { fun numBytes() = 4096 }
    fun getOutputTensor(index: Int) = Tensor()
    fun run(input: ByteBuffer, output: ByteBuffer) {
        val cells = FloatArray(1024)
        for (i in 0 until 224 * 224) cells[i / 224 / 7 * 32 + i % 224 / 7] += input.getFloat(i * 12) + input.getFloat(i * 12 + 4) + input.getFloat(i * 12 + 8)
        val mean = cells.average().toFloat(); cells.forEach { output.putFloat(it - mean) }
    }
    fun close() {}
}
