/*
 * Plain JUnit tests of the core rules, with no Android: parsing telemetry lines, the motion gate's
 * refusal order, the character brain's dialogue, trait clamping, identity matching, and the two
 * time-based watchers. gate() builds an armed MotionGate whose clear readings match telemetry()'s
 * defaults, so each case changes one field to trigger one refusal.
 */
package uk.tellevia.littlerover.core

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Arguments follow the order Wire.parse produces: receipt time, board uptime, distance, cliff,
     * bumper, battery, stalled, armed, calibrated. The defaults cliff 0 and bumper 1 are the clear
     * values gate() stores.
     */
    private fun telemetry(at: Long = 1_000, distance: Int = 80, cliff: Int = 0, bumper: Int = 1, battery: Int = 90, stalled: Boolean = false, armed: Boolean = true) =
        Telemetry(at, 5, distance, cliff, bumper, battery, stalled, armed, true)
    private fun gate(t: Telemetry = telemetry()) = MotionGate().apply { connected = true; calibrated = true; floorClear = 0; bumperClear = 1; telemetry = t; arm(1_000) }

    @Test fun wireTakesOnlyWellFormedTelemetry() {
        // Surrounding spaces are trimmed, −1 is accepted for distance and battery, and the receipt
        // time 7 comes from the second argument.
        assertEquals(Telemetry(7, 12, -1, 1, 0, -1, true, false, true), Wire.parse(" RVR1 12 -1 1 0 -1 1 0 1 ", 7))
        // Each line is refused for one fault: eight or ten values, a wrong header, negative
        // uptime, distance 501, cliff 2, battery 101, an armed flag of 2, or a word for the
        // distance.
        listOf("RVR1 12 40 0 0 50 0 0", "RVR1 12 40 0 0 50 0 0 1 1", "RVR2 12 40 0 0 50 0 0 1", "RVR1 -1 40 0 0 50 0 0 1", "RVR1 12 501 0 0 50 0 0 1",
            "RVR1 12 40 2 0 50 0 0 1", "RVR1 12 40 0 0 101 0 0 1", "RVR1 12 40 0 0 50 0 2 1", "RVR1 12 forty 0 0 50 0 0 1").forEach { assertNull(it, Wire.parse(it, 0)) }
    }

    @Test fun gateRefusesInOrderAndArmsOnlyWhenClear() {
        assertEquals("Connect the Uno over USB first.", MotionGate().blockReason(0, "forward", false))
        assertEquals("Check the floor and bumper sensors first.", MotionGate().apply { connected = true }.blockReason(0, "forward", false))
        // Readings received at 1,000 are fresh from 1,000 through 1,700 ms. 1,701 is stale, and so
        // is 999, a time before receipt.
        assertNull(gate().blockReason(1_700, "forward", false))
        assertEquals("My sensor readings are stale.", gate().blockReason(1_701, "forward", false))
        assertEquals("My sensor readings are stale.", gate().blockReason(999, "forward", false))
        assertEquals("Put me down gently, then arm movement again.", gate().apply { pickedUp = true }.blockReason(1_000, "left", false))
        assertEquals("Movement is paused. Arm it from the caretaker screen.", gate().apply { stop() }.blockReason(1_000, "left", false))
        val armed = gate()
        fun reason(t: Telemetry, direction: String = "forward", autonomous: Boolean = false) = armed.apply { telemetry = t }.blockReason(1_000, direction, autonomous)
        // The next lines fix the order of checks by breaking two at once: cliff wins over bumper,
        // bumper over stall, and stall over battery. A battery of −1 does not block, but distance
        // −1 does. Distance 25 is allowed when driven by hand, while 49 is too close for
        // autonomous moves.
        assertEquals("There is no safe floor under my cliff sensor.", reason(telemetry(cliff = 1, bumper = 0)))
        assertEquals("My bumper is pressed.", reason(telemetry(bumper = 0, stalled = true)))
        assertEquals("My motors reported a stall.", reason(telemetry(stalled = true, battery = 5)))
        assertEquals("My robot battery needs charging.", reason(telemetry(battery = 12)))
        assertNull(reason(telemetry(battery = -1)))
        assertEquals("My distance sensor cannot see the way.", reason(telemetry(distance = -1)))
        assertNull(reason(telemetry(distance = 25)))
        assertEquals("Something is too close.", reason(telemetry(distance = 49), autonomous = true))
        assertEquals("I cannot see behind me. I can turn away instead.", reason(telemetry(), "back", true))
        // An armed bit of 0 from the board pauses motion even though the gate itself is armed.
        assertEquals("Movement is paused. Arm it from the caretaker screen.", reason(telemetry(armed = false)))
        val near = MotionGate().apply { connected = true; calibrated = true; bumperClear = 1; telemetry = telemetry(distance = 49) }
        // Arming with distance 49 fails and leaves the gate stopped; stop() raises generation by
        // exactly one and clears armed.
        assertFalse(near.arm(1_000)); assertTrue(near.stopped)
        val generation = armed.generation; armed.stop(); assertEquals(generation + 1, armed.generation); assertFalse(armed.armed)
    }

    @Test fun characterNamingAndIntroductionsNeedAYes() {
        val brain = CharacterBrain(Memory())
        assertEquals(Mood.SURPRISED, brain.connected().mood)
        // A proposed name is only asked about; no keeps the name empty and the mood shy.
        assertEquals("Did you say Bo? Is that my name? Say yes, or no.", brain.hear("call me Bo", 0).text)
        assertEquals(Mood.SHY, brain.hear("no", 0).mood); assertEquals("", brain.memory.name)
        brain.hear("it is Bo", 0); brain.hear("yes please", 0); assertEquals("Bo", brain.memory.name)
        assertEquals(Action.STOP, brain.hear("I'm Emergency Ann", 0).action)
        brain.hear("I am Ann", 0); assertEquals("Oopsie. Tell me again: my name is, and your name.", brain.hear("nope", 0).text)
        assertTrue(brain.hear("remember that cats are great", 0).text.startsWith("I need your name first"))
        brain.hear("I am Ann", 0); brain.hear("yes", 0)
        // Ann becomes the current person, counted as one meeting, only after the yes.
        assertEquals("Ann", brain.currentPerson?.name); assertEquals(1, brain.currentPerson?.meetings)
        assertTrue(brain.hear("rename", 0).text.startsWith("A new name?"))
        assertEquals("Did you say Zed? Is that my name? Say yes, or no.", brain.hear("your name is Zed", 0).text)
    }

    @Test fun characterCommandsMoodsAndBonds() {
        // The seeded Random(1) makes the brain's random choices repeat from run to run.
        val memory = Memory("Bo"); val brain = CharacterBrain(memory, Random(1))
        assertEquals(Action.COME, brain.hear("Bo, come here please", 0).action)
        assertEquals(Action.RIGHT, brain.hear("please turn right", 0).action)
        assertTrue(brain.hear("what is your favourite colour", 0).improvise)
        memory.traits.cheek = .95f; assertEquals(Action.AWAY, CharacterBrain(memory, Random(1)).hear("come here", 0).action)
        memory.traits.cheek = .35f; memory.traits.bravery = .2f
        assertEquals("Coming! Slowly. The floor looks very floor-ish today.", brain.hear("come to me", 0).text)
        assertEquals(Mood.SHY, brain.event("person").mood)
        assertEquals(Action.STOP, brain.event("cliff").action); assertEquals(Action.STOP, brain.event("anything").action)
        val ann = Person("Ann", .8f); memory.people += ann
        assertTrue(brain.bondLine(ann).startsWith("I like you a ridiculous amount"))
        // The first recognition of Ann gives a loving reply. A second one straight after gives
        // null, as does an unknown name.
        assertEquals(Mood.LOVE, brain.recognizeFace("Ann")?.mood); assertNull(brain.recognizeFace("Ann")); assertNull(brain.recognizeFace("Stranger"))
        assertNull(brain.suggestShoes("Ann"))
        assertTrue(brain.prompt("Blue, Trainers, Shoe").contains("Camera observations (uncertain): Blue, Trainers, Shoe."))
        assertTrue(brain.prompt("").contains("You are speaking to Ann."))
        // Once the current person is cleared, a shoe suggestion answered yes makes Ann current
        // again.
        brain.clearCurrentPerson(); brain.suggestShoes("Ann"); brain.hear("yes", 0); assertEquals("Ann", brain.currentPerson?.name)
        // Of 90 episodes, only the newest 80 are kept: e0 to e9 are dropped and e89 is last.
        repeat(90) { brain.remember("e$it") }; assertEquals(80, memory.episodes.size); assertEquals("e89", memory.episodes.last())
    }

    @Test fun traitsClampAndDescribeInOrder() {
        // clamp bounds each trait to .05..95: bravery 2 becomes .95 and kindness −1 becomes .05.
        val traits = Traits(bravery = 2f, cheek = .7f, kindness = -1f).apply { clamp() }
        assertEquals(.95f, traits.bravery); assertEquals(.05f, traits.kindness)
        assertEquals("a cheeky, dramatic little brat with a soft centre", traits.description())
        assertEquals("a sweet scaredy-cat who needs gentle encouragement", Traits(bravery = .2f).description())
        assertEquals("an eager, affectionate little helper", Traits(kindness = .8f).description())
    }

    @Test fun identityNeedsTwoCloseSamplesAThresholdAndALead() {
        // (3, 4) has length 5, so it normalises to (.6, .8). A zero or NaN vector cannot be
        // normalised, and vectors of different lengths score −1.
        assertEquals(listOf(.6f, .8f), IdentityMatcher.normalize(floatArrayOf(3f, 4f))!!.toList())
        assertNull(IdentityMatcher.normalize(floatArrayOf(0f, 0f))); assertNull(IdentityMatcher.normalize(floatArrayOf(Float.NaN)))
        assertEquals(-1f, IdentityMatcher.cosine(floatArrayOf(1f), floatArrayOf(1f, 0f)))
        fun sample(person: String, vararg v: Float, kind: VisualKind = VisualKind.FACE) = VisualSample(person, kind, "Face", v)
        val ann = listOf(sample("Ann", 1f, 0f, 0f), sample("Ann", .9f, .1f, 0f))
        assertNull(IdentityMatcher.match(floatArrayOf(1f, 0f, 0f), VisualKind.FACE, ann.take(1)))
        assertEquals("Ann", IdentityMatcher.match(floatArrayOf(1f, 0f, 0f), VisualKind.FACE, ann)?.person)
        assertNull(IdentityMatcher.match(floatArrayOf(1f, 0f, 0f), VisualKind.SHOES, ann))
        assertNull(IdentityMatcher.match(floatArrayOf(0f, 1f, 0f), VisualKind.FACE, ann))
        val bob = listOf(sample("Bob", 1f, .1f, 0f), sample("Bob", 1f, 0f, .1f))
        // The query (1, 0, 0) scores about .995 against both of Bob's samples, (1, .1, 0) and (1,
        // 0, .1), close to Ann's 1 and .994, so no one leads and no match is given. With one
        // sample of Ann, or a SHOES query, there is no match either.
        assertNull(IdentityMatcher.match(floatArrayOf(1f, 0f, 0f), VisualKind.FACE, ann + bob))
        val shoes = listOf(sample("Ann", 1f, .3f, 0f, kind = VisualKind.SHOES), sample("Ann", 1f, .3f, 0f, kind = VisualKind.SHOES))
        // The cosine of (1, 0, .5) with (1, .3, 0) is 1 / (1.044 × 1.118) ≈ .86, too low for
        // shoes; the exact view scores 1 and matches.
        assertNull(IdentityMatcher.match(floatArrayOf(1f, 0f, .5f), VisualKind.SHOES, shoes))
        assertEquals("Ann", IdentityMatcher.match(floatArrayOf(1f, .3f, 0f), VisualKind.SHOES, shoes)?.person)
    }

    @Test fun streaksAndProgressNeedRepeatsInTime() {
        val streak = IdentityStreak(); val ann = IdentityMatch("Ann", VisualKind.FACE, .9f, "Face")
        assertNull(streak.observe(ann, 1_000)); assertNull(streak.observe(ann, 2_000)); assertEquals(ann, streak.observe(ann, 3_000))
        // A null sighting resets the streak. Three sightings spread from 3,200 to 6,700 ms span
        // 3.5 s and give no match, whereas the first three spanned 2 s.
        assertNull(streak.observe(null, 3_100)); assertNull(streak.observe(ann, 3_200)); assertNull(streak.observe(ann, 6_700)); assertNull(streak.observe(ann, 6_700))
        val watch = ProgressWatch()
        // Distance hovering at 60 to 61 for 1.5 s is not flagged; at 2 s, with the distance still
        // no lower, lack of progress is reported.
        assertFalse((0..3).map { watch.observe(60 + it % 2, it * 500L) }.any { it }); assertTrue(watch.observe(63, 2_000))
        // The same watch then sees times restart at 0. Steadily falling readings, readings 1.6 s
        // apart, and a run containing an unknown −1 are none of them flagged.
        assertFalse((0..4).map { watch.observe(60 - it * 4, it * 500L) }.any { it })
        assertFalse((0..4).map { watch.observe(60, it * 1_600L) }.any { it })
        assertFalse(listOf(60, 60, -1, 60, 60).mapIndexed { i, d -> watch.observe(d, i * 100L) }.any { it })
    }
}
