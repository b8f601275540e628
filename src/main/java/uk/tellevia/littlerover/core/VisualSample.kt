/*
 * Tags a feature vector with person, kind and label; data-class equality compares the array by
 * reference.
 */
package uk.tellevia.littlerover.core

data class VisualSample(val person: String, val kind: VisualKind, val label: String, val vector: FloatArray)
