/*
 * Lists twelve mood states, from CURIOUS to HELPFUL.
 */
package uk.tellevia.littlerover.core

enum class Mood { CURIOUS, HAPPY, LOVE, SHY, SCARED, BRATTY, ANGRY, SAD, SLEEPY, SURPRISED, THINKING, HELPFUL }
