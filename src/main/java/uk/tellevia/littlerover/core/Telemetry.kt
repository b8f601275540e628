/*
 * Holds one decoded status reading; receivedAt is the local time of receipt, kept apart from the
 * reported uptime.
 */
package uk.tellevia.littlerover.core

data class Telemetry(
    val receivedAt: Long,
    val uptime: Long,
    val distanceCm: Int,
    val cliffRaw: Int,
    val bumperRaw: Int,
    val battery: Int,
    val stalled: Boolean,
    val armed: Boolean,
    val calibrated: Boolean,
)
