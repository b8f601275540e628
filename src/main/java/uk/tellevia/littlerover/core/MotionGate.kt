/*
 * Decides whether the rover may move by combining caretaker flags with the latest telemetry. arm()
 * opens the gate only when every check passes, always using the stricter 50 distance. stop()
 * closes the gate and increments generation. blockReason() returns a message for the first failing
 * check, or null when movement is allowed.
 */
package uk.tellevia.littlerover.core

class MotionGate {
  var connected = false
  var calibrated = false
  var armed = false
  var stopped = true
  var pickedUp = false
  var floorClear = 0
  var bumperClear = 0
  var lastAckAt = 0L
  /**
   * Changes on every stop(), so a value saved earlier shows whether a stop has happened since.
   */
  var generation = 0L
    private set
  var telemetry: Telemetry? = null

  fun stop() {
    armed = false
    stopped = true
    generation++
  }

  fun blockReason(now: Long, direction: String, autonomous: Boolean): String? {
    val value = telemetry
    if (!connected) return "Connect the Uno over USB first."
    if (!calibrated || value == null || !value.calibrated) return "Check the floor and bumper sensors first."
    if (!armed || !value.armed || stopped) return "Movement is paused. Arm it from the caretaker screen."
    if (pickedUp) return "Put me down gently, then arm movement again."
    // The reading's age must be 0 to 700; a negative age, from a future timestamp, also counts as
    // stale.
    val freshness = now - value.receivedAt
    if (freshness !in 0..700) return "My sensor readings are stale."
    if (value.cliffRaw != floorClear) return "There is no safe floor under my cliff sensor."
    if (value.bumperRaw != bumperClear) return "My bumper is pressed."
    if (value.stalled) return "My motors reported a stall."
    // Only values from 0 to 12 block, so a negative battery reading does not.
    if (value.battery in 0..12) return "My robot battery needs charging."
    if (value.distanceCm < 0) return "My distance sensor cannot see the way."
    // For example, a distance of 30 allows a manual move but blocks an autonomous one.
    val minimum = if (autonomous) 50 else 25
    if (value.distanceCm < minimum) return "Something is too close."
    if (autonomous && direction == "back") return "I cannot see behind me. I can turn away instead."
    return null
  }

  fun arm(now: Long): Boolean {
    val value = telemetry ?: return false
    if (
      !connected ||
      !calibrated ||
      !value.calibrated ||
      pickedUp ||
      now - value.receivedAt !in 0..700 ||
      value.distanceCm < 50 ||
      value.cliffRaw != floorClear ||
      value.bumperRaw != bumperClear ||
      value.stalled ||
      value.battery in 0..12
    ) {
      return false
    }
    armed = true
    stopped = false
    return true
  }
}
