/*
 * Exercises MainActivity end to end through Screen. Tests tap buttons and dialog items, type and
 * speak lines, answer permission prompts and touch the eyes. They then check the spoken lines,
 * toasts, the eyes' mood, the screen text, what MemoryStore holds and saved preferences. says and
 * showsToast look only at the newest spoken line or toast, and named builds a preview session in
 * which the robot and one person already have names. Each test makes its own launch, and restart
 * shows that files and preferences survive a new activity.
 */
package uk.tellevia.littlerover

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import uk.tellevia.littlerover.core.Mood
import uk.tellevia.littlerover.device.MemoryStore
import uk.tellevia.littlerover.host.Screen

@RunWith(RobolectricTestRunner::class)
class CaretakerTest {
    /**
     * Only the newest spoken line must contain the text; the failure message shows the last three.
     */
    private fun Screen.says(text: String) = assertTrue("expected \"$text\" in ${spoken.takeLast(3)}", spoken.last().contains(text))
    private fun Screen.showsToast(text: String) = assertTrue("expected toast \"$text\" in ${toasts.takeLast(3)}", toasts.last().contains(text))
    /** A preview session back on the caretaker screen, with the robot named Pip and Ann introduced. */
    private fun named(): Screen = Screen.launch().apply {
        // Holding the eyes leaves the face for the caretaker screen.
        tap("Try character"); holdEyes()
        type("Pip"); says("Did you say Pip?"); type("yes"); says("Pip! That's me!")
        type("my name is Ann"); says("Is your name Ann?"); type("yes"); says("Hello, Ann!")
    }

    /**
     * Each expected piece only needs to be a substring of show(); "slider 25 of 45" is the drive
     * power slider's starting progress and maximum.
     */
    @Test fun startShowsTheCaretakerScreen() {
        val text = Screen.launch().show()
        listOf("Little Rover", "(eyes: curious)", "Hello, little human.", "Connect your phone to the Uno with USB OTG.", "Microphone is off.", "No fresh sensor readings yet.",
            "[Connect Uno]", "[Try character]", "[Robot face]", "[Enable ears and eyes]", "[Say it]", "[Voice and camera]", "[People and memories]", "[Faces and shoes]",
            "[Check sensors]", "[Arm movement]", "[Left]", "[Forward]", "[Right]", "[Back]", "[STOP]", "[off] Say hello when someone is nearby",
            "[off] Approach people in small steps", "[Preview emotions]", "[End session]", "[About and open source]", "slider 25 of 45").forEach { assertTrue(it, text.contains(it)) }
    }

    @Test fun typedTalkNamesRemembersAndSurvivesARestart() {
        val screen = named()
        // A blank line says nothing, so the count stays at five: the greeting from named plus the
        // four name replies.
        screen.type("   "); assertEquals(5, screen.spoken.size)
        screen.type("remember that I like tea"); screen.says("Tucked away in my Ann drawer!")
        screen.type("what do you remember about me"); screen.says("I remember: I like tea")
        assertEquals(Mood.CURIOUS, screen.eyes()!!.mood)
        val fondness = { MemoryStore(screen.activity).read().people.single().fondness }
        // Praise raises Ann's fondness to .545, and the insult then lowers it by .06 to .485; each
        // value is checked within 1e-4.
        screen.type("good robot"); assertEquals(Mood.LOVE, screen.eyes()!!.mood); assertEquals(.545f, fondness(), 1e-4f)
        screen.type("you are useless"); screen.says("My tiny feelings"); assertEquals(.485f, fondness(), 1e-4f)
        screen.type("be brave"); screen.says("Brave face installed")
        screen.type("cheeky"); assertEquals(Mood.BRATTY, screen.eyes()!!.mood)
        screen.type("do you like me"); screen.says("I'm still getting to know you, Ann.")
        // Movement lines get a spoken answer, but the preview shows a toast instead of moving.
        screen.type("forward"); screen.says("A little scoot!"); screen.showsToast("Character preview has no motor connection.")
        screen.type("turn left"); screen.says("Lefty little shuffle!")
        screen.type("come here"); screen.showsToast("Movement is paused. Arm it from the caretaker screen.")
        screen.type("go back"); screen.says("I can't see behind me.")
        screen.type("stop"); screen.says("Stopping. Tiny wheels frozen!")
        screen.type("sleep"); assertEquals(Mood.SLEEPY, screen.eyes()!!.mood); assertTrue(screen.show().contains("Not connected"))
        // restart closes the activity and opens a new one; the robot's name, Pip, is still there.
        val again = screen.restart()
        assertTrue(again.show().contains("Pip"))
        again.tap("Try character"); again.says("Pip reporting for cuddly little robot duty!")
    }

