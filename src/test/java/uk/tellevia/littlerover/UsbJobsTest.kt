/*
 * Robolectric tests drive the app's screen against boards made by Uno.plug, covering connecting,
 * losing the board, the sensor check, arming, driving and reflexes. connected() plugs a board,
 * grants USB permission and waits for the greeting, and armed() adds a passing sensor check and
 * arming. Assertions read either the rendered screen text or heard, the lines the app wrote to the
 * board.
 */
package uk.tellevia.littlerover

import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.tellevia.littlerover.host.Phone
import uk.tellevia.littlerover.host.Screen
import uk.tellevia.littlerover.host.Uno

/** The sensor check as a person does it on a connected Uno: clear readings, the edge changed, the bumper pressed, saved. */
internal fun Screen.calibrate(uno: Uno, edgeChanges: Boolean = true, bumperChanges: Boolean = true) {
    // Readings change in the order the check asks for them: clear (cliff 1, bumper 0), then cliff
    // 0, then bumper 1. Each wait(0.4) spans at least one of the board's 200 ms telemetry ticks,
    // so the app sees a reading before the next tap. With edgeChanges = false, cliff stays at 1
    // and the changed-reading step sees no change.
    uno.cliff = 1; wait(0.4); tap("Check sensors"); tap("Capture clear readings"); if (edgeChanges) uno.cliff = 0; wait(0.4); tap("Check changed reading")
    uno.cliff = 1; if (bumperChanges) uno.bumper = 1; wait(0.4); tap("Check pressed reading"); uno.bumper = 0; wait(0.4); tap("Save sensor check")
}

@RunWith(RobolectricTestRunner::class)
class UsbJobsTest {
    /**
     * Lazy, so no board exists until a test first touches uno; the first test relies on this to
     * find no Uno on its first tap.
     */
    private val uno by lazy { Uno.plug() }
    private fun Screen.shows(vararg texts: String) = show().let { t -> texts.forEach { assertTrue("expected \"$it\" in:\n$t", t.contains(it)) } }
    private fun Screen.after(seconds: Double, vararg texts: String) { wait(seconds); shows(*texts) }
    /**
     * Only lines heard during the block count, so a STOP sent earlier cannot satisfy the check.
     */
    private fun stops(block: () -> Unit) { val n = uno.heard.size; block(); assertTrue("no STOP in ${uno.heard.drop(n)}", "STOP" in uno.heard.drop(n)) }
    private fun connected() = Screen.launch().apply { uno; tap("Connect Uno"); Uno.answer(true); after(3.0, "Oh! Hello, human!"); holdEyes() }
    private fun Screen.arm() { tap("Arm movement"); after(0.6, "Arming movement") }
    /**
     * The 0.6 s wait lets the saved check reach the board, whose ARM is refused until a CAL line
     * has been obeyed.
     */
    private fun armed() = connected().apply { calibrate(uno); wait(0.6); tap("Arm movement"); after(0.6, "Movement armed") }

    @Test fun connectUnoFindsAsksOpensAndFollowsTheBoard() {
        val screen = Screen.launch()
        screen.tap("Connect Uno"); screen.shows("No Uno found.")
        // Setting distance also plugs the lazy board, so this Connect finds it and the declined
        // answer is reported.
        uno.distance = 80; screen.tap("Connect Uno"); Uno.answer(false); screen.after(0.2, "USB permission was declined. Tap Connect to try again.")
        // opening runs inside the board's attach on the USB thread and blocks until release, so
        // End session is tapped while the open is half done; opening is reset to a no-op first so
        // later connects do not block.
        val opening = CountDownLatch(1); val release = CountDownLatch(1); uno.opening = { opening.countDown(); release.await() }
        screen.tap("Connect Uno"); Uno.answer(true); screen.wait(0.1); opening.await(); uno.opening = {}; screen.tap("End session"); release.countDown(); screen.wait(0.5)
        // After End session, the late-finishing open must not leave the app writing to the board:
        // not even STOP may be heard.
        val n = uno.heard.size; screen.tap("STOP"); screen.wait(0.5); assertTrue("heard after End session: ${uno.heard.drop(n)}", uno.heard.size == n)
        screen.tap("Connect Uno"); screen.after(3.0, "(says) Oh! Hello, human! I have eyes!", "(eyes: ")
        assertTrue("HELLO" in uno.heard); screen.holdEyes(); screen.shows("Uno connected. Little Rover firmware v1.", "Distance: 80 cm", "Robot battery: 90%   Phone: 85%")
        uno.distance = 64; uno.battery = 70; screen.after(0.5, "Distance: 64 cm", "Robot battery: 70%")
        val spare = Uno.plug("Spare Uno"); screen.tap("Connect Uno"); screen.shows("Choose your Uno", "* Arduino Uno", "* Spare Uno")
        screen.tap("Spare Uno"); Uno.answer(true); screen.wait(3.0); screen.holdEyes(); screen.shows("Uno connected."); assertTrue("HELLO" in spare.heard)
        uno.unplug(); screen.wait(0.3); assertFalse(screen.show().contains("unplugged")); spare.unplug(); screen.after(0.3, "The Uno was unplugged. Movement stopped.")
    }

