package uk.tellevia.littlerover.host

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.time.Duration
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSpeechRecognizerImpl
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import uk.tellevia.littlerover.MainActivity
import uk.tellevia.littlerover.ui.EyesView

/**
 * The host's part: the phone's hands, eyes and speaker around MainActivity under Robolectric.
 * It taps, types, speaks, waits and reads what the screen shows; all behaviour stays in the app.
 */
class Screen private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    private val app = RuntimeEnvironment.getApplication()
    private var shownLines = 0
    private var shownVoice: String? = null
    private var answered: Any? = null
    val spoken: List<String> get() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()
    val toasts: List<String> get() = shadowOf(app).shownToasts.map { ReflectionHelpers.getField<String>(shadowOf(it), "text") }
    private var shownToasts = toasts.size

    companion object {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

        /** Starts the app as Android does. The installed voices are the phone's; its speech engine is ready at once. */
        fun launch(granted: Boolean = true): Screen {
            // A phone has been on for a while before the app starts; Android starts ML Kit through its provider.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10)); MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication()); Phone.ready()
            if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
            listOf("en-gb-x-rover-local", "en-us-x-robot-local").forEach { ShadowTextToSpeech.addVoice(android.speech.tts.Voice(it, Locale.UK, 400, 200, false, emptySet())) }
            return open()
        }

        /** Starts MainActivity again on the same phone: its files and preferences stay. */
        fun open() = Screen(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.ttsReady(); it.wait(0.1) }
    }

    fun ttsReady() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }

    /** Closes the app and starts it again, as after a restart. */
    fun restart(): Screen { close(); return open() }
    fun close() { controller.pause().stop().destroy(); wait(0.1) }

    /** The back key, as Android handles it: it cancels the open dialog, else goes to the activity. True when the app closed. */
    fun back(): Boolean {
        dialog()?.let { it.cancel(); wait(0.05); return false }
        @Suppress("DEPRECATION") activity.onBackPressed(); wait(0.05); return activity.isFinishing
    }

    /** The open dialog on top, if any. */
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
    /** The open dialog's window, else the activity's. */
    fun root(): View = dialog()?.window?.decorView ?: activity.window.decorView
    fun views(v: View = root()): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun shown(v: View) = v.isShown || v.visibility == View.VISIBLE && v.parent == null

    /** Taps a button, switch, dialog item or drop-down entry by its text: the exact text first, else the first that starts with it. */
    fun tap(text: String): Boolean {
        fun pick(targets: List<Pair<String, () -> Unit>>) = targets.firstOrNull { it.first == text } ?: targets.firstOrNull { it.first.startsWith(text) }
        val items = (dialog() as? AlertDialog)?.takeIf { it.listView != null }?.let { d -> shadowOf(d).items.orEmpty().mapIndexed { i, item -> item.toString() to { shadowOf(d).clickOnItem(i) } } }.orEmpty()
        val hit = pick(items) ?: pick(views().filter { shown(it) }.flatMap { v -> when {
            v is Spinner -> (0 until v.count).map { i -> v.getItemAtPosition(i).toString() to { v.setSelection(i) } }
            v is TextView && (v is Button || v.isClickable) && v !is EditText -> listOf(v.text.toString() to { v.performClick(); Unit })
            else -> emptyList()
        } }) ?: return false
        hit.second(); wait(0.05); return true
    }

    /** Types into the open dialog's text box, else into the talk box, then says it. */
    fun type(text: String) {
        val box = views().filterIsInstance<EditText>().firstOrNull { shown(it) } ?: return
        box.setText(text); if (dialog() == null) tap("Say it") else wait(0.05)
    }

    /** A line the microphone hears, handed to the recognizer that is listening; false when none is. */
    fun hear(text: String): Boolean {
        val ears = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return false
        Ears.of(ears).takeIf { it.listening }?.let { it.ended = it.lastRecognizerIntent } ?: return false
        shadowOf(ears).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }); wait(0.05); return true
    }

    /** Answers the app's last permission prompt through the activity's result, as Android does. */
    fun answerPermissions(allow: Boolean) {
        val ask = shadowOf(activity).lastRequestedPermission ?: return
        answered = ask
        if (allow) shadowOf(app).grantPermissions(*ask.requestedPermissions) else shadowOf(app).denyPermissions(*ask.requestedPermissions)
        val result = IntArray(ask.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, result)
        shadowOf(activity).receiveResult(app.packageManager.buildRequestPermissionsIntent(ask.requestedPermissions), Activity.RESULT_OK, data); wait(0.05)
    }

    fun eyes(): EyesView? = views(activity.window.decorView).filterIsInstance<EyesView>().firstOrNull()
    fun holdEyes() { eyes()?.performLongClick(); wait(0.05) }
    fun tapEyes() { eyes()?.performClick(); wait(0.05) }
    fun twoFingers() {
        val view = eyes() ?: return
        val ids = Array(2) { MotionEvent.PointerProperties().apply { id = it } }; val at = Array(2) { MotionEvent.PointerCoords().apply { x = 100f + it * 80; y = 100f } }
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0)); wait(0.05)
    }

    /** Moves the drive power slider as a finger would. */
    fun slide(progress: Int) { views().filterIsInstance<SeekBar>().firstOrNull()?.let { ReflectionHelpers.callInstanceMethod<Any>(it, "setProgressInternal", from(Int::class.java, progress), from(Boolean::class.java, true), from(Boolean::class.java, false)) }; wait(0.05) }

    /** Lets time pass as on a phone: the main looper's clock moves with real time, so threads keep up. */
    fun wait(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (left > 0) { val step = minOf(25L, left); Thread.sleep(step); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); left -= step }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the screen shows now, then the toasts and spoken lines since the last look. */
    fun show(): String = buildString {
        views(activity.window.decorView).filter { shown(it) }.forEach { appendLine(describe(it) ?: return@forEach) }
        dialog()?.let { d ->
            appendLine("== Dialog: ${(d as? AlertDialog)?.let { shadowOf(it).title } ?: ""}")
            val fixed = (d as? AlertDialog)?.let { a -> val items = if (a.listView != null) shadowOf(a).items.orEmpty().map { it.toString() } else emptyList()
                shadowOf(a).message?.let { appendLine(it) }; items.forEach { appendLine("  * $it") }; listOfNotNull(shadowOf(a).title, shadowOf(a).message).map { it.toString() } + items }.orEmpty()
            views(d.window!!.decorView).filter { shown(it) && (it as? TextView)?.text?.toString() !in fixed }.forEach { appendLine("  " + (describe(it) ?: return@forEach)) }
        }
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let { appendLine("(permission prompt: ${it.requestedPermissions.joinToString { p -> p.substringAfterLast('.') }}; allow or deny)") }
        Uno.plugged.flatMap { it.told() }.filter { it != "PING" }.forEach { appendLine("(to Uno) $it") }
        toasts.drop(shownToasts).forEach { appendLine("(toast) $it") }; shownToasts = toasts.size
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).currentVoice?.name }?.takeIf { it != shownVoice }?.let { appendLine("(voice) $it"); shownVoice = it }
        spoken.drop(shownLines).forEach { appendLine("(says) $it") }; shownLines = spoken.size
    }.trimEnd()

    private fun describe(v: View): String? = when (v) {
        is EyesView -> "(eyes: ${v.mood.name.lowercase()})"
        is CompoundButton -> "[${if (v.isChecked) "on" else "off"}] ${v.text}"
        is Button -> if (v.isEnabled) "[${v.text}]" else "[${v.text} (disabled)]"
        is EditText -> "<${v.text.ifEmpty { v.hint ?: "" }}>" + (v.error?.let { " (error: $it)" } ?: "")
        is SeekBar -> "slider ${v.progress} of ${v.max}"
        is TextView -> v.text.toString().ifBlank { null }
        else -> null
    }
}

/** The phone's recognizer listens from startListening until it hears a line, is cancelled or is destroyed. */
@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 34)
class Ears : ShadowSpeechRecognizerImpl() {
    /** The listening request that a heard line or a cancel ended. */
    var ended: Intent? = null
    val listening get() = !isDestroyed && lastRecognizerIntent.let { it != null && it !== ended }
    @Implementation fun cancel() { ended = lastRecognizerIntent }
    companion object {
        /** The on-device recognizer is a proxy around the one that listens. */
        fun of(r: SpeechRecognizer): Ears = Shadow.extract<Any>(r) as? Ears ?: Shadow.extract(ReflectionHelpers.getField<SpeechRecognizer>(r, "mDelegate"))
    }
}
