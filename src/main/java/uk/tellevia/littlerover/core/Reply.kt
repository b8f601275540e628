/*
 * Pairs reply text with a mood; action defaults to NONE and improvise to false.
 */
package uk.tellevia.littlerover.core

data class Reply(
    val text: String,
    val mood: Mood,
    val action: Action = Action.NONE,
    val improvise: Boolean = false,
)
