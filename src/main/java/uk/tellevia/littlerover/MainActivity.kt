/*
 * Runs a phone-hosted robot character. It connects speech in and out, the camera, an on-device
 * text generator, saved memory and a USB serial link to an Uno board, and drives them all from a
 * 250 ms ticker on the main looper. Lines from the board go through receive, which updates the
 * shared MotionGate. Heard or typed text goes through hear to CharacterBrain and comes out through
 * say, whose speech-finished callback may then start movement. Motion is sent by pulse as numbered
 * MOVE commands, one awaiting its ACK at a time, while tick enforces timeouts, sensor stops and
 * autonomous greeting or approach. The display switches between a rebuilt caretaker screen and a
 * full-screen face, and the active flag set by the lifecycle hooks gates sensing and queued
 * actions.
 */
package uk.tellevia.littlerover

import android.Manifest
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import uk.tellevia.littlerover.core.Action
import uk.tellevia.littlerover.core.CharacterBrain
import uk.tellevia.littlerover.core.IdentityMatch
import uk.tellevia.littlerover.core.IdentityMatcher
import uk.tellevia.littlerover.core.Mood
import uk.tellevia.littlerover.core.MotionGate
import uk.tellevia.littlerover.core.Person
import uk.tellevia.littlerover.core.ProgressWatch
import uk.tellevia.littlerover.core.Reply
import uk.tellevia.littlerover.core.VisualKind
import uk.tellevia.littlerover.core.Wire
import uk.tellevia.littlerover.device.LocalBrain
import uk.tellevia.littlerover.device.MemoryStore
import uk.tellevia.littlerover.device.Senses
import uk.tellevia.littlerover.device.Sight
import uk.tellevia.littlerover.device.UsbRobot
import uk.tellevia.littlerover.device.VisualCapture
import uk.tellevia.littlerover.device.VisualMemory
import uk.tellevia.littlerover.device.Voice
import uk.tellevia.littlerover.ui.EyesView

class MainActivity : ComponentActivity() {
    private lateinit var store: MemoryStore; private lateinit var character: CharacterBrain; private lateinit var visualMemory: VisualMemory
    private lateinit var voice: Voice; private lateinit var usb: UsbRobot; private lateinit var local: LocalBrain; private lateinit var senses: Senses
    /**
     * View references are nullable because face mode keeps only the eyes; every status callback
     * writes through ?., so updates are silently skipped while the caretaker labels are gone.
     */
    private var eyes: EyesView? = null; private var transcript: TextView? = null; private var linkLabel: TextView? = null; private var speechLabel: TextView? = null; private var modelLabel: TextView? = null; private var telemetryLabel: TextView? = null
    /**
     * session allows senses, greetings and events to run; demo marks the character preview, where
     * pulse and arm refuse to drive; faceMode decides what Back does.
     */
    private var session = false; private var demo = false; private var faceMode = false
    /**
     * waitingAck holds the sequence number of the single MOVE in flight, or null. sentAt is when
     * the last MOVE or ARM went out and feeds the ACK timeout, the progress check and the disarm
     * grace period.
     */
    private val main = Handler(Looper.getMainLooper()); private val gate = MotionGate(); private var waitingAck: Int? = null; private var sequence = 0; private var sentAt = 0L
    /**
     * lastHuman is the last time speech or typed text arrived, and it holds off spontaneous
     * behaviour. lastGreeting rate-limits greetings. The state strings survive screen rebuilds so
     * new labels show the latest status.
     */
    private var lastHuman = 0L; private var lastGreeting = 0L; private var lastSaid = "Hello, little human."; private var modelState = "Local brain is waking..."; private var linkState = "Connect your phone to the Uno with USB OTG."; private var speechState = "Microphone is off."
    /**
     * visualPerson is true when the current person was set by face recognition, so tick may clear
     * them after 15 s without that face. eventTimes keeps the last spoken time of each event type
     * for cooldowns.
     */
    private var scene = Sight(0L, 0, 0f, 0f, "Camera is off."); private var visualPerson = false; private var lastVisualAt = 0L; private var lastShoeQuestion = 0L; private var phoneBattery = 100; private val eventTimes = mutableMapOf<String, Long>()
    /**
     * movement is the autonomous behaviour (COME or AWAY) stepped by tick until movementEnds, with
     * nextPulse spacing the steps. visibleSince is when faces became continuously visible, or 0
     * when none are seen.
     */
    private var movement = Action.NONE; private var movementEnds = 0L; private var nextPulse = 0L; private var talking = false; private var active = false; private var visibleSince = 0L; private var pendingGreeting = false; private var autoSocial = false; private var autoApproach = false; private var awayTurnStarted = 0L
    /**
     * Holds a teaching action deferred until the permission result arrives.
     */
    private var pendingCapture: (() -> Unit)? = null
    /**
     * progressDueAt is when a forward pulse's progress should be checked (0 means none is
     * pending). configPending means CAL was sent and confirming telemetry is awaited. bootUptime
     * is the last board uptime seen, or -1 when unknown.
     */
    private val progress = ProgressWatch(); private var lastDirection = ""; private var progressDueAt = 0L; private var configPending = false; private var bootUptime = -1L
    private val prefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    /**
     * Runs for any permission outcome. startSenses rechecks each permission itself, the deferred
     * capture runs only if the camera was granted, and a deferred greeting is spoken 500 ms later
     * only if the session is still on and the activity is resumed.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startSenses(); pendingCapture?.let { pendingCapture = null; if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) it() }; if (pendingGreeting) { pendingGreeting = false; main.postDelayed({ if (session && active) say(character.connected()) }, 500) } }
    /**
     * Reposts itself every 250 ms for the life of the activity but only does work while resumed;
     * onDestroy removes it.
     */
    private val ticker = object : Runnable { override fun run() { if (active) tick(); main.postDelayed(this, 250) } }
    private val ink = Color.rgb(23, 49, 77)

