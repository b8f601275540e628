/*
 * Runs MainActivity under Robolectric as a console program. main hands the single run method to
 * JUnitCore, prints any failure traces and exits with 0 on success or 1 on failure. run reads
 * standard input line by line and sends each command to Screen, or to World for the Uno, phone and
 * camera. After each line it lets 0.3 seconds pass and prints what the screen shows. The screen
 * and the closed flag are the loop's only state; while the app is closed, only quit, help, open,
 * wait and World lines act.
 */
package uk.tellevia.littlerover.host

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Android (Robolectric) launches MainActivity, and a person uses it by typed lines on
 * standard input. After each line it prints what the screen shows. `help` lists the lines.
 */
fun main() { val r = JUnitCore().run(Request.method(Launcher::class.java, "run")); r.failures.forEach { System.err.println(it.trace) }; exitProcess(if (r.wasSuccessful()) 0 else 1) }

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val help = """
        tap TEXT            tap a button, switch, dialog item or drop-down entry (exact text, or the start of it)
        type TEXT           type into the open dialog's box, else into the talk box and say it
        speak TEXT          say a line into the microphone
        back                the back key: closes the open dialog, else goes to the app
        open                start the app again after it closed (files and preferences stay)
        allow | deny        answer the permission prompt
        hold | touch | two fingers   hold, tap or two-finger touch the robot's eyes
        power N             set the drive power slider (20 to 65)
        camera FILE|none    the image the camera sees
        wait N              let N seconds pass
        screenshot FILE     save the screen as PNG
        quit
    """.trimIndent()

    @Test fun run() {
        // Starting without permissions means the allow and deny lines have a real prompt to
        // answer.
        var screen = Screen.launch(granted = false); var closed = false
        println(screen.show())
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // For "tap Say it", word is "tap" and rest is "Say it"; a line with no space leaves
            // rest empty.
            val word = line.substringBefore(' ').lowercase(); val rest = line.substringAfter(' ', "").trim()
            // Branch order matters: the four branches above the closed check work while the app is
            // closed, and every later branch needs a live screen.
            when {
                word == "quit" -> break
                word == "help" -> println(help + "\n" + World.help)
                word == "open" -> if (closed) { screen = Screen.open(); closed = false }
                word == "wait" -> screen.wait(rest.toDoubleOrNull() ?: 1.0)
                closed -> if (!World.apply(line)) println("(the app is closed; open starts it again)")
                word == "tap" -> if (!screen.tap(rest)) println("(nothing to tap called \"$rest\")")
                word == "back" -> if (screen.back()) { screen.close(); closed = true; println("(the app closed)") }
                word == "type" -> screen.type(rest)
                word == "speak" -> if (!screen.hear(rest)) println("(nothing is listening)")
                // With text after it, as in "allow usb", the line falls through to World instead.
                word == "allow" && rest.isEmpty() -> screen.answerPermissions(true)
                word == "deny" && rest.isEmpty() -> screen.answerPermissions(false)
                word == "hold" -> screen.holdEyes()
                word == "touch" -> screen.tapEyes()
                line == "two fingers" -> screen.twoFingers()
                // The slider counts from 20, so power 45, which is also the default, gives
                // progress 25.
                word == "power" -> screen.slide((rest.toIntOrNull() ?: 45) - 20)
                word == "screenshot" -> screenshot(screen, File(rest.ifEmpty { "screen.png" }))
                !World.apply(line) -> println("(unknown line; try help)")
            }
            // Lets posted work settle before the screen is printed.
            screen.wait(0.3)
            if (!closed) println(screen.show())
        }
        if (!closed) screen.close()
    }

    private fun screenshot(screen: Screen, file: File) {
        val view = screen.root()
        // Both sizes are raised to at least 1 because createBitmap rejects a zero width or height.
        val image = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image)); file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(saved ${file.absolutePath})")
    }
}
