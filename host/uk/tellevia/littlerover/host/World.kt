/*
 * Turns a console line into a change outside the app: plugging or pulling an Uno, the camera
 * image, the USB permission answer, lifting the phone, the phone's battery, and the plugged Uno's
 * inputs and faults. apply returns false for a line it does not know. It also returns false for
 * any Uno line when no Uno is current, so the caller can report it.
 */
package uk.tellevia.littlerover.host

import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File

/** The world around the phone that the start command changes: the Uno, the phone's own sensors and the camera. */
object World {
    val help = """
        plug [NAME] | unplug [NAME]   plug an Uno into the phone, or pull it (the one in use, or NAME) out
        allow usb | deny usb          answer the USB permission prompt
        distance N | cliff N | bumper N | battery N     the Uno's world and inputs
        stall [off] | reboot | disarm | firmware other|rover | silence [off] | ignore moves [off]
        lift | phone battery N        lift the phone; the phone's battery level
    """.trimIndent()

    fun apply(line: String): Boolean {
        // For "stall off", off is true; n comes from the last word, so "phone battery 40" gives
        // 40.
        val words = line.split(Regex("\\s+")); val off = words.getOrNull(1) == "off"; val n = words.last().toIntOrNull()
        val uno = Uno.current
        when {
            words[0] == "plug" -> Uno.plug(line.substringAfter(' ', "").ifBlank { "Arduino Uno" })
            // The path is the rest of the line, so it may hold spaces; "none" clears the image to
            // null.
            words[0] == "camera" -> ProcessCameraProvider.image = words.getOrNull(1)?.takeIf { it != "none" }?.let { File(line.substringAfter(' ').trim()) }
            line == "allow usb" || line == "deny usb" -> Uno.answer(words[0] == "allow")
            line == "lift" -> Phone.lift()
            line.startsWith("phone battery") && n != null -> Phone.battery(n)
            uno == null -> return false
            // A NAME that matches no plugged Uno's product name returns false.
            words[0] == "unplug" -> (if (words.size == 1) uno else Uno.plugged.firstOrNull { it.device.productName == line.substringAfter(' ').trim() } ?: return false).unplug()
            words[0] == "distance" && n != null -> uno.distance = n
            words[0] == "cliff" && n != null -> uno.cliff = n
            words[0] == "bumper" && n != null -> uno.bumper = n
            words[0] == "battery" && n != null -> uno.battery = n
            words[0] == "stall" -> uno.stalled = !off
            line == "reboot" -> uno.reboot()
            line == "disarm" -> uno.disarm()
            words[0] == "firmware" -> uno.otherFirmware = words.getOrNull(1) == "other"
            words[0] == "silence" -> uno.silent = !off
            line.startsWith("ignore moves") -> uno.ignoreMove = !line.endsWith("off")
            else -> return false
        }
        return true
    }
}
