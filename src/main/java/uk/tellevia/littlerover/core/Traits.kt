/*
 * Holds four mutable personality weights and turns them into a one-line personality description.
 */
package uk.tellevia.littlerover.core

data class Traits(
    var bravery: Float = 0.45f,
    var kindness: Float = 0.65f,
    var cheek: Float = 0.35f,
    var curiosity: Float = 0.70f,
) {
    /**
     * Limits each weight to the range 0.05 to 0.95; the properties accept any value, so weights
     * stay unbounded until this runs.
     */
    fun clamp() {
        bravery = bravery.coerceIn(.05f,.95f)
        kindness = kindness.coerceIn(.05f,.95f)
        cheek = cheek.coerceIn(.05f,.95f)
        curiosity = curiosity.coerceIn(.05f,.95f)
    }
    /**
     * Checks run in order and the first match wins: the defaults (cheek .35, bravery .45, kindness
     * .65) match none and get the fallback, while cheek .7 wins over any bravery.
     */
    fun description(): String =
        if (cheek > .68f) "a cheeky, dramatic little brat with a soft centre"
        else if (bravery < .32f) "a sweet scaredy-cat who needs gentle encouragement"
        else if (bravery > .72f) "a brave, overconfident tiny adventurer"
        else if (kindness > .72f) "an eager, affectionate little helper"
        else "a curious, expressive little robot finding its personality"
}
