/*
 * Keeps visual-identity samples in memory and mirrors them to shared preferences as one JSON
 * array. The constructor loads the array once, and enroll and forget each change the list and then
 * rewrite the whole array. The public methods are synchronized on the instance, and snapshot hands
 * out copies.
 */
package uk.tellevia.littlerover.device

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import uk.tellevia.littlerover.core.IdentityMatcher
import uk.tellevia.littlerover.core.VisualKind
import uk.tellevia.littlerover.core.VisualSample

/**
 * Purely local visual-identity memories, kept in shared preferences. Stored entries
 * are validated on load and their count is capped.
 */
class VisualMemory(context: Context) {
    private val prefs = context.getSharedPreferences("rover-visual-memory-v1", Context.MODE_PRIVATE)
    private val samples = mutableListOf<VisualSample>()

    init {
        // If the stored string cannot be parsed as a JSON array, memory starts empty.
        runCatching {
            val array = JSONArray(prefs.getString("samples", "[]"))
            for (index in 0 until minOf(array.length(), 630)) {
                // A malformed entry is skipped without discarding the rest.
                runCatching {
                    val item = array.getJSONObject(index)
                    val kind = VisualKind.valueOf(item.getString("kind"))
                    val values = item.getJSONArray("vector")
                    // A vector with the wrong length throws here, so the inner runCatching skips
                    // that entry.
                    require(values.length() == if (kind == VisualKind.FACE) 128 else 1024)
                    val vector = FloatArray(values.length()) { values.getDouble(it).toFloat() }
                    // An entry is also dropped when normalize returns null.
                    IdentityMatcher.normalize(vector)?.let {
                        samples += VisualSample(item.getString("person").take(32), kind, item.optString("label").take(40), it)
                    }
                }
            }
        }
    }

    @Synchronized
    fun snapshot(): List<VisualSample> = samples.map { it.copy(vector = it.vector.copyOf()) }

    @Synchronized
    fun enroll(person: String, kind: VisualKind, label: String, vectors: List<FloatArray>) {
        require(person.isNotBlank() && vectors.size >= 3)
        // At most 30 distinct people; a known person may always add more examples.
        require(samples.map { it.person }.distinct().size < 30 || samples.any { it.person == person })
        // One bad vector throws before anything is appended, so the list stays unchanged.
        val clean = vectors.map { IdentityMatcher.normalize(it) ?: throw IllegalStateException("Invalid visual example") }
        val dimensions = if (kind == VisualKind.FACE) 128 else 1024
        require(clean.all { it.size == dimensions })
        samples += clean.map { VisualSample(person, kind, label.take(40), it) }
        val limit = if (kind == VisualKind.FACE) 9 else 12
        // Drop the oldest examples of this person and kind beyond the limit.
        while (samples.count { it.person == person && it.kind == kind } > limit) {
            samples.removeAt(samples.indexOfFirst { it.person == person && it.kind == kind })
        }
        save()
    }

    @Synchronized fun forget(person: String, kind: VisualKind? = null) {
        // A null kind removes every sample of that person.
        samples.removeAll { it.person == person && (kind == null || it.kind == kind) }
        save()
    }

    private fun save() {
        val array = JSONArray()
        samples.forEach {
            array.put(JSONObject().put("person", it.person).put("kind", it.kind.name).put("label", it.label).put("vector", JSONArray(it.vector.toList())))
        }
        // The full list is rewritten on each change, and apply writes it in the background.
        prefs.edit().putString("samples", array.toString()).apply()
    }
}