    /**
     * Order matters. Memory and CharacterBrain come first because every callback uses them, and
     * usb is assigned before caretaker(), which calls stopMotion. caretaker() builds modelLabel
     * before local.load() begins reporting status.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = MemoryStore(this); character = CharacterBrain(store.read()); visualMemory = VisualMemory(this)
        // Voice gets hear for recognised text, a status callback, and a trailing callback that
        // mirrors talking state into the eyes.
        voice = Voice(this, ::hear, { speechState = it; speechLabel?.text = it }) { talking = it; eyes?.speaking = it; eyes?.invalidate() }
        voice.allowSystemRecognition = prefs.getBoolean("systemSpeech", false); voice.voiceName = prefs.getString("voice", null)
        // The sight callback updates the scene and eye gaze and tracks how long faces have been in
        // view. A pickup counts only during a session with movement armed, and it raises the
        // picked_up event.
        senses = Senses(this, { sight -> scene = sight; eyes?.look = sight.horizontal; if (sight.faces > 0) { if (visibleSince == 0L) visibleSince = now() } else visibleSince = 0L }, { if (session && gate.armed) { gate.pickedUp = true; event("picked_up") } }, { speechState = it; speechLabel?.text = it }, visualMemory, ::visualIdentity)
        senses.front = prefs.getBoolean("frontCamera", true); senses.recognitionEnabled = prefs.getBoolean("recognition", true)
        // On link loss the gate's connection, telemetry and calibration are cleared and motion
        // stops, so sensors must be checked and movement armed again after reconnecting.
        usb = UsbRobot(this, ::receive) { ready, state -> linkState = state; linkLabel?.text = state; if (!ready) { gate.connected = false; gate.telemetry = null; gate.calibrated = false; configPending = false; stopMotion(); bootUptime = -1L } }
        local = LocalBrain(this) { modelState = it; modelLabel?.text = it }; caretaker(); local.load(); main.post(ticker)
        // From face mode Back returns to the caretaker screen; from the caretaker screen it ends
        // the session and closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { if (faceMode) caretaker() else { stopSession(); finish() } } })
    }

    private fun now() = SystemClock.elapsedRealtime()
    /**
     * Handles each line from the board. Lines that Wire parses as telemetry update the gate and
     * return; anything else is matched as an ACK, an EVENT or another firmware's output.
     */
    private fun receive(line: String) {
        Wire.parse(line, now())?.let { telemetry ->
            val wasConnected = gate.connected
            // A lower uptime than before means the Uno rebooted
            if (bootUptime >= 0 && telemetry.uptime < bootUptime) { stopMotion(); gate.calibrated = false; configPending = false }
            bootUptime = telemetry.uptime
            gate.connected = true; gate.telemetry = telemetry
            // Calibration counts as done only when the board reports it after CAL was sent, and an
            // uncalibrated report at any time drops gate.calibrated.
            if (configPending && telemetry.calibrated) { gate.calibrated = true; configPending = false; toast("Sensors saved. Place the phone on the robot, then arm movement.") }
            if (!telemetry.calibrated) gate.calibrated = false
            linkState = "Uno connected. Little Rover firmware v1."; linkLabel?.text = linkState; telemetryLabel?.text = sensorText()
            // The phone thinks it is armed but the board does not. Within 1200 ms of the last send
            // this is tolerated so ARM has time to take effect, since arm() sets sentAt.
            if (gate.armed && !telemetry.armed && now() - sentAt > 1200) stopMotion()
            if (telemetry.stalled) event("stuck")
            // The range 0..15 excludes -1, which sensorText shows as unknown; a low battery is
            // spoken at most once per five minutes.
            if (telemetry.battery in 0..15) event("low_battery", 5 * 60_000L)
            // The first telemetry after being disconnected leaves preview mode and starts a real
            // session.
            if (!wasConnected) { demo = false; beginSession() }
            return
        }
        when {
            // Only an ACK matching the outstanding number clears it; stale ACKs are ignored. A
            // forward pulse schedules a progress check 450 ms after sending, so one sent at 10000
            // is checked against telemetry received at or after 10450. Other directions reset
            // progress tracking.
            line.startsWith("ACK ") -> if (line.removePrefix("ACK ").toIntOrNull() == waitingAck) { waitingAck = null; gate.lastAckAt = now(); if (lastDirection == "forward") progressDueAt = sentAt + 450 else progress.reset() }
            // The first word after EVENT selects the handling. Link failures stop motion and show
            // the name with spaces, for example "command timeout", while hazards go through
            // event(), which stops motion and speaks.
            line.startsWith("EVENT ") -> when (line.removePrefix("EVENT ").substringBefore(' ')) {
                "robot_lost", "link_lost", "command_timeout", "sensor_lost" -> { stopMotion(); linkState = "Movement paused: ${line.removePrefix("EVENT ").substringBefore(' ').replace('_', ' ')}"; linkLabel?.text = linkState }
                "bumper", "cliff", "stuck", "low_battery" -> event(line.removePrefix("EVENT ").substringBefore(' '))
            }
            // Output with these prefixes is taken as a different firmware, so motion is stopped
            // and control stays unavailable.
            line.startsWith("ROBOT_TELEMETRY") || line.startsWith("ALERT:") -> { stopMotion(); linkState = "Different firmware detected. Install the fresh Little Rover Uno firmware to enable control."; linkLabel?.text = linkState }
        }
    }

    /**
     * Shows "Movement armed" only when both the phone's gate and the board report armed, and a
     * negative distance or battery as unknown.
     */
    private fun sensorText(): String { val t = gate.telemetry ?: return "No fresh sensor readings yet."; return "Distance: ${if (t.distanceCm < 0) "unknown" else "${t.distanceCm} cm"}\nCliff input: ${t.cliffRaw}   Bumper input: ${t.bumperRaw}\nRobot battery: ${if (t.battery >= 0) "${t.battery}%" else "unknown"}   Phone: $phoneBattery%\n${if (gate.armed && t.armed) "Movement armed" else "Movement paused"}" }

