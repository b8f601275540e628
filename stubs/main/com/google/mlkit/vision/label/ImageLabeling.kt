// Stand-in for ML Kit image labeling (not served, and no served package labels objects): its labels are the words of
// the name of the image file the camera stand-in shows (blue-trainers-shoe.png: Blue, Trainers, Shoe), for every image.
package com.google.mlkit.vision.label

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

class ImageLabel(val text: String, val confidence: Float)

object ImageLabeling { @JvmStatic fun getClient(options: ImageLabelerOptions) = ImageLabeler((1 + options.threshold) / 2) }

class ImageLabeler internal constructor(private val confidence: Float) {
    fun process(image: InputImage) = Tasks.forResult(ProcessCameraProvider.image?.nameWithoutExtension.orEmpty()
        .split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }.map { ImageLabel(it.replaceFirstChar(Char::titlecase), confidence) })
    fun close() {}
}
