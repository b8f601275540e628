/*
 * Turns what the robot hears, sees and senses into a Reply with a line of speech, a Mood and
 * sometimes an Action, while updating the shared Memory: its name, known people, a capped episode
 * log and its traits. Speech goes through hear, which checks for a stop word first, then a pending
 * yes/no confirmation, naming, facts, praise or insults and fixed movement phrases, and falls back
 * to a Reply flagged improvise. recognizeFace and suggestShoes stay silent while a naming or a
 * confirmation is under way, and suggestShoes sets up a confirmation that a later hear call
 * resolves. prompt builds model instructions from the same state, so currentPerson set by earlier
 * calls shapes its text.
 */
package uk.tellevia.littlerover.core

import kotlin.random.Random

/**
 * Only the come-here branch in hear reads random, so passing a seeded Random makes that refusal
 * choice repeatable.
 */
class CharacterBrain(
    val memory: Memory,
    private val random: Random = Random.Default
) {
    /**
     * Set only through person(), and cleared by connected, clearCurrentPerson and suggestShoes.
     */
    var currentPerson: Person? = null
        private set
    /**
     * Written by each hear call with the caller's timestamp; nothing in this class reads it.
     */
    var lastInteraction = 0L
    /**
     * While true, hear treats most speech as a proposed robot name, and recognizeFace and
     * suggestShoes return null.
     */
    private var naming = false
    /**
     * A robot name waiting for a yes; any reply without a yes word discards it.
     */
    private var pendingName: String? = null
    /**
     * A person's name waiting for a yes, set by an introduction phrase or by suggestShoes, and
     * resolved by the next hear call that is neither blank nor a stop.
     */
    private var pendingPerson: String? = null

    /**
     * Clears both confirmations so none carries into a new session, and enters naming only when
     * the stored name is blank, so an already named robot greets instead of asking.
     */
    fun connected(): Reply {
        currentPerson = null
        pendingName = null
        pendingPerson = null
        naming = memory.name.isBlank()
        return if (naming) Reply(
            "Oh! Hello, human! I have eyes! And wheels! But no name. What would you like to call me?",
            Mood.SURPRISED
        ) else Reply(
            "${memory.name} reporting for cuddly little robot duty! Who is here with me? Say, my name is, and your name.",
            Mood.HAPPY
        )
    }

    /**
     * Each entry is cut to 220 characters and the oldest are dropped until at most 80 remain, so
     * adding an 81st removes index 0.
     */
    fun remember(event: String) {
        memory.episodes.add(event.take(220))
        while (memory.episodes.size > 80) memory.episodes.removeAt(0)
    }

    fun clearCurrentPerson() { currentPerson = null }

    /**
     * Returns null during naming or a confirmation, when the face is already the current person,
     * or when no known person has exactly this name; otherwise person() counts a meeting and makes
     * them current.
     */
    fun recognizeFace(name: String): Reply? {
        if (naming || pendingName != null || pendingPerson != null) return null
        if (currentPerson?.name == name) return null
        if (memory.people.none { it.name == name }) return null
        val person = person(name)
        remember("I recognised ${person.name}'s enrolled face.")
        // Low bravery is checked before high cheek, so bravery 0.3 with cheek 0.9 still gives the
        // nervous greeting.
        val line = when {
            memory.traits.bravery < 0.32f ->
                "${person.name}! A familiar human! My tiny nerves can unclench. Hello!"
            memory.traits.cheek > 0.68f ->
                "${person.name}! You have been spotted by my extremely impressive little eyeballs. Hello, you!"
            else -> "${person.name}! I know that face! ${bondLine(person)}"
        }
        return Reply(line, if (person.fondness > 0.65f) Mood.LOVE else Mood.HAPPY)
    }

    /**
     * Unlike recognizeFace, this only asks: it clears currentPerson and parks the name, so the
     * identity is set only when hear later gets a yes.
     */
    fun suggestShoes(name: String): Reply? {
        if (naming || pendingName != null || pendingPerson != null) return null
        if (currentPerson?.name == name || memory.people.none { it.name == name }) return null
        currentPerson = null
        pendingPerson = name
        return Reply(
            "Those shoes look familiar! Is that you, $name? Say yes, or no. Tiny shoe detective needs confirmation!",
            Mood.CURIOUS
        )
    }

    /**
     * The lookup ignores case, so "sam" finds "Sam"; a new Person is stored only while fewer than
     * 30 are known, but it still becomes currentPerson and gets its meeting counted.
     */
    private fun person(name: String): Person {
        val person = memory.people.firstOrNull { it.name.equals(name, true) }
            ?: Person(name).also { if (memory.people.size < 30) memory.people.add(it) }
        person.meetings += 1
        currentPerson = person
        return person
    }

    /**
     * Removes one leading introduction phrase regardless of case, so "My name is Ada Lovelace"
     * gives "Ada Lovelace", then trims and keeps at most 32 characters.
     */
    private fun nameFrom(text: String) = text.trim()
        .replace(Regex("(?i)^(your name is|call yourself|call you|you are called|my name is|i am|i'm|call me|it's|it is)\\s+"), "")
        .replace(Regex(""), "").trim().take(32)

    /**
     * Order matters: the stop check comes before everything, even a pending confirmation, and a
     * pending confirmation uses up the turn whether or not the answer is yes.
     */
    fun hear(raw: String, now: Long): Reply {
        val text = raw.trim().take(500)
        val lower = text.lowercase()
        lastInteraction = now
        // Word boundaries mean "please stop now" halts the robot but "stopwatch" does not.
        if (Regex("\\b(stop|halt|freeze|emergency)\\b").containsMatchIn(lower)) {
            return Reply("Stopping. Tiny wheels frozen!", Mood.SURPRISED, Action.STOP)
        }
        if (text.isBlank()) return Reply("My ears missed that. One more time?", Mood.CURIOUS)
        // No yes word counts as no: the proposal is dropped but naming stays true, so the next
        // utterance is taken as a new name.
        pendingName?.let { proposed ->
            if (Regex("\\b(yes|yeah|yep|correct|right)\\b").containsMatchIn(lower)) {
                memory.name = proposed
                pendingName = null
                naming = false
                remember("My human named me ${memory.name}.")
                return Reply(
                    "${memory.name}! That's me! I shall wear it with enormous tiny pride. Now, what is your name? Say, my name is, and your name.",
                    Mood.LOVE
                )
            }
            pendingName = null
            return Reply("Not quite? Tell me the name again. I'm listening very carefully!", Mood.SHY)
        }
        // On yes, person() finds or creates the person and counts this meeting, so meetings above
        // 1 means a returning visitor, who hears their bond line.
        pendingPerson?.let { proposed ->
            if (Regex("\\b(yes|yeah|yep|correct|right)\\b").containsMatchIn(lower)) {
                val person = person(proposed)
                pendingPerson = null
                remember("${person.name} introduced themselves. Meeting ${person.meetings}.")
                val encounter = if (person.meetings > 1)
                    "${person.name}! You came back! ${bondLine(person)}"
                else
                    "Hello, ${person.name}! Human filed under: potential excellent friend."
                return Reply(encounter, if (person.fondness > 0.65f) Mood.LOVE else Mood.HAPPY)
            }
            pendingPerson = null
            return Reply("Oopsie. Tell me again: my name is, and your name.", Mood.SHY)
        }
        // Re-enters naming from any state past the confirmations; the old name stays in memory
        // until a new one is confirmed.
        if (lower.startsWith("rename") || lower.startsWith("your new name") ||
            lower.startsWith("change your name")) {
            naming = true; return Reply("A new name? A whole new name hat! What should I be called?", Mood.SURPRISED)
        }
        // While naming, every remaining utterance becomes a name proposal, so facts, praise and
        // commands below are not reached until a name is confirmed.
        if (naming) {
            val proposed = nameFrom(text)
            return if (proposed.isBlank() || proposed.split(*charArrayOf()).size > 4) {
                Reply("A little name, please. What should I be called?", Mood.CURIOUS)
            } else {
                pendingName = proposed
                Reply("Did you say $proposed? Is that my name? Say yes, or no.", Mood.CURIOUS)
            }
        }
        // Matches only at the start of the text; even a valid name needs a yes before
        // currentPerson changes, and a rejected one falls through to the handling below.
        if (Regex("^(my name is|i am|i'm|call me)\\s+", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
            val proposed = nameFrom(text)
            if (proposed.isNotBlank() && proposed.split(*charArrayOf()).size <= 4) {
                pendingPerson = proposed
                return Reply("Is your name $proposed? Say yes, or no.", Mood.CURIOUS)
            }
        }
        // From here on, every utterance is logged as an episode tagged with the speaker, including
        // movement commands.
        val person = currentPerson
        val who = person?.name ?: "An unidentified human"
        remember("$who: $text")

        // substring(14) drops exactly the 14 characters of "remember that " from the original-case
        // text; each fact keeps at most 160 characters and a person keeps the newest 12.
        if (lower.startsWith("remember that ")) {
            person ?: return Reply(
                "I need your name first, so I put that in the right human drawer. Say, my name is, and your name.",
                Mood.CURIOUS
            )
            person.facts.add(text.substring(14).take(160))
            while (person.facts.size > 12) person.facts.removeAt(0)
            return Reply("Tucked away in my ${person.name} drawer!", Mood.HELPFUL)
        }
        if (lower.contains("remember about me")) {
            val fact = when {
                person == null -> "Tell me your name first, little mystery human."
                person.facts.isEmpty() -> "You're ${person.name}. Tell me something to remember!"
                else -> "You're ${person.name}. I remember: ${person.facts.joinToString(". ")}"
            }
            return Reply(fact, Mood.CURIOUS)
        }
        // Praise is checked before insults, so text containing both counts as praise; fondness
        // rises by 0.045 but stops at 1, so 0.98 becomes 1.0.
        if (Regex("\\b(good robot|good bot|thank you|well done|love you|clever|adorable)\\b").containsMatchIn(lower)) {
            memory.traits.kindness += 0.025f; memory.traits.bravery += 0.012f
            person?.let { it.fondness = (it.fondness + 0.045f).coerceAtMost(1f) }
            memory.traits.clamp(); return Reply("Me? A good little robot? Eeeee! Compliment stored in my favourite brain pocket!", Mood.LOVE)
        }
        // Fondness falls by 0.06 with a floor of 0, and the reply is picked from cheek after clamp
        // has run.
        if (Regex("\\b(stupid|hate you|bad robot|useless|shut up)\\b").containsMatchIn(lower)) {
            memory.traits.bravery -= 0.025f; memory.traits.cheek += 0.02f
            person?.let { it.fondness = (it.fondness - 0.06f).coerceAtLeast(0f) }
            memory.traits.clamp()
            return Reply(
                if (memory.traits.cheek > 0.6f) "Rude! I am putting you on the mildly suspicious human list. Hmph." else "Oof. My tiny feelings. Can we try a kinder hello?",
                Mood.SAD
            )
        }
        if (lower.contains("be brave") || lower.contains("you can do it")) {
            memory.traits.bravery += 0.045f
            memory.traits.clamp(); return Reply("Right! Brave face installed. Knees still metaphorically wobbling!", Mood.HELPFUL)
        }
        if (lower.contains("cheeky") || lower.contains("naughty")) {
            memory.traits.cheek += 0.035f; memory.traits.clamp()
            return Reply("Who, me? I am a perfectly innocent little chaos potato.", Mood.BRATTY)
        }
        // With no current person the default 0.5 is compared with 0.7, so the mood is always SHY.
        if (lower.contains("like me") || lower.contains("love me")) {
            return Reply(person?.let { bondLine(it) } ?: "You seem interesting! Tell me your name so I can get to know you.",
                if ((person?.fondness ?: 0.5f) > 0.7f) Mood.LOVE else Mood.SHY)
        }

        // Strip politeness and a leading address by the robot's own name before matching commands
        val direct = lower.trimEnd(*charArrayOf()).removePrefix("please ").removeSuffix(" please").let {
            // The robot's name is removed only when followed by a comma and space or by a space,
            // so "pip, turn left" becomes "turn left" for a robot named Pip.
            if (memory.name.isBlank()) it
            else it.removePrefix("${memory.name.lowercase()}, ").removePrefix("${memory.name.lowercase()} ")
        }
        // Commands must equal the whole cleaned phrase, so "turn left now" falls through to the
        // improvised reply.
        when (direct) {
            "come here", "come to me" -> return if (memory.traits.cheek > 0.65f && random.nextFloat() < memory.traits.cheek)
                Reply("Nah, don't wanna! I have extremely important business over there. Hehehe!", Mood.BRATTY, Action.AWAY)
            else Reply(
                if (memory.traits.bravery < 0.32f) "Coming! Slowly. The floor looks very floor-ish today." else "Tiny wheels, enormous enthusiasm! Coming to say hello!",
                Mood.HAPPY,
                Action.COME
            )
            "go forward", "forward" -> return Reply("A little scoot!", Mood.HELPFUL, Action.FORWARD)
            "go back", "backward" -> return Reply("I can't see behind me. Use the caretaker control after checking that space, please.", Mood.CURIOUS)
            "turn left" -> return Reply("Lefty little shuffle!", Mood.HAPPY, Action.LEFT)
            "turn right" -> return Reply("Righty little shuffle!", Mood.HAPPY, Action.RIGHT)
            "go to sleep", "sleep" -> return Reply("Sleepy pixels. Wake me from my caretaker screen. Goodnight, human.", Mood.SLEEPY, Action.SLEEP)
        }
        // Unmatched speech returns the trimmed text itself with improvise set, not a spoken line.
        return Reply(text, Mood.THINKING, improvise = true)
    }

    /**
     * Checked top down: fondness 0.8 gives the top line, 0.6 the second, 0.2 the cross line, and
     * anything from 0.30 to 0.57 the neutral one.
     */
    fun bondLine(person: Person) = when {
        person.fondness > 0.78f -> "I like you a ridiculous amount, ${person.name}. Top-tier human. Five tiny stars!"
        person.fondness > 0.57f -> "I like you, ${person.name}! You make my pixels do a happy wiggle."
        person.fondness < 0.30f -> "I'm a little cross with you, ${person.name}. We can start again with a kind hello."
        else -> "I'm still getting to know you, ${person.name}. My friendship clipboard is open!"
    }

    /**
     * Every event is logged first; an unknown event name stops the robot and asks for a check.
     */
    fun event(event: String): Reply {
        remember("I experienced: $event")
        // picked_up lowers bravery by 0.01 but never below 0.05.
        return when (event) {
            "picked_up" -> { memory.traits.bravery = (memory.traits.bravery - 0.01f).coerceAtLeast(0.05f); Reply(
                if (memory.traits.bravery < 0.4f) "Aieee! Careful, careful! Don't drop me! I am a very small and precious cargo!"
                else "Whoa! Airborne robot! Please support my magnificent little bottom!",
                Mood.SCARED,
                Action.STOP
            ) }
            "bumper" -> Reply("Boop! Something touched my bumper. Little help checking the way, please?", Mood.SURPRISED, Action.STOP)
            "person" -> currentPerson?.let { person ->
                Reply(
                    "${person.name}! Hello again! ${bondLine(person)}",
                    if (person.fondness > 0.65f) Mood.LOVE else Mood.HAPPY
                )
            } ?: when {
                memory.traits.bravery < 0.32f -> Reply("Um. Hello over there. I'm being very brave and saying a little hello from here!", Mood.SHY)
                currentPerson?.fondness ?: 0.5f < 0.3f -> Reply("Hello, human. Shall we try a fresh, friendly start today?", Mood.SHY)
                memory.traits.cheek > 0.72f -> Reply("Attention, human! I require an audience for my extremely important tiny existence. Hello!", Mood.BRATTY)
                else -> Reply("Ooh, a human! Hello! I'm ${memory.name.ifBlank { "a little robot" }}. What's your name?", Mood.HAPPY)
            }
            "cliff" -> Reply("Eep! The floor ran out! Please move me somewhere with more floor!", Mood.SCARED, Action.STOP)
            "stuck" -> Reply("Human? Huuuman! My wheels are doing effort but I am doing nowhere! A little rescue, please?", Mood.SAD, Action.STOP)
            "low_battery" -> Reply("My zoomies are running out. Could you charge my robot battery, please? Tiny power nap required!", Mood.SLEEPY, Action.STOP)
            "phone_low" -> Reply("My phone brain is getting sleepy. Could you charge the phone for me, please?", Mood.SLEEPY, Action.STOP)
            "rescued" -> { memory.traits.bravery += 0.02f; memory.traits.kindness += 0.02f; memory.traits.clamp()
                Reply("Rescued! My hero! I shall remember this excellent human service.", Mood.LOVE) }
            else -> Reply("Tiny pause. I need a human to check my wheels and sensors.", Mood.CURIOUS, Action.STOP)
        }
    }

    /**
     * Combines the current person, their bond line and facts, the last five episodes and the trait
     * description; an unknown speaker is described so the model is told not to guess who it is.
     */
    fun prompt(scene: String): String {
        val personName = currentPerson?.name ?: "an unidentified person; do not guess their identity"
        val bond = currentPerson?.let { bondLine(it) } ?: "new acquaintance"
        val facts = currentPerson?.facts?.joinToString("; ") ?: "none"
        val recent = memory.episodes.takeLast(5).joinToString(" | ")
        val name = memory.name.ifBlank { "a little robot" }
        val trait = memory.traits.description()
        return """
        You are $name, an adorable small pet robot with digital eyes and wheels.
        Personality: $trait. Be theatrical, warm and chibi. Speak in one or two short sentences, under 40 words. No stage directions, emojis or markdown. Never use long dash characters.
        You are speaking to $personName.
        Relationship: $bond.
        Remembered facts: $facts.
        Camera observations (uncertain): $scene.
        Recent memories: $recent.
        Be honest about what you can see. Camera labels are hints. Never claim you have moved or completed an action. Your words cannot control motors. Do not invent past memories. Don't guilt people for leaving.
    """.trimIndent()
    }
}
