/*
 * Matches a query vector against stored samples of one visual kind using cosine similarity. Only
 * samples of the same kind and length count, grouped by person. Each person needs at least two
 * such samples and is scored by the mean of their two best cosines. The top person is returned
 * only if that score clears a kind-specific threshold and leads the runner-up by a kind-specific
 * margin; otherwise the result is null.
 */
package uk.tellevia.littlerover.core

import kotlin.math.sqrt

object IdentityMatcher {

  fun normalize(vector: FloatArray): FloatArray? {
    if (
      vector.isEmpty() ||
      vector.any { !it.isFinite() }
    ) return null
    val sum = vector.fold(0.0) { acc, value -> acc + value.toDouble() * value }
    val norm = sqrt(sum)
    // Empty, non-finite or near-zero vectors give null, so cosine and match reject them.
    return if (norm < 1e-9) null else FloatArray(vector.size) { (vector[it] / norm).toFloat() }
  }

  fun cosine(a: FloatArray, b: FloatArray): Float {
    // -1 is the lowest possible cosine, so mismatched or invalid vectors never look similar.
    if (a.size != b.size) return -1f
    val na = normalize(a) ?: return -1f
    val nb = normalize(b) ?: return -1f
    var dot = 0.0
    for (index in na.indices) dot += na[index] * nb[index]
    return dot.toFloat().coerceIn(-1f, 1f)
  }

  fun match(
    query: FloatArray,
    kind: VisualKind,
    samples: List<VisualSample>,
  ): IdentityMatch? {
    // A null here also means no sample can score above -1, so nothing useful can match.
    if (normalize(query) == null) return null
    val candidates = samples
      .filter { it.kind == kind && it.vector.size == query.size }
      .groupBy { it.person }
      .mapNotNull { (person, personSamples) ->
        val scores = personSamples
          .map { sample -> sample to cosine(query, sample.vector) }
          .sortedByDescending { it.second }
        // A person needs at least two samples; the score is the mean of the two best.
        if (scores.size < 2) return@mapNotNull null
        IdentityMatch(
          person = person,
          kind = kind,
          similarity = (scores[0].second + scores[1].second) / 2f,
          label = scores[0].first.label,
        )
      }
      .sortedByDescending { it.similarity }
    val best = candidates.firstOrNull() ?: return null
    // Faces accept lower scores but need a wider lead. For example, a face at 0.70 with a
    // runner-up at 0.59 is rejected because the 0.11 gap is under 0.12.
    val threshold = if (kind == VisualKind.FACE) 0.60f else 0.92f
    val margin = if (kind == VisualKind.FACE) 0.12f else 0.045f
    if (best.similarity < threshold) return null
    if (
      candidates.size > 1 &&
      best.similarity - candidates[1].similarity < margin
    ) return null
    return best
  }
}
