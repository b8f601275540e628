/*
 * Keeps the rover's memory as one JSON string in private shared preferences. read rebuilds a
 * Memory with default trait values and size caps, and any parse failure yields a fresh Memory
 * instead. save writes the whole object back each time, and clear erases it.
 */
package uk.tellevia.littlerover.device

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import uk.tellevia.littlerover.core.Memory
import uk.tellevia.littlerover.core.Person
import uk.tellevia.littlerover.core.Traits

class MemoryStore(context: Context) {
    private val prefs = context.getSharedPreferences("rover-memory-v1", Context.MODE_PRIVATE)

    fun read(): Memory = try {
        // A missing entry parses as an empty object, so a first run gets the default traits, an
        // empty name, and no people or episodes.
        val root = JSONObject(prefs.getString("memory", "{}"))
        val traits = root.optJSONObject("traits") ?: JSONObject()
        val memory = Memory(root.optString("name"),
            Traits(
                traits.optDouble("bravery", .45).toFloat(),
                traits.optDouble("kindness", .65).toFloat(),
                traits.optDouble("cheek", .35).toFloat(),
                traits.optDouble("curiosity", .7).toFloat()
            )
        )
        memory.traits.clamp()
        root.optJSONArray("people")?.let { people ->
            for (i in 0 until minOf(people.length(), 30)) {
                // A person entry without a name makes getString throw, and the outer catch then
                // discards the whole memory, not just that person.
                val person = people.getJSONObject(i)
                val remembered = Person(
                    person.getString("name"),
                    person.optDouble("fondness", .5).toFloat().coerceIn(0f, 1f),
                    person.optInt("meetings")
                )
                person.optJSONArray("facts")?.let { facts ->
                    for (j in 0 until minOf(facts.length(), 12)) {
                        remembered.facts += facts.getString(j).take(160)
                    }
                }
                memory.people += remembered
            }
        }
        root.optJSONArray("episodes")?.let { episodes ->
            for (i in 0 until minOf(episodes.length(), 80)) memory.episodes += episodes.getString(i).take(220)
        }
        memory
    } catch (_: Throwable) {
        Memory()
    }

    fun save(memory: Memory) {
        val traits = JSONObject()
            .put("bravery", memory.traits.bravery)
            .put("kindness", memory.traits.kindness)
            .put("cheek", memory.traits.cheek)
            .put("curiosity", memory.traits.curiosity)
        val people = JSONArray()
        memory.people.forEach { person ->
            people.put(JSONObject()
                .put("name", person.name)
                .put("fondness", person.fondness)
                .put("meetings", person.meetings)
                .put("facts", JSONArray(person.facts)))
        }
        prefs.edit().putString("memory", JSONObject()
            .put("version", 1)
            .put("name", memory.name)
            .put("traits", traits)
            .put("people", people)
            .put("episodes", JSONArray(memory.episodes))
            .toString()).apply()
    }

    fun clear() = prefs.edit().clear().apply()
}
