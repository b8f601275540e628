/*
 * Returns true once five readings in a row stay within 3 of a baseline, no more than 6000 after
 * the baseline was set, and then resets. A larger change, a timeout or a negative reading restarts
 * the count.
 */
package uk.tellevia.littlerover.core

import kotlin.math.abs

class ProgressWatch {
  private var baseline: Int? = null
  private var pulses = 0
  private var startedAt = 0L

  fun reset() {
    baseline = null
    pulses = 0
    startedAt = 0L
  }

  fun observe(distance: Int, now: Long): Boolean {
    if (distance < 0) {
      reset()
      return false
    }
    val base = baseline
    if (base == null || now - startedAt > 6_000 || abs(distance - base) >= 4) {
      baseline = distance
      pulses = 1
      startedAt = now
      return false
    }
    pulses++
    if (pulses < 5) return false
    reset()
    return true
  }
}