    @Test fun voiceAsksForTheMicrophoneThenHearsAndListensAgainAfterSpeaking() {
        val screen = Screen.launch(granted = false)
        assertFalse(screen.hear("hello"))
        screen.tap("Enable ears and eyes"); screen.answerPermissions(false)
        screen.tap("Enable ears and eyes"); screen.answerPermissions(true)
        // The first listening request is kept so it can be compared after the robot has spoken.
        val ears = ShadowSpeechRecognizer.getLatestSpeechRecognizer(); val asked = shadowOf(ears).lastRecognizerIntent
        assertNotNull(asked)
        screen.hear("my name is Ann"); screen.says("Is your name Ann?")
        // A different request object shows that listening started again after the reply.
        assertNotSame(asked, shadowOf(ears).lastRecognizerIntent)
    }

    @Test fun voiceSettingsPickAVoiceAndThePhoneSpeechService() {
        // Without on-device recognition, no recognizer exists until the phone speech service is
        // allowed.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        val screen = Screen.launch()
        screen.tap("Enable ears and eyes"); assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        screen.tap("Voice and camera"); screen.tap("Hear this voice"); screen.says("Enormous personality!")
        // en-gb-x-rover-local is the first by name of the two voices that Screen.launch installs.
        assertEquals("en-gb-x-rover-local", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentVoice.name)
        screen.tap("Allow phone speech service"); screen.tap("Done")
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // A heard line from someone not yet introduced is stored as an episode.
        screen.hear("hello there"); assertTrue("An unidentified human: hello there" in MemoryStore(screen.activity).read().episodes)
        // The allowed speech service is saved as systemSpeech and read back after a restart.
        assertTrue(screen.restart().activity.getSharedPreferences("settings", 0).getBoolean("systemSpeech", false))
    }

    @Test fun peopleAndMemoriesListRenameAndForget() {
        val screen = named(); screen.type("remember that I like tea")
        screen.tap("People and memories")
        // The person's line and the remembered fact appear on consecutive lines of the dialog
        // text.
        screen.show().let { assertTrue(it, it.contains("Ann: I'm still getting to know you, Ann. My friendship clipboard is open!\nI like tea")) }
        screen.tap("Rename robot"); screen.says("A whole new name hat!")
        // Each tap picks a dialog item or button by its text: the menu entry, the person, then the
        // confirm button.
        screen.tap("People and memories"); screen.tap("Forget someone"); screen.tap("Ann"); screen.tap("Forget")
        screen.tap("People and memories"); assertTrue(screen.show().contains("No introductions yet."))
    }

