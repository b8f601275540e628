/*
 * Runs a bundled model through native code on one background thread and hands cleaned replies to
 * the main thread. load must finish and set ready before reply accepts a prompt, and busy limits
 * replies to one at a time. A revision counter lets cancel and close discard answers still in
 * flight.
 */
package uk.tellevia.littlerover.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class LocalBrain(private val context: Context, val status: (String) -> Unit) {
    init { System.loadLibrary("rover_brain") }

    /**
     * One thread runs load, reply and release tasks in queue order, never two at once.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val revision = AtomicInteger(0)
    private var handle = 0L
    @Volatile var ready = false
        private set
    @Volatile private var busy = false
    @Volatile private var closed = false

    fun load() {
        status("Waking the local brain...")
        worker.execute {
            try {
                val model = File(context.filesDir, "companion-v1.gguf")
                if (!model.exists()) {
                    val partial = File(context.filesDir, "companion.partial")
                    // Copying under another name and renaming afterwards means an interrupted copy
                    // leaves nothing for the exists check to accept.
                    context.assets.open("companion.gguf").use { input ->
                        partial.outputStream().use { output -> input.copyTo(output) }
                    }
                    if (!partial.renameTo(model)) error("Could not store the bundled model.")
                }
                handle = nativeLoad(model.absolutePath)
                ready = true
                main.post { if (!closed) status("Local brain ready. Works offline.") }
            } catch (error: Exception) {
                main.post { if (!closed) status("Brain unavailable: ${error.message}. Character reflexes still work.") }
            }
        }
    }

    fun reply(system: String, input: String, done: (String?) -> Unit) {
        // Answers null at once when the model is not loaded, a reply is running, or the brain is
        // closed.
        if (!ready || busy || closed) return done(null)
        busy = true
        val ticket = revision.get()
        worker.execute {
            // Strip special tokens and *stage directions*, soften dashes into commas.
            val text = try {
                // Output is trimmed and capped at 320 characters, and a blank or failed result
                // reaches done as null.
                String(nativeReply(handle, system.toByteArray(), input.toByteArray()))
                    .replace(Regex("<\\|[^>]*\\|>"), "")
                    .replace(Regex("\\*[^*]+\\*"), "")
                    .replace('\u2014', ',').replace('\u2013', ',')
                    .trim().take(320)
            } catch (_: Throwable) { null }
            // busy clears before the post, so a new reply may start even when this result is
            // dropped.
            busy = false
            // Replies from before a cancel() are dropped.
            main.post { if (!closed && ticket == revision.get()) done(text?.takeIf(String::isNotBlank)) }
        }
    }

    fun cancel() {
        revision.incrementAndGet()
        nativeCancel()
    }

    fun close() {
        closed = true
        cancel()
        worker.execute {
            // Because this is queued after any pending reply, the native handle is released only
            // once earlier worker tasks finish.
            if (handle != 0L) nativeClose(handle)
            handle = 0
            ready = false
        }
        worker.shutdown()
    }

    external fun nativeLoad(modelPath: String): Long
    external fun nativeReply(handle: Long, system: ByteArray, user: ByteArray): ByteArray
    external fun nativeCancel()
    external fun nativeClose(handle: Long)
}
