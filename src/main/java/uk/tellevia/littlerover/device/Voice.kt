/*
 * Keeps speech and listening from overlapping. say hands a line to the engine under a fresh
 * utterance id, and the progress callbacks post back to the main thread. finish resumes listening
 * once no line is pending. listen starts the recognizer only while listening is wanted, nothing is
 * being spoken and no request is open, and create builds the recognizer on first use. Callers call
 * start to open the microphone and close to release both engines.
 */
package uk.tellevia.littlerover.device

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

/**
 * Speaks through TextToSpeech and listens through SpeechRecognizer, offline first. Every callback
 * runs on the main thread; listening pauses while a line is spoken.
 */
class Voice(
    private val context: Context,
    private val heard: (String) -> Unit,
    private val status: (String) -> Unit,
    private val speaking: (Boolean) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    /** Callbacks of the lines not yet finished, by utterance id. */
    private val pending = mutableMapOf<String, () -> Unit>()
    private var next = 0
    private var ready = false
    private var listening = false
    /**
     * talking blocks listen while a line plays; hearing marks an open recognizer request, so
     * listen never starts a second one.
     */
    private var talking = false
    private var hearing = false
    private var recognizer: SpeechRecognizer? = null
    var allowSystemRecognition = false
    var voiceName: String? = null
    /**
     * The chosen voice is applied once the engine reports ready, because chooseVoice before then
     * only stores the name.
     */
    private val tts = TextToSpeech(context) { result -> main.post { ready = result == TextToSpeech.SUCCESS; voiceName?.let(::chooseVoice) } }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            // Cancelling here keeps the microphone from hearing the robot's own line; hearing is
            // reset so that listening can start again afterwards.
            override fun onStart(id: String) { main.post { talking = true; hearing = false; recognizer?.cancel(); speaking(true) } }
            override fun onDone(id: String) { main.post { finish(id, true) } }
            @Deprecated("Deprecated in Java") override fun onError(id: String) { main.post { finish(id, false) } }
            override fun onStop(id: String, interrupted: Boolean) { main.post { finish(id, false) } }
        })
    }

    /** A cut or failed line drops its callback, so an interrupted reply never acts. */
    private fun finish(id: String, done: Boolean) {
        val then = pending.remove(id)
        // Listening resumes before the callback runs, and only when no newer line is pending.
        if (pending.isEmpty()) { talking = false; speaking(false); listen() }
        if (done) then?.invoke()
    }

    fun say(text: String, done: () -> Unit = {}) {
        val id = "line${next++}"
        // Clearing drops any older line's callback. If say("a") gets id line0 and say("b") gets
        // line1, the flushed line0 stops with no entry; pending still holds line1, so nothing
        // resumes until line1 is done.
        pending.clear(); pending[id] = done
        // Without a ready engine the line ends at once, so its action still follows.
        if (!ready || tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) finish(id, true)
    }

    /**
     * Clearing first means the stopped line's onStop finds no callback to run.
     */
    fun silence() { pending.clear(); if (ready) tts.stop(); if (talking) { talking = false; speaking(false) }; listen() }

    /** Installed voices that need no network, by name. */
    fun voices(): List<android.speech.tts.Voice> = (if (ready) tts.voices.orEmpty() else emptySet())
        .filter { !it.isNetworkConnectionRequired && TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED !in it.features }.sortedBy { it.name }

    fun chooseVoice(name: String) { voiceName = name; if (ready) tts.voices?.firstOrNull { it.name == name }?.let { tts.voice = it } }

    fun start() { listening = true; listen() }

    fun stop() { listening = false; hearing = false; recognizer?.cancel(); silence(); status("Microphone is off.") }

    fun resetRecognizer() { recognizer?.destroy(); recognizer = null; hearing = false; listen() }

    fun close() { stop(); recognizer?.destroy(); recognizer = null; tts.shutdown() }

    private fun listen() {
        if (!listening || talking || hearing) return
        // When create returns null, it has already set a status message, and listening stays off
        // until listen is called again.
        val ears = recognizer ?: create() ?: return
        hearing = true
        ears.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true))
    }

    /** The on-device recognizer where the phone has one; the phone's speech service only while allowed. */
    private fun create(): SpeechRecognizer? {
        // On-device recognition is checked only on API 31 and up.
        val offline = Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        if (!offline && !allowSystemRecognition) { status("Offline listening is unavailable on this phone. Type to talk, or allow the phone speech service in Voice and camera."); return null }
        val ears = if (offline) SpeechRecognizer.createOnDeviceSpeechRecognizer(context) else SpeechRecognizer.createSpeechRecognizer(context)
        ears.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = status(if (offline) "Listening offline..." else "Listening through the phone speech service...")
            override fun onResults(results: Bundle?) {
                hearing = false
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }?.let(heard)
                // Listening restarts through a post, which runs after heard has returned.
                main.post(::listen)
            }
            override fun onError(error: Int) {
                hearing = false
                // This error returns without a retry; listening starts again only after a later
                // start, a finished line or a reset.
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) { status("Microphone permission is needed to listen."); return }
                // Silence and no-match end a turn; anything else waits a moment before listening again.
                if (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) status("Listening paused (error $error). Trying again...")
                // No match, timeout and every other error all retry after 800 ms; only the status
                // message differs.
                main.postDelayed(::listen, 800)
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Stored so that later listens reuse this recognizer until resetRecognizer or close
        // destroys it.
        recognizer = ears
        return ears
    }
}
