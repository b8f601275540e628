package uk.tellevia.littlerover.host

/** The world around the phone that the start command changes: the Uno, the phone's own sensors and the camera. */
object World {
    fun apply(line: String): Boolean = false
}
