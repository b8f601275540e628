/*
 * An immutable snapshot of one sighting: time, face count, position, size and description.
 */
package uk.tellevia.littlerover.device

data class Sight(
    val at: Long,
    val faces: Int,
    val horizontal: Float,
    val faceSize: Float,
    val description: String
)
