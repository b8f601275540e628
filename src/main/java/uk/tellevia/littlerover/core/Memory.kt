/*
 * Mutable record of a name, traits, known people and episode notes.
 */
package uk.tellevia.littlerover.core

data class Memory(
  var name: String = "",
  val traits: Traits = Traits(),
  val people: MutableList<Person> = mutableListOf(),
  val episodes: MutableList<String> = mutableListOf(),
)