    /**
     * Closes any teaching dialog and resets the greeting and human timers, so autonomous greeting
     * waits a full interval. Greets at once when both permissions are held; otherwise it requests
     * them and leaves the greeting to the permission callback.
     */
    private fun beginSession() { captureDialog?.dismiss(); visualPerson = false; session = true; lastGreeting = now(); lastHuman = now(); face(); startSenses(); if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) say(character.connected()) else { pendingGreeting = true; enableSenses() } }
    /**
     * Starts only during a session while resumed, and starts each sense on its own permission, so
     * a granted microphone works even without the camera.
     */
    private fun startSenses() { if (session && active) { if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) voice.start(); if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) senses.start(this) } }
    private fun enableSenses() = permissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))

    /**
     * Cancels any running generation, updates and saves memory for every utterance, and clears
     * visualPerson when speech changed the current person, so tick's face timeout cannot clear
     * someone introduced by voice.
     */
    private fun hear(text: String) { lastHuman = now(); local.cancel(); val beforePerson = character.currentPerson; val reply = character.hear(text, now()); store.save(character.memory); if (character.currentPerson !== beforePerson) visualPerson = false
        // STOP halts the wheels and cuts off current speech before the reply is spoken.
        if (reply.action == Action.STOP) { stopMotion(); voice.silence(); say(reply); return }
        // Improvised replies brake, show THINKING and ask LocalBrain using the character prompt
        // and scene description, with a fixed line when the result is null. Mood checks cheek
        // first: cheek .7 with bravery .2 gives BRATTY, and bravery .2 with cheek .5 gives SHY.
        if (reply.improvise) { stopWheels(); eyes!!.mood = Mood.THINKING; lastSaid = "Thinking about: $text"; transcript?.text = lastSaid; local.reply(character.prompt(scene.description), text) { generated -> val spoken = generated ?: "My little thinking engine needs a moment. I can still listen for my name, remember you and do my robot reflexes."; val mood = if (character.memory.traits.cheek > .68) Mood.BRATTY else if (character.memory.traits.bravery < .32) Mood.SHY else Mood.HAPPY; say(Reply(spoken, mood)); character.remember("I said: $spoken"); store.save(character.memory) } } else say(reply)
    }

    /**
     * Senses reports the best visual match or null. Matches are ignored outside a resumed session,
     * while teaching, or with recognition turned off.
     */
    private fun visualIdentity(match: IdentityMatch?) {
        if (!session || !active || senses.captureKind != null || !senses.recognitionEnabled) return
        // Seeing the face of the person already current refreshes lastVisualAt even when no reply
        // follows, which keeps tick from clearing them.
        if (match != null && match.kind == VisualKind.FACE && character.currentPerson?.name == match.person) lastVisualAt = now()
        // No reaction while speaking, within 5 s of human speech, or while thinking.
        if (match == null || talking || now() - lastHuman < 5_000 || eyes!!.mood == Mood.THINKING) return
        // Only react while examples of this person and kind are still saved
        if (visualMemory.snapshot().none { it.person == match.person && it.kind == match.kind }) return
        // Faces go to recognizeFace and mark the person as set by vision. Shoe matches ask at most
        // once a minute and leave visualPerson false, since they only suggest who is there.
        val reply = if (match.kind == VisualKind.FACE) character.recognizeFace(match.person)?.also { visualPerson = true; lastVisualAt = now() } else { if (now() - lastShoeQuestion < 60_000) return; character.suggestShoes(match.person)?.also { lastShoeQuestion = now(); visualPerson = false } }
        // Updating lastGreeting holds off the next autonomous greeting.
        if (reply != null) { lastGreeting = now(); say(reply); store.save(character.memory) }
    }

    /**
     * A STOP reply stops fully, and any other reply brakes the wheels before speaking. The reply's
     * action runs after speech only if gate.generation is unchanged from before speaking and the
     * activity is still resumed. COME or AWAY start an 8 s autonomous movement with the first step
     * 500 ms later, each direction sends one manual pulse, and SLEEP ends the session.
     */
    private fun say(reply: Reply) { if (reply.action == Action.STOP) stopMotion() else stopWheels(); lastSaid = reply.text; transcript?.text = reply.text; eyes!!.mood = reply.mood; eyes!!.invalidate(); val generation = gate.generation; voice.say(reply.text) { if (generation != gate.generation || !active) return@say; when (reply.action) { Action.COME, Action.AWAY -> { if (!gate.armed) toast("Movement is paused. Arm it from the caretaker screen.") else { movement = reply.action; movementEnds = now() + 8_000; awayTurnStarted = now(); nextPulse = now() + 500 } }; Action.FORWARD -> pulse("forward", false); Action.BACKWARD -> pulse("back", false); Action.LEFT -> pulse("left", false); Action.RIGHT -> pulse("right", false); Action.SLEEP -> { stopSession(); eyes!!.mood = Mood.SLEEPY }; else -> {} } } }
    /**
     * Motion always stops, even during cooldown; speech happens at most once per cooldown per
     * type. A missing entry defaults to -cooldown, so the first event passes: now minus -12000 is
     * at least 12000.
     */
    private fun event(type: String, cooldown: Long = 12_000) { stopMotion(); if (session && now() - (eventTimes[type] ?: -cooldown) >= cooldown) { eventTimes[type] = now(); local.cancel(); voice.silence(); say(character.event(type)); store.save(character.memory) } }

    /**
     * Returns true only when a MOVE was sent. A gate refusal also ends autonomous movement and
     * gives the reason aloud in face mode or as a toast.
     */
    private fun pulse(direction: String, autonomous: Boolean): Boolean { if (demo) { toast("Character preview has no motor connection."); return false }; gate.blockReason(now(), direction, autonomous)?.let { movement = Action.NONE; if (faceMode) say(Reply("Tiny pause! $it", Mood.CURIOUS)) else toast(it); return false }
        // Only one command may be in flight, and none is sent while talking. Turns last 110 ms at
        // speed 65; forward and back last 260 ms at the saved power clamped to 20..65. The
        // sequence wraps so that 59999 is followed by 0, giving for example "MOVE 12 forward 45
        // 260".
        if (waitingAck != null || talking) return false; val duration = if (direction == "left" || direction == "right") 110 else 260; val speed = if (direction == "left" || direction == "right") 65 else prefs.getInt("drivePower", 45).coerceIn(20, 65); sequence = (sequence + 1) % 60_000; waitingAck = sequence; sentAt = now(); lastDirection = direction; usb.send("MOVE $sequence $direction $speed $duration"); return true
    }
    /**
     * Brakes and drops pending motion bookkeeping without calling gate.stop, leaving the gate
     * state as it is.
     */
    private fun stopWheels() { movement = Action.NONE; waitingAck = null; progress.reset(); progressDueAt = 0L; usb.brake() }
    /**
     * Also calls gate.stop and usb.stop, and checks that usb is assigned before using it.
     */
    private fun stopMotion() { gate.stop(); movement = Action.NONE; waitingAck = null; progress.reset(); progressDueAt = 0L; if (::usb.isInitialized) usb.stop() }
    /**
     * Runs every 250 ms while resumed, in this order: identity expiry, link health, ACK timeout,
     * progress, hazards, phone battery, autonomous greeting, then movement stepping.
     */
    private fun tick() {
        // A face-recognised person is dropped after 15 s without their face being matched.
        if (visualPerson && now() - lastVisualAt > 15_000) { character.clearCurrentPerson(); visualPerson = false }
        // PING is sent every tick. More than 900 ms without telemetry marks the link lost; null
        // telemetry counts from 0, so it always trips.
        if (gate.connected) { usb.send("PING"); if (now() - (gate.telemetry?.receivedAt ?: 0L) > 900) { stopMotion(); gate.connected = false; linkState = "Sensor stream lost. Reconnect the Uno."; linkLabel?.text = linkState } }
        // An ACK missing for over 650 ms stops motion and speaks the timeout.
        if (waitingAck != null && now() - sentAt > 650) { stopMotion(); event("command_timeout") }
        // The check uses only telemetry received at or after the due time and under 700 ms old;
        // otherwise it waits for a later tick. A true result from progress.observe is treated as
        // stuck.
        if (progressDueAt > 0 && now() >= progressDueAt) { gate.telemetry?.takeIf { it.receivedAt >= progressDueAt && now() - it.receivedAt < 700 }?.let { progressDueAt = 0L; if (progress.observe(it.distanceCm, now())) event("stuck") } }
        // While armed, a cliff or bumper reading that differs from the calibrated clear value
        // raises that event, and a distance that is unknown or under 25 cm stops silently. This
        // repeats every tick while it persists, and event cooldowns limit the speech.
        if (gate.armed) { gate.telemetry?.let { t -> if (t.cliffRaw != gate.floorClear || t.bumperRaw != gate.bumperClear || t.distanceCm < 0 || t.distanceCm < 25) { if (t.cliffRaw != gate.floorClear) event("cliff") else if (t.bumperRaw != gate.bumperClear) event("bumper") else stopMotion() } } }
        // Readings outside 0..100 become -1; the phone low-battery event speaks at most every five
        // minutes.
        val battery = (getSystemService(BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY); phoneBattery = if (battery in 0..100) battery else -1; if (session && phoneBattery in 0..15) event("phone_low", 5 * 60_000L)
        // Curious, brave characters greet again sooner
        val minTurn = (110_000f - character.memory.traits.curiosity * 40_000 + (1f - character.memory.traits.bravery) * 30_000).toLong()
        // Needs auto greeting on, no speech in progress, a face in a frame under 900 ms old that
        // has been visible over 1.8 s, the minimum time since the last greeting, and 20 s without
        // human speech.
        if (session && autoSocial && !talking && scene.faces > 0 && now() - scene.at < 900 && visibleSince > 0 && now() - visibleSince > 1_800 && now() - lastGreeting > minTurn && now() - lastHuman > 20_000) {
            // With approach on, movement armed, and bravery and fondness above .35 (an unknown
            // person counts as .5), a 6 s COME starts at once; otherwise the robot greets aloud.
            lastGreeting = now(); if (autoApproach && gate.armed && character.memory.traits.bravery > .35f && (character.currentPerson?.fondness ?: .5f) > .35f) { movement = Action.COME; movementEnds = now() + 6_000; nextPulse = now() } else say(character.event("person"))
        }
        if (movement != Action.NONE && !talking && now() >= nextPulse) {
            val distance = gate.telemetry?.distanceCm ?: -1
            // Ends the behaviour when time is up, the scene is stale, several faces are visible,
            // or COME does not see exactly one face.
            if (now() > movementEnds || now() - scene.at > 900 || scene.faces > 1 || (movement == Action.COME && scene.faces != 1)) { stopWheels(); return }
            // AWAY turns right until no face is visible and at least 1 s has passed, then ends
            // once one forward pulse has been sent.
            if (movement == Action.AWAY && scene.faces == 0 && now() - awayTurnStarted > 1_000) { if (pulse("forward", true)) movement = Action.NONE; return }
            // COME stops and greets when the measured distance is 0..75 cm or faceSize exceeds
            // .42.
            if (movement == Action.COME && ((distance in 0..75) || scene.faceSize > .42f)) { stopWheels(); lastGreeting = now(); say(character.event("person")); return }
            // Steers toward the face beyond ±.18, so a horizontal of -.3 turns left. A sent pulse
            // sets the next one 700 ms later, and a refused one is retried on the next due tick.
            val direction = if (movement == Action.AWAY) "right" else if (scene.horizontal < -.18f) "left" else if (scene.horizontal > .18f) "right" else "forward"; if (pulse(direction, true)) nextPulse = now() + 700
        }
        telemetryLabel?.text = sensorText()
    }

    /**
     * Also turns off both autonomous modes and disconnects USB, so reconnecting goes through
     * connectUsb again.
     */
    private fun stopSession() { session = false; autoSocial = false; autoApproach = false; stopMotion(); voice.stop(); senses.stop(); local.cancel(); usb.disconnect() }

    /**
     * Rebuilds the whole settings screen on every call, restoring orientation and system bars and
     * letting the screen sleep again.
     */
    private fun caretaker() {
        stopMotion(); faceMode = false; requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars()); window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val scroll = ScrollView(this).also { it.setBackgroundColor(Color.rgb(237, 243, 250)); it.setFillViewport(true) }; val columns = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL; it.setPadding(dp(24), dp(32), dp(24), dp(32)) }; scroll.addView(columns)
        columns.addView(label(character.memory.name.ifBlank { "Little Rover" }, 32, true)); columns.addView(label("A tiny character. A real little robot.", 16))
        // Each rebuild creates a fresh EyesView with its default mood.
        eyes = EyesView(this).also { columns.addView(it, LinearLayout.LayoutParams(-1, dp(175)).apply { topMargin = dp(20); bottomMargin = dp(16) }) }
        transcript = label(lastSaid, 19).also { columns.addView(it) }; linkLabel = label(linkState, 14).also { columns.addView(it) }
        // Try character sets demo, so pulse and arm refuse to drive while the character still
        // talks.
        row(columns, "Connect Uno" to { connectUsb() }, "Try character" to { demo = true; beginSession() })
        // Robot face starts a session if none is running, so senses come on with the face.
        row(columns, "Robot face" to { if (!session) { session = true; startSenses() }; face() }, "Enable ears and eyes" to { session = true; enableSenses() })
        modelLabel = label(modelState, 14).also { columns.addView(it) }; speechLabel = label(speechState, 14).also { columns.addView(it) }
        val input = EditText(this).apply { hint = "Talk to your robot..."; maxLines = 3; isSingleLine = false; setTextColor(ink); textSize = 17f; setPadding(dp(12), dp(12), dp(12), dp(12)); background = rounded(Color.WHITE) }
        // Typed text takes the same path as recognised speech, and blank input is dropped.
        columns.addView(input, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }); columns.addView(button("Say it") { val text = input.text.toString(); input.text.clear(); if (text.isNotBlank()) hear(text) })
        row(columns, "Voice and camera" to { voiceSettings() }, "People and memories" to { memories() }); columns.addView(button("Faces and shoes") { chooseVisualPerson() })
        columns.addView(label("Little adventures", 22, true)); telemetryLabel = label(sensorText(), 14).also { columns.addView(it) }; val powerText = label("Drive power: ${prefs.getInt("drivePower", 45)} / 65", 14).also { columns.addView(it) }
        // The bar's 0..45 maps onto power 20..65 by adding 20, so progress 25 saves 45. Any touch
        // or user change stops motion first.
        SeekBar(this).also { it.max = 45; it.progress = prefs.getInt("drivePower", 45) - 20; it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(seekBar: SeekBar, p: Int, user: Boolean) { if (user) { stopMotion(); prefs.edit().putInt("drivePower", p + 20).apply(); powerText.text = "Drive power: ${p + 20} / 65" } }; override fun onStartTrackingTouch(s: SeekBar) { stopMotion() }; override fun onStopTrackingTouch(s: SeekBar) {} }); columns.addView(it) }
        columns.addView(label("Tune the short forward step for the phone's weight. Changing power pauses movement.", 14))
        row(columns, "Check sensors" to { calibrate() }, "Arm movement" to { arm() })
        row(columns, "Left" to { pulse("left", false) }, "Forward" to { pulse("forward", false) }, "Right" to { pulse("right", false) })
        row(columns, "Back" to { AlertDialog.Builder(this).setTitle("Reverse a little?").setMessage("There is no rear distance sensor. Check the space behind the robot first.").setPositiveButton("Reverse pulse") { _, _ -> pulse("back", false) }.setNegativeButton("Cancel", null).show() }, "STOP" to { local.cancel(); voice.silence(); stopMotion(); toast("Movement stopped.") })
        // Turning greeting on backdates lastGreeting by 70 s, so with a 105000 ms interval the
        // first greeting can come after 35 s.
        columns.addView(Switch(this).apply { text = "Say hello when someone is nearby"; isChecked = autoSocial; setOnCheckedChangeListener { _, checked -> autoSocial = checked; lastGreeting = now() - 70_000 } })
        // Turning approach off brakes and ends any COME in progress.
        columns.addView(Switch(this).apply { text = "Approach people in small steps"; isChecked = autoApproach; setOnCheckedChangeListener { _, checked -> autoApproach = checked; if (!checked) stopWheels() } })
        columns.addView(label("Approaching uses the front camera and fresh Uno sensors. It pauses if the person is lost, several faces are visible, or the path is unclear. Stay nearby while the robot moves.", 14))
        row(columns, "Preview emotions" to { preview() }, "End session" to { stopSession(); caretaker() })
        // The About text is read from the bundled NOTICE.txt asset.
        columns.addView(button("About and open source") { AlertDialog.Builder(this).setTitle("Little Rover 0.2").setMessage(assets.open("NOTICE.txt").bufferedReader().use { it.readText() }).setPositiveButton("Close", null).show() })
        columns.addView(label("In robot face mode, hold anywhere for controls. Touch with two fingers to stop. Teach familiar people under Faces and shoes. Only visual feature vectors are saved on this phone, not camera photos. Shoe matches ask who is there before using their memories.", 14))
        setContentView(scroll)
    }

    /**
     * Locks landscape, keeps the screen on and hides the system bars, which a swipe shows briefly.
     */
    private fun face() {
        faceMode = true; requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); WindowCompat.getInsetsController(window, window.decorView).apply { hide(WindowInsetsCompat.Type.systemBars()); systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE }
        // The new eyes keep the previous mood. Long press returns to the caretaker screen, a tap
        // stops everything and looks surprised, and a touch with two or more fingers runs the tap
        // handler. Nulling the labels makes status updates skip.
        eyes = EyesView(this).also { view -> view.mood = eyes?.mood ?: view.mood; view.setOnLongClickListener { caretaker(); true }; view.setOnClickListener { local.cancel(); voice.silence(); stopMotion(); view.mood = Mood.SURPRISED; view.invalidate() }; view.setOnTouchListener { _, event -> if (event.pointerCount >= 2) { view.performClick(); true } else false } }; transcript = null; linkLabel = null; speechLabel = null; modelLabel = null; telemetryLabel = null; setContentView(eyes)
    }

    /**
     * With no device it shows a toast, with one it connects directly, and with several it offers a
     * picker labelled by product name or device id.
     */
    private fun connectUsb() { val devices = usb.devices(); if (devices.isEmpty()) toast("No Uno found. Connect the phone to the Uno's USB socket with a data-capable USB OTG adapter.") else if (devices.size == 1) usb.connect(devices.first()) else AlertDialog.Builder(this).setTitle("Choose your Uno").setItems(devices.map { it.productName ?: "USB device ${it.deviceId}" }.toTypedArray()) { _, i -> usb.connect(devices[i]) }.show() }
    /**
     * Four chained dialogs, each reading fresh telemetry. Step 1 records clear values, steps 2 and
     * 3 require the cliff and then the bumper reading to differ from them, and step 4 requires
     * both back at clear with 50 cm or more ahead. The clear values are then stored as the gate's
     * polarity and sent as CAL, while calibration completes only when telemetry confirms it.
     */
    private fun calibrate() {
        stopMotion(); calibrateFresh() ?: run { toast("Connect the Uno and wait for fresh sensor readings first."); return }
        AlertDialog.Builder(this).setTitle("1. Clear floor and bumper").setMessage("Keep the robot stationary on a clear floor with its bumper released. This learns your sensors' actual polarity.").setPositiveButton("Capture clear readings") { _, _ ->
            val clear = calibrateFresh() ?: return@setPositiveButton
            AlertDialog.Builder(this).setTitle("2. Check the cliff sensor").setMessage("Support the stationary robot securely and expose the cliff sensor to an edge. Its reading must change. Motors stay off.").setPositiveButton("Check changed reading") { _, _ ->
                val edge = calibrateFresh()
                if (edge == null || edge.cliffRaw == clear.cliffRaw) { toast("The cliff reading did not change. Check its wiring and try again."); return@setPositiveButton }
                AlertDialog.Builder(this).setTitle("3. Check the bumper").setMessage("Return the robot to the floor and press the bumper. Its reading must change.").setPositiveButton("Check pressed reading") { _, _ ->
                    val hit = calibrateFresh()
                    if (hit == null || hit.bumperRaw == clear.bumperRaw) { toast("The bumper reading did not change. Check its wiring and try again."); return@setPositiveButton }
                    AlertDialog.Builder(this).setTitle("4. Release the bumper").setMessage("Place the robot on clear floor, release its bumper, and leave at least 50 cm of space ahead.").setPositiveButton("Save sensor check") { _, _ ->
                        val done = calibrateFresh()
                        if (done == null || done.cliffRaw != clear.cliffRaw || done.bumperRaw != clear.bumperRaw || done.distanceCm < 50) toast("The sensors are not clear yet. Please repeat the check.") else { gate.floorClear = clear.cliffRaw; gate.bumperClear = clear.bumperRaw; configPending = true; usb.send("CAL ${clear.cliffRaw} ${clear.bumperRaw}") }
                    }.setNegativeButton("Cancel", null).show()
                }.setNegativeButton("Cancel", null).show()
            }.setNegativeButton("Cancel", null).show()
        }.setNegativeButton("Cancel", null).show()
    }
    /**
     * Returns telemetry received under 700 ms ago, otherwise null.
     */
    private fun calibrateFresh() = gate.telemetry?.takeIf { now() - it.receivedAt < 700 }
    /**
     * Clears pickedUp first so an earlier lift does not block, and lets gate.arm decide. It then
     * records a reference pose and sets sentAt, so receive's 1200 ms grace covers the ARM.
     */
    private fun arm() { if (demo) { toast("Preview cannot move a robot. Connect the Uno first."); return }; gate.pickedUp = false; if (!gate.arm(now())) { toast("Movement needs checked sensors, a clear floor and bumper, fresh readings, and at least 50 cm ahead."); return }; senses.calibratePose(); sentAt = now(); usb.send("ARM"); toast("Arming movement. Keep the robot on the floor and stay nearby.") }

    private fun voiceSettings() {
        val columns = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL; it.setPadding(dp(20), dp(10), dp(20), dp(10)) }
        columns.addView(label("Choose an installed offline voice. Voice quality depends on the phone's speech engine and voice packs.", 15))
        // A saved voice that is not installed makes indexOfFirst return -1, which is raised to 0
        // to select the first entry.
        val voices = voice.voices(); val picker = Spinner(this); picker.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, voices.map { "${it.locale.displayName}: ${it.name}" }); picker.setSelection(voices.indexOfFirst { it.name == voice.voiceName }.coerceAtLeast(0)); columns.addView(picker)
        // The chosen voice is applied and saved only when one exists; the sample line is spoken
        // either way.
        columns.addView(button("Hear this voice") { voices.getOrNull(picker.selectedItemPosition)?.let { voice.chooseVoice(it.name); prefs.edit().putString("voice", it.name).apply() }; voice.say("Hello, human! Tiny robot. Enormous personality!") })
        // The recognizer is reset so the changed fallback choice takes effect.
        columns.addView(Switch(this).apply { text = "Allow phone speech service if offline listening is unavailable"; isChecked = voice.allowSystemRecognition; setOnCheckedChangeListener { _, checked -> voice.allowSystemRecognition = checked; prefs.edit().putBoolean("systemSpeech", checked).apply(); voice.resetRecognizer() } })
        columns.addView(label("The phone speech service may send audio to its provider. Offline mode is the default. The bundled language model always runs on this phone.", 14))
        // Changing camera stops motion and restarts senses so the new camera is used.
        columns.addView(Switch(this).apply { text = "Use front camera (faces point forward)"; isChecked = senses.front; setOnCheckedChangeListener { _, checked -> stopMotion(); senses.front = checked; prefs.edit().putBoolean("frontCamera", checked).apply(); senses.stop(); startSenses() } })
        // Turning recognition off also forgets who is currently present.
        columns.addView(Switch(this).apply { text = "Recognise saved faces and shoes"; isChecked = senses.recognitionEnabled; setOnCheckedChangeListener { _, checked -> senses.recognitionEnabled = checked; prefs.edit().putBoolean("recognition", checked).apply(); if (!checked) { character.clearCurrentPerson(); visualPerson = false } } })
        AlertDialog.Builder(this).setTitle("Voice and camera").setView(columns).setPositiveButton("Done", null).show()
    }

    /**
     * Forgetting removes the person and their visual examples, clears every stored episode,
     * rebuilds CharacterBrain from the edited memory and saves it. Rename sends the word "rename"
     * through hear.
     */
    private fun memories() { val memory = character.memory; val text = "${memory.name.ifBlank { "Not named yet" }} is ${memory.traits.description()}.\n\n${memory.people.joinToString("\n\n") { "${it.name}: ${character.bondLine(it)}\n${it.facts.joinToString("\n")}" }.ifBlank { "No introductions yet. Say: my name is, and your name." }}"; AlertDialog.Builder(this).setTitle("People and memories").setMessage(text).setPositiveButton("Close", null).setNeutralButton("Rename robot") { _, _ -> hear("rename") }.setNegativeButton("Forget someone") { _, _ -> AlertDialog.Builder(this).setTitle("Forget a person").setItems(memory.people.map { it.name }.toTypedArray()) { _, i -> val person = memory.people[i]; AlertDialog.Builder(this).setTitle("Forget ${person.name}?").setMessage("Delete this person's relationship, facts and conversation history from the phone.").setPositiveButton("Forget") { _, _ -> memory.people.remove(person); memory.episodes.clear(); visualMemory.forget(person.name); character = CharacterBrain(memory); store.save(memory) }.setNegativeButton("Keep", null).show() }.show() }.show() }

    /**
     * The open teaching dialog, kept so beginSession and onPause can dismiss it.
     */
    private var captureDialog: AlertDialog? = null
    /**
     * New names keep only letters, digits, spaces, apostrophes and hyphens, up to 32 characters,
     * so " Ann-Marie! " becomes "Ann-Marie". The positive button is replaced on show so invalid
     * input keeps the dialog open. An existing name is reused regardless of case, and a new person
     * is added only while fewer than 30 are stored.
     */
    private fun chooseVisualPerson() { stopMotion(); val people = character.memory.people; val options = people.map { it.name }.toMutableList(); options += "Add someone"; AlertDialog.Builder(this).setTitle("Whose face or shoes?").setItems(options.toTypedArray()) { _, i -> if (i < people.size) visualOptions(people[i].name) else { val input = EditText(this).apply { hint = "Their name"; isSingleLine = true }; AlertDialog.Builder(this).setTitle("Meet a familiar human").setMessage("Save examples only with this person's agreement. Examples stay on this phone.").setView(input).setPositiveButton("Continue", null).setNegativeButton("Cancel", null).create().also { dialog -> dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { val name = input.text.toString().trim().replace(Regex("[^\\p{L}\\p{N} '\\-]"), "").take(32); if (name.isBlank()) { input.error = "Enter a name"; return@setOnClickListener }; val existing = people.firstOrNull { it.name.equals(name, true) }; if (existing == null && people.size >= 30) { toast("Your 30 human drawers are full. Forget someone first."); return@setOnClickListener }; if (existing == null) { people += Person(name); store.save(character.memory) }; dialog.dismiss(); visualOptions(existing?.name ?: name) } } }.show() } }.setNegativeButton("Close", null).show() }
    /**
     * Even choices are faces and odd ones shoes; choices 0 and 1 teach and 2 and 3 forget. Senses
     * restart after forgetting.
     */
    private fun visualOptions(name: String) { val summary = visualMemory.snapshot().filter { it.person == name }; val faces = summary.count { it.kind == VisualKind.FACE }; val shoes = summary.count { it.kind == VisualKind.SHOES }; AlertDialog.Builder(this).setTitle(name).setItems(arrayOf("Teach face ($faces views saved)", "Teach shoes ($shoes views saved)", "Forget face examples", "Forget shoe examples")) { _, choice -> val kind = if (choice % 2 == 0) VisualKind.FACE else VisualKind.SHOES; if (choice < 2) teachVisual(name, kind) else AlertDialog.Builder(this).setTitle("Forget these examples?").setMessage("Delete $name's saved ${if (kind == VisualKind.FACE) "face" else "shoe"} vectors. Their name, friendship and facts stay.").setPositiveButton("Forget") { _, _ -> visualMemory.forget(name, kind); senses.stop(); startSenses(); toast("Visual examples forgotten.") }.setNegativeButton("Keep", null).show() }.setNegativeButton("Close", null).show() }

    /**
     * Without camera permission it stores itself as a retry and requests permissions.
     */
    private fun teachVisual(name: String, kind: VisualKind) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { pendingCapture = { teachVisual(name, kind) }; session = true; enableSenses(); return }
        // Stops motion, generation and listening so capture has the camera and the robot stays
        // still.
        stopMotion(); local.cancel(); voice.stop(); session = true
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
        layout.addView(label(if (kind == VisualKind.FACE) "Show one face in good light. Save three slightly different views." else "Point the selected camera at one shoe. Fill the square and save three slightly different views.", 15))
        val preview = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.BLACK); contentDescription = "Live example preview" }
        // A pair name is shown only for shoes.
        layout.addView(preview, LinearLayout.LayoutParams(-1, dp(230))); val nameInput = EditText(this).apply { hint = "Pair name, for example blue trainers"; isSingleLine = true }; if (kind == VisualKind.SHOES) layout.addView(nameInput)
        val status = label("Waiting for a clear camera view...", 14).also { layout.addView(it) }
        // Switching camera saves the choice and restarts capture on the other camera.
        layout.addView(button("Switch camera") { senses.stop(); senses.front = !senses.front; prefs.edit().putBoolean("frontCamera", senses.front).apply(); senses.start(this) })
        val scroll = ScrollView(this).also { it.addView(layout) }
        val captured = mutableListOf<FloatArray>()
        var latest: VisualCapture? = null
        var lastSave = 0L
        var onProgress: ((VisualCapture) -> Unit)? = null
        val dialog = AlertDialog.Builder(this)
            .setTitle("$name: ${if (kind == VisualKind.FACE) "face" else "shoes"}")
            .setView(scroll)
            .setPositiveButton("Save view 1 of 3", null)
            .setNegativeButton("Cancel", null)
            .create()
        captureDialog = dialog
        // Receives each capture from Senses, keeps the latest, shows its preview and message, and
        // enables saving only when it carries a vector.
        onProgress = { capture ->
            latest = capture
            preview.setImageBitmap(capture.bitmap)
            status.text = capture.message
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = capture.vector != null
        }
        // A non-null captureKind also makes visualIdentity ignore matches while teaching.
        senses.captureKind = kind
        senses.captureListener = onProgress
        dialog.setOnShowListener {
            // Saving stays disabled until a capture with a vector arrives.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val current = latest
                // A view needs a vector, must be under 2.5 s old and must be newer than the last
                // saved capture.
                if (current?.vector == null || now() - current.at > 2_500 || current.at <= lastSave) { toast("Wait for a fresh, clear view."); return@setOnClickListener }
                // Views almost identical to one already saved, with cosine above .9999, are
                // refused.
                if (captured.any { IdentityMatcher.cosine(it, current.vector) > 0.9999f }) { toast("Change the angle a little before the next view."); return@setOnClickListener }
                // A copy is stored so each saved view is independent of the capture's array.
                captured += current.vector.copyOf(); lastSave = current.at
                if (captured.size == 3) {
                    // After the third view all three are enrolled; a shoe pair without a name is
                    // labelled "Shoes".
                    visualMemory.enroll(name, kind, if (kind == VisualKind.FACE) "Face" else nameInput.text.toString().trim().ifBlank { "Shoes" }, captured)
                    dialog.dismiss()
                    toast("Three views saved for $name. Tiny detective is ready!")
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).text = "Save view ${captured.size + 1} of 3"
                }
            }
        }
        // Any dismissal, whether saved, cancelled or closed by beginSession or onPause, detaches
        // the capture hooks and restarts normal sensing if resumed.
        dialog.setOnDismissListener {
            senses.captureKind = null
            senses.captureListener = null
            latest = null
            preview.setImageDrawable(null)
            captureDialog = null
            if (active) startSenses()
        }
        dialog.show()
        // The camera starts after the dialog is shown, so the first capture can update its button.
        senses.start(this)
    }

    /**
     * Lets the caretaker set any mood and speak sample reflex lines; reflexes go through say and
     * save memory.
     */
    private fun preview() { val moods = Mood.entries; AlertDialog.Builder(this).setTitle("Try an expression").setItems(moods.map { it.name.lowercase().replaceFirstChar { c -> c.titlecase() } }.toTypedArray()) { _, i -> eyes!!.mood = moods[i]; eyes!!.invalidate() }.setNeutralButton("Rescue reflexes") { _, _ -> val reflexes = arrayOf("picked_up", "stuck", "low_battery", "rescued"); AlertDialog.Builder(this).setTitle("Preview a reflex").setItems(reflexes.map { it.replace('_', ' ') }.toTypedArray()) { _, i -> say(character.event(reflexes[i])); store.save(character.memory) }.show() }.show() }

    /**
     * Converts density-independent pixels to pixels using the screen density.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt(); private fun rounded(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(14).toFloat() }
    private fun label(text: String, size: Int, bold: Boolean = false) = TextView(this).apply { this.text = text; textSize = size.toFloat(); setTextColor(ink); setPadding(0, dp(8), 0, dp(8)); if (bold) typeface = Typeface.create("sans-serif-rounded", Typeface.BOLD) }
    /**
     * The STOP button alone is drawn red; every other button is teal.
     */
    private fun button(text: String, action: () -> Unit) = Button(this).apply { this.text = text; isAllCaps = false; textSize = 15f; setTextColor(Color.WHITE); background = rounded(if (text == "STOP") Color.rgb(173, 46, 64) else Color.rgb(8, 123, 120)); setPadding(dp(10), dp(8), dp(10), dp(8)); minHeight = dp(48); setOnClickListener { action() } }
    /**
     * Buttons share the row equally through weight 1.
     */
    private fun row(parent: LinearLayout, vararg items: Pair<String, () -> Unit>) { parent.addView(LinearLayout(this).also { row -> row.orientation = LinearLayout.HORIZONTAL; items.forEach { row.addView(button(it.first, it.second), LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(3), dp(6), dp(3), dp(6)) }) } }) }
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    /**
     * Passes the new display rotation to Senses when the configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); if (::senses.isInitialized) senses.updateRotation(windowManager.defaultDisplay.rotation) }
    /**
     * Sets active before starting senses, which still start only during a session.
     */
    override fun onResume() { super.onResume(); active = true; if (::voice.isInitialized) startSenses() }
    /**
     * Closes any teaching dialog and stops motion, listening, camera and generation while not
     * visible; the init checks cover calls before onCreate finished.
     */
    override fun onPause() { active = false; captureDialog?.dismiss(); stopMotion(); if (::voice.isInitialized) voice.stop(); if (::senses.isInitialized) senses.stop(); if (::local.isInitialized) local.cancel(); super.onPause() }
    /**
     * Removes the ticker and all posted work, ends the session, closes each component and saves
     * memory a final time.
     */
    override fun onDestroy() { main.removeCallbacksAndMessages(null); stopSession(); usb.close(); voice.close(); senses.close(); local.close(); store.save(character.memory); super.onDestroy() }
}
