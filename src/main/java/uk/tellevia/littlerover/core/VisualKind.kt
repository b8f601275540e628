/*
 * Names the two categories a VisualSample can be tagged with.
 */
package uk.tellevia.littlerover.core

enum class VisualKind { FACE, SHOES }
