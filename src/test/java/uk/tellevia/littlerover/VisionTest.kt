/*
 * Robolectric tests of the camera features. The tests draw faces and shoes into PNG files, point
 * ProcessCameraProvider.image at one, and let the screen run for some seconds so the app can
 * analyse it. teach() walks the Faces and shoes flow to save three views of a person. Later looks
 * check what was spoken, which buttons show and, through reflection, private MainActivity fields.
 */
package uk.tellevia.littlerover

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.widget.EditText
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.tellevia.littlerover.core.CharacterBrain
import uk.tellevia.littlerover.device.Sight
import uk.tellevia.littlerover.host.Screen
import uk.tellevia.littlerover.host.Uno

/** Jobs 4 (camera), 15 to 18 and 19 (labels): the camera stand-in shows images the tests draw; faces are found by OpenCV. */
@RunWith(RobolectricTestRunner::class)
class VisionTest {
    /**
     * Each test gets a fresh temporary folder; done() deletes it and clears the image, so no
     * picture carries over into the next test.
     */
    private val dir = Files.createTempDirectory("camera").toFile()
    @After fun done() { ProcessCameraProvider.image = null; dir.deleteRecursively() }

    /**
     * Draws on a 640 × 480 ARGB bitmap with an anti-aliased paint and writes it as PNG, which is
     * lossless, so the quality of 100 has no effect; returns the file.
     */
    private fun png(name: String, draw: Canvas.(Paint) -> Unit) = File(dir, name).also { f ->
        val b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888); Canvas(b).draw(Paint(Paint.ANTI_ALIAS_FLAG)); f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    /** A drawn face OpenCV's cascades find: hair, skin, brows, eyes, nose and mouth, in units of its width w. */
    private fun face(name: String, x: Float = 320f, w: Float = 200f, tilt: Float = 0f, bob: Boolean = false) = png(name) { p ->
        val skin = if (bob) Color.rgb(210, 160, 120) else Color.rgb(230, 190, 160); val gap = if (bob) .24f else .2f; val mouth = if (bob) .14f else .2f
        // Places an oval relative to the face centre (x, 240) in units of w: with x = 320 and w =
        // 200, the skin oval from −.5 to .5 across and −.65 to .65 down covers 220..420
        // horizontally and 110..370 vertically.
        fun o(c: Int, l: Float, t: Float, r: Float, b: Float) { p.color = c; drawOval(RectF(x + l * w, 240 + t * w, x + r * w, 240 + b * w), p) }
        // The background is filled first, so it covers the whole image. Rotating about the face
        // centre before any part is drawn tilts every later part together.
        drawColor(Color.rgb(90, 110, 140)); rotate(tilt, x, 240f)
        o(if (bob) Color.rgb(200, 80, 40) else Color.rgb(70, 50, 30), -.58f, -.78f, .58f, .09f); o(skin, -.5f, -.65f, .5f, .65f)
        // A shade at three quarters of each skin channel, used for eye sockets and nose: (230,
        // 190, 160) gives (172, 142, 120) with integer division.
        val dark = Color.rgb(Color.red(skin) * 3 / 4, Color.green(skin) * 3 / 4, Color.blue(skin) * 3 / 4)
        // Each eye, at −gap and +gap, gets a brow bar and then nested ovals from socket to pupil.
        // Bob's wider gap and narrower mouth make his faces differ in shape as well as colour.
        for (s in listOf(-gap, gap)) { p.color = Color.rgb(60, 40, 30); drawRect(x + (s - .14f) * w, 240 - .3f * w, x + (s + .14f) * w, 240 - .25f * w, p)
            o(dark, s - .14f, -.23f, s + .14f, -.03f); o(Color.WHITE, s - .11f, -.19f, s + .11f, -.07f); o(Color.rgb(70, 50, 40), s - .06f, -.19f, s + .06f, -.07f); o(Color.BLACK, s - .03f, -.16f, s + .03f, -.1f) }
        o(dark, -.07f, .07f, .07f, .15f); o(Color.rgb(120, 30, 40), -mouth, .28f, mouth, .38f)
    }
    /** A drawn shoe: sole, upper (a boot reaches higher) and laces. */
    private fun shoe(name: String, dx: Float = 0f, boot: Boolean = false) = png(name) { p ->
        drawColor(Color.rgb(225, 222, 210)); p.color = Color.rgb(40, 40, 40); drawRect(150 + dx, 340f, 500 + dx, 365f, p)
        p.color = if (boot) Color.rgb(110, 70, 30) else Color.rgb(40, 80, 200); drawRoundRect(RectF(170 + dx, if (boot) 120f else 230f, 330 + dx, 345f), 30f, 30f, p); drawOval(RectF(170 + dx, 260f, 495 + dx, 350f), p)
        p.color = Color.WHITE; p.strokeWidth = 6f; for (i in 0..3) drawLine(300 + dx + i * 25, 275f, 330 + dx + i * 25, 300f, p)
    }

