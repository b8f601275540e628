package uk.tellevia.littlerover.core

object Wire {
    // Parses "RVR1 uptime distance cliff bumper battery stalled armed calibrated"; null if malformed or out of range.
    fun parse(line: String, now: Long): Telemetry? {
        val t = line.trim().split(Regex("\\s+"))
        // Exactly nine tokens are required, so extra trailing fields also reject the line.
        if (t.size != 9 || t[0] != "RVR1") return null
        // The return inside the inline map exits parse, rejecting any non-numeric token.
        val n = t.drop(1).map { it.toLongOrNull() ?: return null }
        // Distance and battery both accept -1; the last five fields must be 0 or 1.
        if (n[0] < 0 || n[1] !in -1..500 || n[2] !in 0..1 || n[3] !in 0..1 ||
            n[4] !in -1..100 || n.drop(5).any { it !in 0..1 }) return null
        return Telemetry(now, n[0], n[1].toInt(), n[2].toInt(), n[3].toInt(), n[4].toInt(),
            n[5] == 1L, n[6] == 1L, n[7] == 1L)
    }
}
