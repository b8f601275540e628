/*
 * Robolectric tests of MemoryStore and VisualMemory, which keep their data as JSON strings in
 * SharedPreferences. The tests write broken or altered strings straight into those preferences and
 * check what reading back keeps.
 */
package uk.tellevia.littlerover.device

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.tellevia.littlerover.core.Memory
import uk.tellevia.littlerover.core.Person
import uk.tellevia.littlerover.core.Traits
import uk.tellevia.littlerover.core.VisualKind

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun memoryKeepsItsLimitsAndDropsABrokenStore() {
        val store = MemoryStore(context)
        // Ann gets 14 facts of 206 characters each ("fact 0" plus 200 marks); reading back keeps
        // 12 of them, each cut to 160 characters.
        store.save(Memory("Pip", Traits(bravery = .3f), mutableListOf(Person("Ann", .7f, 2, MutableList(14) { "fact $it" + "!".repeat(200) })), mutableListOf("hi")))
        val memory = store.read()
        assertEquals("Pip", memory.name); assertEquals(.3f, memory.traits.bravery); assertEquals(listOf("hi"), memory.episodes)
        val ann = memory.people.single(); assertEquals(2, ann.meetings); assertEquals(.7f, ann.fondness)
        assertEquals(12, ann.facts.size); assertEquals(160, ann.facts[0].length)
        // A person entry without a name makes the whole stored memory unreadable, so the default
        // Memory is returned. An out-of-range trait alone is only clamped.
        context.getSharedPreferences("rover-memory-v1", 0).edit().putString("memory", """{"name":"Pip","traits":{"cheek":3},"people":[{"fondness":1}]}""").commit()
        assertEquals(Memory(), store.read())
        context.getSharedPreferences("rover-memory-v1", 0).edit().putString("memory", """{"traits":{"cheek":3}}""").commit()
        assertEquals(.95f, store.read().traits.cheek)
    }

    @Test fun visualMemoryChecksCapsForgetsAndReloads() {
        // Builds n vectors of 128 values, each with a 1 in a different place and .1 elsewhere.
        val faces = { n: Int -> List(n) { i -> FloatArray(128) { if (it == i % 128) 1f else .1f } } }
        val memory = VisualMemory(context)
        // Faces need three views. Shoes refuse these 128-value vectors but take 1024-value ones.
        assertThrows(IllegalArgumentException::class.java) { memory.enroll("Ann", VisualKind.FACE, "Face", faces(2)) }
        assertThrows(IllegalArgumentException::class.java) { memory.enroll("Ann", VisualKind.SHOES, "Shoes", faces(3)) }
        repeat(4) { memory.enroll("Ann", VisualKind.FACE, "Face", faces(3)) }
        memory.enroll("Ann", VisualKind.SHOES, "Blue", List(3) { FloatArray(1024) { 1f } })
        // Four face enrolments of three views each leave only 9 face samples for Ann.
        assertEquals(9, memory.snapshot().count { it.kind == VisualKind.FACE }); assertEquals(3, memory.snapshot().count { it.kind == VisualKind.SHOES })
        memory.forget("Ann", VisualKind.FACE); assertEquals(listOf(VisualKind.SHOES), memory.snapshot().map { it.kind }.distinct())
        repeat(29) { memory.enroll("P$it", VisualKind.FACE, "Face", faces(3)) }
        // With Ann and P0 to P28, thirty people are stored, and a thirty-first is refused.
        assertThrows(IllegalArgumentException::class.java) { memory.enroll("Late", VisualKind.FACE, "Face", faces(3)) }
        val prefs = context.getSharedPreferences("rover-visual-memory-v1", 0)
        val saved = prefs.getString("samples", "[]")!!
        // A sample with a 2-value vector is slipped in first. Reloading skips it and keeps every
        // other sample.
        prefs.edit().putString("samples", saved.replaceFirst("{", """{"person":"Bad","kind":"FACE","vector":[1,2]},{""")).commit()
        val reloaded = VisualMemory(context).snapshot()
        assertEquals(memory.snapshot().size, reloaded.size); assertTrue(reloaded.none { it.person == "Bad" })
    }
}
