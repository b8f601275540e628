/*
 * Holds a matched person, their visual kind, similarity and their best-scoring sample's label.
 */
package uk.tellevia.littlerover.core

data class IdentityMatch(
  val person: String,
  val kind: VisualKind,
  val similarity: Float,
  val label: String,
)
