/*
 * Confirms a match only on the third sighting in a row of the same person and kind. Each sighting
 * must come later than the previous one, by less than 3500. A null match clears the streak.
 */
package uk.tellevia.littlerover.core

class IdentityStreak {
  private var key: Pair<String, VisualKind>? = null
  private var count = 0
  private var last = 0L

  fun observe(match: IdentityMatch?, now: Long): IdentityMatch? {
    if (match == null) {
      reset()
      return null
    }
    val next = match.person to match.kind
    count = if (next == key && now > last && now - last < 3_500) count + 1 else 1
    key = next
    last = now
    return if (count >= 3) match else null
  }

  fun reset() {
    key = null
    count = 0
    last = 0L
  }
}
