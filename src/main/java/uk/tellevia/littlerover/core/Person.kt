package uk.tellevia.littlerover.core

/**
 * fondness starts at 0.5; no range is enforced here.
 */
data class Person(
  val name: String,
  var fondness: Float = 0.5f,
  var meetings: Int = 0,
  val facts: MutableList<String> = mutableListOf(),
)
