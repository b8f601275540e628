/*
 * Lists the nine actions: NONE, STOP, movement directions and SLEEP.
 */
package uk.tellevia.littlerover.core

enum class Action { NONE, STOP, COME, AWAY, FORWARD, BACKWARD, LEFT, RIGHT, SLEEP }