    @Test fun tryCharacterGreetsWithTheFaceAndRefusesMovement() {
        val screen = Screen.launch(); screen.tap("Try character")
        screen.says("What would you like to call me?"); assertEquals(Mood.SURPRISED, screen.eyes()!!.mood)
        // The eyes are the first child of the content view while the character preview runs.
        assertTrue(screen.activity.window.decorView.findViewById<android.view.View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) } === screen.eyes())
        screen.holdEyes(); screen.tap("Forward"); screen.showsToast("Character preview has no motor connection.")
        screen.tap("Arm movement"); screen.showsToast("Preview cannot move a robot. Connect the Uno first.")
    }

    @Test fun robotFaceHoldsTapsAndTwoFingers() {
        val screen = Screen.launch(); screen.type("good robot"); screen.tap("Robot face")
        assertEquals(Mood.LOVE, screen.eyes()!!.mood); assertFalse(screen.show().contains("[Connect Uno]"))
        screen.tapEyes(); assertEquals(Mood.SURPRISED, screen.eyes()!!.mood)
        // Holding the face brings the caretaker buttons back.
        screen.holdEyes(); assertTrue(screen.show().contains("[Connect Uno]"))
        // Two fingers turn the loving face from "good robot" to surprised.
        screen.tap("Robot face"); screen.type("good robot"); screen.twoFingers()
        assertEquals(Mood.SURPRISED, screen.eyes()!!.mood)
    }

    @Test fun backKeyLeavesTheFaceThenEndsTheSessionAndCloses() {
        val screen = Screen.launch(); screen.tap("Robot face")
        // The first back leaves the face and keeps the app open; the second back closes it.
        assertFalse(screen.back()); assertTrue(screen.show().contains("[Connect Uno]"))
        assertTrue(screen.back())
    }

    @Test fun previewEmotionsAndRescueReflexes() {
        val screen = Screen.launch(); screen.tap("Preview emotions"); screen.tap("Love")
        assertEquals(Mood.LOVE, screen.eyes()!!.mood)
        screen.tap("Preview emotions"); screen.tap("Rescue reflexes"); screen.tap("rescued"); screen.says("Rescued! My hero!")
        screen.tap("Preview emotions"); screen.tap("Rescue reflexes"); screen.tap("picked up"); assertEquals(Mood.SCARED, screen.eyes()!!.mood)
    }

    @Test fun localBrainAnswersOtherLinesAndANewerLineCancelsTheOlder() {
        // Waits up to 50 steps of 0.1 seconds for the local brain to report that it is ready.
        val screen = Screen.launch(); repeat(50) { if (!screen.show().contains("Local brain ready. Works offline.")) screen.wait(0.1) }
        // The box and button are driven directly, so two lines go out with no wait between them.
        val box = screen.views().filterIsInstance<EditText>().single(); val sayIt = screen.views().filterIsInstance<Button>().single { it.text == "Say it" }
        box.setText("tell me a story"); sayIt.performClick(); box.setText("what is your favourite colour"); sayIt.performClick(); screen.wait(1.0)
        // Only one reply is spoken for the two quick lines, which shows the newer line cancels the
        // older.
        assertEquals(1, screen.spoken.size)
        // While the answer is pending, the screen shows what it is thinking about.
        box.setText("what is your favourite colour"); sayIt.performClick(); assertTrue(screen.show().contains("Thinking about: what is your favourite colour")); screen.wait(1.0)
        assertEquals(2, screen.spoken.size); assertFalse(screen.spoken.last().startsWith("My little thinking engine")); assertEquals(Mood.HAPPY, screen.eyes()!!.mood)
        assertTrue(MemoryStore(screen.activity).read().episodes.last().startsWith("I said: "))
    }

    @Test fun aboutShowsTheNotice() {
        val screen = Screen.launch(); screen.tap("About and open source")
        val text = screen.show(); assertTrue(text.contains("Little Rover 0.2")); assertTrue(text.contains("ONNX Runtime"))
    }

    @Test fun endSessionStopsListeningAndTheLink() {
        val screen = Screen.launch(); screen.tap("Try character"); screen.holdEyes()
        screen.tap("Say hello when someone is nearby"); screen.tap("End session")
        // Ending the session drops the link and the microphone and turns the greeting switch back
        // off.
        val text = screen.show(); assertTrue(text.contains("Not connected")); assertTrue(text.contains("Microphone is off."))
        assertTrue(text.contains("[off] Say hello when someone is nearby"))
    }
}