    private fun show(s: Screen, vararg texts: String) = s.show().let { t -> texts.forEach { assertTrue("expected \"$it\" in:\n$t", t.contains(it)) } }
    private fun Screen.press(text: String) = assertTrue("no button \"$text\"", tap(text))
    /**
     * A null image shows no picture; the wait gives the app time to analyse what is shown.
     */
    private fun Screen.look(image: File?, seconds: Double = 2.0) { ProcessCameraProvider.image = image; wait(seconds) }
    /** Moves the main looper's clock on quickly, for waits in which nothing needs the camera's thread. */
    private fun skip(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Opens the person if their button exists and otherwise adds them, so teach can be called
     * again for someone already added.
     */
    private fun Screen.person(name: String) { tap("Faces and shoes"); if (!tap(name)) { tap("Add someone"); type(name); press("Continue") } }
    private fun Screen.teach(name: String, kind: String, vararg views: File, pair: String = "") {
        // A pair description is typed only when non-empty. Each view is shown for 2 s before its
        // save button, numbered from 1, is pressed.
        person(name); tap("Teach $kind"); if (pair.isNotEmpty()) type(pair)
        views.forEachIndexed { i, v -> look(v); press("Save view ${i + 1} of 3") }
    }
    private fun Screen.said(text: String) = spoken.any { text in it }
    private fun <T> Screen.field(name: String) = MainActivity::class.java.getDeclaredField(name).let { it.isAccessible = true; @Suppress("UNCHECKED_CAST") (it.get(activity) as T) }

    @Test fun facesAreAddedTaughtAndForgotten() {
        val s = Screen.launch(); s.tap("Faces and shoes"); s.tap("Add someone"); s.press("Continue")
        assertEquals("Enter a name", s.views().filterIsInstance<EditText>().single().error)
        s.type("Ann"); s.press("Continue"); show(s, "Teach face (0 views saved)"); s.tap("Teach face")
        // Saving the same picture twice must be refused with a prompt to turn, so the next press
        // is still Save view 2.
        s.look(face("a1.png")); s.press("Save view 1"); s.look(face("a1.png")); s.press("Save view 2"); show(s, "Change the angle a little")
        s.look(face("a2.png", 300f, 210f, 3f)); s.press("Save view 2"); s.look(face("a3.png", 340f, 190f, -3f)); s.press("Save view 3"); show(s, "Three views saved for Ann.")
        s.tap("Faces and shoes"); s.tap("Ann"); show(s, "Teach face (3 views saved)"); s.tap("Forget face examples"); s.press("Forget"); show(s, "Visual examples forgotten.")
        s.tap("Faces and shoes"); s.tap("Ann"); show(s, "Teach face (0 views saved)")
    }

    @Test fun taughtFacesAreGreetedByNameAndNeverMistaken() {
        val s = Screen.launch(); s.teach("Ann", "face", face("a1.png"), face("a2.png", 300f, 210f, 3f), face("a3.png", 340f, 190f, -3f))
        s.teach("Bob", "face", face("b1.png", bob = true), face("b2.png", 310f, 190f, 2f, true), face("b3.png", 330f, 215f, -2f, true))
        // Ann's new picture must be greeted as Ann and never as Bob, whose faces were also taught.
        s.look(face("ann.png", 290f, 205f, 1f), 5.0); assertTrue(s.said("Ann! I know that face!")); assertFalse(s.said("Bob!"))
        s.look(face("bob.png", 300f, 205f, -1f, true), 5.0); assertTrue(s.said("Bob! I know that face!"))
    }

    @Test fun cameraSwitchesTurnTheLensAndRecognition() {
        val s = Screen.launch(); s.teach("Ann", "face", face("a1.png"), face("a2.png", 300f, 210f, 3f), face("a3.png", 340f, 190f, -3f))
        s.tap("Voice and camera"); s.tap("Use front camera"); s.tap("Recognise saved faces"); show(s, "[off] Use front camera", "[off] Recognise saved faces"); s.press("Done")
        // With recognition off no greeting may come, and the front flag of the senses object, read
        // through its getter, must be false.
        s.look(face("ann.png", 290f, 205f, 1f), 5.0); assertFalse(s.said("Ann!")); assertFalse(s.field<Any>("senses").let { it.javaClass.getMethod("getFront").invoke(it) as Boolean })
        s.tap("Voice and camera"); s.tap("Recognise saved faces"); s.press("Done"); s.wait(5.0); assertTrue(s.said("Ann! I know that face!"))
    }

    @Test fun aFaceHeldInViewIsGreeted() {
        val s = Screen.launch(); s.tap("Enable ears and eyes"); s.tap("Say hello when someone is nearby"); s.look(face("a1.png"), 2.5)
        // No greeting is expected within the first 2.5 s. It is expected only after the clock
        // moves on 30 s and the face stays in view for another 2.5 s.
        assertFalse(s.said("Ooh, a human!")); skip(30); s.wait(2.5); assertTrue(s.said("Ooh, a human! Hello!"))
    }

    @Test fun approachStepsTowardsTheFaceEndsWithAGreetingAndTheCheekyRefusalTurnsAway() {
        // Brave enough to greet again soon (the switch counts 70 s as passed); the board's link needs real time, so the clock skips before it is plugged.
        val s = Screen.launch(); repeat(11) { s.type("be brave") }; skip(25); val uno = Uno.plug(); s.tap("Connect Uno"); Uno.answer(true); s.wait(3.0); s.holdEyes()
        s.calibrate(uno); s.wait(0.6); s.tap("Arm movement"); s.wait(0.6); show(s, "Movement armed")
        fun moves() = uno.heard.filter { it.startsWith("MOVE") }.map { it.split(' ')[2] }
        // A small face left of centre (x = 150) must bring a left turn, a centred one a forward
        // step, and a wide one (w = 300) the greeting.
        s.tap("Say hello when someone is nearby"); s.tap("Approach people in small steps"); s.look(face("left.png", 150f, 170f), 14.5)
        assertTrue(moves().toString(), "left" in moves()); s.look(face("ahead.png", 320f, 170f), 1.5); assertTrue("forward" in moves())
        s.look(face("near.png", 320f, 300f), 2.0); assertTrue(s.said("Ooh, a human! Hello!"))
        // Naming the rover and confirming the name, then asking it to come while a face is at x =
        // 480, must bring a right turn.
        s.type("Rover"); s.type("yes"); s.look(face("right.png", 480f, 170f), 1.0); s.type("come here"); s.wait(2.5); assertTrue(s.said("Coming to say hello!")); assertTrue("right" in moves())
        // Twenty cheeky inputs push it towards refusing. come here is then retried, up to 11
        // times, until the refusal is heard.
        repeat(20) { s.type("cheeky") }; var n = 0; while (!s.said("Nah, don't wanna!") && n++ < 10) { s.type("come here"); s.wait(0.3) }
        // The first move after the refusal must be right. A shoe picture with no face must then
        // end on a forward move.
        val before = moves().size; s.wait(1.5); assertEquals("right", moves().drop(before).first()); s.look(shoe("wall.png"), 2.5); assertEquals("forward", moves().last())
    }

    @Test fun shoesAreTaughtRefusedWithoutAShoeAndForgotten() {
        val s = Screen.launch(); s.teach("Ann", "shoes", shoe("blue-trainers-shoe.png"), shoe("blue-trainers-shoe2.png", 8f), shoe("blue-trainers-shoe3.png", -8f), pair = "")
        show(s, "Three views saved for Ann."); s.tap("Faces and shoes"); s.tap("Ann"); show(s, "Teach shoes (3 views saved)")
        // A picture with no shoe in it must be refused with a prompt to centre one.
        s.tap("Teach shoes"); s.look(shoe("blue-hat.png")); show(s, "Centre one shoe in the preview."); s.press("Cancel")
        s.tap("Faces and shoes"); s.tap("Ann"); s.tap("Forget shoe examples"); s.press("Forget"); s.tap("Faces and shoes"); s.tap("Ann"); show(s, "Teach shoes (0 views saved)")
    }

    @Test fun taughtShoesAskWhoIsThereAndYesMakesThemTheCurrentPerson() {
        val s = Screen.launch(); skip(61); s.teach("Ann", "shoes", shoe("red-boot.png", boot = true), shoe("red-boot2.png", 8f, true), shoe("red-boot3.png", -8f, true), pair = "red boots")
        // Shoes only suggest who is there: after no, Ann is not the current person, so a question
        // about her asks for a name first.
        s.look(shoe("red-boot-again.png", 4f, true), 6.0); assertTrue(s.said("Is that you, Ann?")); s.type("no"); s.type("what do you remember about me"); assertTrue(s.said("Tell me your name first"))
        // After the view is cleared and the clock moves on 61 s, the question comes again, so it
        // has been asked exactly twice in all.
        s.look(null); skip(61); s.look(shoe("red-boot-again.png", 4f, true), 6.0); assertEquals(2, s.spoken.count { "Is that you, Ann?" in it })
        s.type("yes"); assertTrue(s.said("Hello, Ann!")); s.type("what do you remember about me"); assertTrue(s.said("You're Ann."))
    }

    @Test fun cameraLabelsReachTheBrainsPrompt() {
        val s = Screen.launch(); s.tap("Enable ears and eyes"); s.look(shoe("blue-trainers-shoe.png"), 4.0)
        val prompt = s.field<CharacterBrain>("character").prompt(s.field<Sight>("scene").description)
        // The labels must reach the brain's prompt together with the face count, built from the
        // scene field the activity holds.
        assertTrue(prompt, prompt.contains("Camera observations (uncertain): 0 visible face(s). Blue, Trainers, Shoe."))
    }
}