    @Test fun unplugStreamLossRebootAndOtherFirmwareAreReportedAndStopMotion() {
        val screen = armed()
        // A silent board still records what it hears but sends no telemetry; within 1.2 s the app
        // must report the lost stream and send STOP.
        stops { uno.silent = true; screen.after(1.2, "Sensor stream lost. Reconnect the Uno.", "Movement paused") }
        uno.silent = false; screen.wait(0.6); screen.holdEyes(); screen.shows("Uno connected."); screen.arm()
        // reboot clears the board's calibration, so telemetry reports it uncalibrated and Forward
        // is refused until the check is redone.
        stops { uno.reboot(); screen.after(0.6, "Movement paused") }; screen.tap("Forward"); screen.shows("Check the floor and bumper sensors first.")
        // With otherFirmware the board answers in another line format and obeys nothing, though it
        // still records what it hears.
        stops { uno.otherFirmware = true; screen.after(0.6, "Different firmware detected.") }
        uno.unplug(); screen.after(0.3, "The Uno was unplugged. Movement stopped."); screen.tap("Forward"); screen.shows("Connect the Uno over USB first.")
    }

    @Test fun checkSensorsSendsCalOnlyForReadingsThatChange() {
        val screen = connected()
        screen.calibrate(uno, edgeChanges = false); screen.shows("The cliff reading did not change.")
        screen.calibrate(uno, bumperChanges = false); screen.shows("The bumper reading did not change.")
        assertTrue(uno.heard.none { it.startsWith("CAL") }); screen.calibrate(uno); screen.after(0.6, "Sensors saved.")
        assertTrue("CAL 1 0" in uno.heard)
    }

    @Test fun armMovementOnlyWhenTheGateAllows() {
        val screen = connected(); screen.tap("Arm movement"); screen.shows("Movement needs checked sensors")
        screen.calibrate(uno); screen.wait(0.6); uno.bumper = 1; screen.wait(0.4); screen.tap("Arm movement"); screen.shows("Movement needs checked sensors")
        assertTrue("ARM" !in uno.heard); uno.bumper = 0; screen.wait(0.4); screen.arm(); screen.shows("Movement armed"); assertTrue("ARM" in uno.heard)
    }

    @Test fun drivingSendsMovesAndStopsOnRefusalTimeoutAndNoProgress() {
        val screen = armed(); fun moved(text: String) = assertTrue(uno.heard.last { it.startsWith("MOVE") }, uno.heard.last { it.startsWith("MOVE") }.endsWith(text))
        screen.tap("Left"); screen.wait(0.6); moved("left 65 110"); screen.tap("Right"); screen.wait(0.6); moved("right 65 110")
        // The board drives (speed − 25) × ms / 1000 cm: (45 − 25) × 260 / 1000 = 5, so distance
        // falls from 120 to 115. Back adds the 5 again. After slide(45) the speed is 65, and
        // Forward takes (65 − 25) × 260 / 1000 = 10 cm off 120.
        screen.tap("Forward"); screen.after(0.8, "Distance: 115 cm"); moved("forward 45 260")
        screen.tap("Back"); screen.shows("Reverse a little?"); screen.tap("Reverse pulse"); screen.after(0.8, "Distance: 120 cm"); moved("back 45 260")
        stops { screen.tap("STOP"); screen.after(0.4, "Movement stopped.") }; screen.tap("Forward"); screen.shows("Movement is paused. Arm it from the caretaker screen.")
        screen.slide(45); screen.arm(); screen.tap("Forward"); screen.after(0.8, "Distance: 110 cm"); moved("forward 65 260")
        // With ignoreMove the board sends no ACK and does not drive, so the app must time out,
        // stop and ask for a check.
        uno.ignoreMove = true; stops { screen.tap("Forward"); screen.after(1.0, "(says) Tiny pause. I need a human to check my wheels and sensors.") }
        uno.ignoreMove = false; screen.slide(0); screen.arm()
        // Distance must still read 110 cm after five Forward taps, so these moves make no progress
        // and the app must stop and complain about its wheels.
        stops { repeat(5) { screen.tap("Forward"); screen.wait(1.0) }; screen.shows("Distance: 110 cm", "(says) Human? Huuuman! My wheels are doing effort") }
    }

    @Test fun reflexesStopMotionAndSpeak() {
        val screen = armed()
        // Each reflex must send STOP and pause. undo clears the cause before re-arming, because
        // the board refuses ARM while a reading differs from its calibrated value.
        fun reflex(says: String, undo: () -> Unit, cause: () -> Unit) { stops { cause(); screen.after(0.6, "(says) $says", "Movement paused") }; undo(); screen.wait(0.4); screen.arm() }
        reflex("Boop! Something touched my bumper.", { uno.bumper = 0 }) { uno.bumper = 1 }
        reflex("Eep! The floor ran out!", { uno.cliff = 1 }) { uno.cliff = 0 }
        reflex("Human? Huuuman!", { uno.stalled = false }) { uno.stalled = true }
        reflex("Whoa! Airborne robot!", {}) { Phone.lift() }
        reflex("My phone brain is getting sleepy.", { Phone.battery(80) }) { Phone.battery(12) }
        // disarm clears armed on the board without sending an event, so only the armed bit in
        // telemetry can tell the app.
        stops { uno.disarm(); screen.after(1.6, "Movement paused") }; screen.arm()
        stops { uno.battery = 12; screen.after(0.6, "(says) My zoomies are running out.", "Movement paused") }
    }
}
