// Stand-in for ML Kit's default image labeler options (not served); see ImageLabeling.
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor(val threshold: Float) {
    class Builder { private var t = 0.5f; fun setConfidenceThreshold(value: Float) = apply { t = value }; fun build() = ImageLabelerOptions(t) }
}
