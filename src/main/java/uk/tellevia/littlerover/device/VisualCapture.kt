/*
 * Holds one captured bitmap with its timestamp, optional vector and message.
 */
package uk.tellevia.littlerover.device

import android.graphics.Bitmap

data class VisualCapture(
    val at: Long,
    val bitmap: Bitmap,
    val vector: FloatArray?,
    val message: String
)
