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
fun main() { exitProcess(if (JUnitCore().run(Request.method(Launcher::class.java, "run")).wasSuccessful()) 0 else 1) }

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val help = """
        tap TEXT            tap a button, switch or dialog item (exact text, or the start of it)
        type TEXT           type into the open dialog's box, else into the talk box and say it
        speak TEXT          say a line into the microphone
        allow | deny        answer the permission prompt
        hold | touch | two fingers   hold, tap or two-finger touch the robot's eyes
        power N             set the drive power slider (20 to 65)
        camera FILE|none    the image the camera sees
        wait N              let N seconds pass
        screenshot FILE     save the screen as PNG
        quit
    """.trimIndent()

    @Test fun run() {
        val screen = Screen.launch(granted = false)
        println(screen.show())
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val word = line.substringBefore(' ').lowercase(); val rest = line.substringAfter(' ', "").trim()
            when {
                word == "quit" -> break
                word == "help" -> println(help + "\n" + World.help)
                word == "tap" -> if (!screen.tap(rest)) println("(nothing to tap called \"$rest\")")
                word == "type" -> screen.type(rest)
                word == "speak" -> screen.hear(rest)
                word == "allow" && rest.isEmpty() -> screen.answerPermissions(true)
                word == "deny" && rest.isEmpty() -> screen.answerPermissions(false)
                word == "hold" -> screen.holdEyes()
                word == "touch" -> screen.tapEyes()
                line == "two fingers" -> screen.twoFingers()
                word == "power" -> screen.slide((rest.toIntOrNull() ?: 45) - 20)
                word == "wait" -> screen.wait(rest.toDoubleOrNull() ?: 1.0)
                word == "screenshot" -> screenshot(screen, File(rest.ifEmpty { "screen.png" }))
                !World.apply(line) -> println("(unknown line; try help)")
            }
            screen.wait(0.3)
            println(screen.show())
        }
        screen.controller.pause().stop().destroy()
    }

    private fun screenshot(screen: Screen, file: File) {
        val view = screen.dialog()?.window?.decorView ?: screen.activity.window.decorView
        val image = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image)); file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(saved ${file.absolutePath})")
    }
}
