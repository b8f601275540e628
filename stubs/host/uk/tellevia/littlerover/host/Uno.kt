// Stand-in for an Arduino Uno running Little Rover firmware, plugged into the phone through Robolectric's USB shadows; and for the phone's own accelerometer and battery.
package uk.tellevia.littlerover.host

import android.app.PendingIntent
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import java.io.OutputStream

@Implements(UsbManager::class)
class UnoUsb : ShadowUsbManager() {
    @Implementation override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { c -> Uno.plugged.firstOrNull { it.device.deviceName == device.deviceName }?.attach(c) }
    /**
     * Only stores the request, and shows no dialog. On a device, the platform asks the user and
     * then sends the intent with the answer; here that happens only when a test calls Uno.answer,
     * and it happens even when permission was already granted.
     */
    @Implementation fun requestPermission(device: UsbDevice, intent: PendingIntent) { Uno.asked = device to intent }
}

/** Each plugged board's id, from its bus path as Android makes it (bus * 1000 + device). */
@Implements(UsbDevice::class)
class UnoDevice { companion object {
    @JvmStatic @Implementation fun native_get_device_id(name: String) = name.split('/').takeLast(2).let { (bus, dev) -> bus.toInt() * 1000 + dev.toInt() }
} }

class Uno private constructor(name: String) {
    companion object {
        val plugged = mutableListOf<Uno>()
            get() { if (owner !== app) { field.clear(); asked = null; owner = app }; return field }
        private var owner: Any? = null
        val current get() = plugged.firstOrNull { it.conn != null } ?: plugged.lastOrNull()
        internal var asked: Pair<UsbDevice, PendingIntent>? = null
        private var count = 0
        private val app get() = RuntimeEnvironment.getApplication()
        private val usb get() = shadowOf(app.getSystemService(UsbManager::class.java))
        fun plug(name: String = "Arduino Uno") = Uno(name).also { plugged += it; usb.addOrUpdateUsbDevice(it.device, false); it.main.post(it.tick) }
        fun answer(allow: Boolean) { val (device, intent) = asked ?: return; asked = null; usb.addOrUpdateUsbDevice(device, allow); intent.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow)) }
        private fun face(id: Int, type: Int, sub: Int, protocol: Int, vararg ends: UsbEndpoint) = UsbInterface(id, 0, null, type, sub, protocol).apply { setEndpoints(ends) }
    }

    private val serial = "UNO${++count}"
    val device: UsbDevice = UsbDevice.Builder("/dev/bus/usb/001/%03d".format(count + 1), 0x2341, 0x0043, 2, 0, 0, "Arduino (www.arduino.cc)", name, "1.0",
        arrayOf(UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(face(0, 2, 2, 1, UsbEndpoint(0x82, 3, 8, 255)), face(1, 10, 0, 0, UsbEndpoint(0x04, 2, 64, 0), UsbEndpoint(0x83, 2, 64, 0)))) }),
        serial, false, false, false, false, false).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = serial })
    val heard = mutableListOf<String>()
    private var told = 0
    /** The lines received since the last call. */
    fun told(): List<String> = heard.drop(told).also { told = heard.size }
    var distance = 120; var silent = false; var ignoreMove = false; var otherFirmware = false
    /** Runs on the phone's USB thread while it opens this board, as a slow enumeration would take time. */
    var opening: () -> Unit = {}
    var cliff = 0; set(v) { val was = field; field = v; if (calibrated && v != calCliff && was == calCliff) event("cliff") }
    var bumper = 0; set(v) { val was = field; field = v; if (calibrated && v != calBumper && was == calBumper) event("bumper") }
    var stalled = false; set(v) { field = v; if (v) event("stuck") }
    var battery = 90; set(v) { val was = field; field = v; if (v in 0..15 && was !in 0..15) event("low_battery") }
    private var armed = false; private var calibrated = false; private var calCliff = 0; private var calBumper = 0
    private var boot = now(); private var lastPing = 0L; private var driveEnds = 0L; private var driveCm = 0
    private var conn: UsbDeviceConnection? = null; private val input = StringBuilder(); private val main = Handler(Looper.getMainLooper())
    private val tick: Runnable = Runnable { step(); main.postDelayed(tick, 200) }

    private fun now() = SystemClock.uptimeMillis()
    internal fun attach(c: UsbDeviceConnection) { opening(); conn = c; input.clear() }
    fun unplug() { plugged -= this; main.removeCallbacks(tick); conn = null; usb.removeUsbDevice(device); app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device)) }
    fun reboot() { boot = now(); armed = false; calibrated = false; driveEnds = 0 }
    fun disarm() { armed = false; driveEnds = 0 }

    private fun step() {
        val c = conn ?: return
        runCatching { val s = shadowOf(c).outgoingDataStream; while (s.available() > 0) input.append(String(ByteArray(s.available()).also { s.read(it) }, Charsets.US_ASCII)) }
        while ('\n' in input) { val line = input.substring(0, input.indexOf('\n')).trim(); input.delete(0, input.indexOf('\n') + 1); heard += line; if (!otherFirmware) runCatching { obey(line.split(' ')) } }
        if (driveEnds in 1..now()) { driveEnds = 0; if (distance >= 0) distance = (distance + driveCm).coerceIn(0, 500) }
        if (armed && now() - lastPing > 1000) event("link_lost")
        fun bit(b: Boolean) = if (b) 1 else 0
        send(if (otherFirmware) "ROBOT_TELEMETRY distance=$distance battery=$battery" else "RVR1 ${now() - boot} $distance $cliff $bumper $battery ${bit(stalled)} ${bit(armed)} ${bit(calibrated)}")
    }
    private fun obey(w: List<String>) { when (w[0]) {
        "PING" -> lastPing = now()
        "CAL" -> { calCliff = w[1].toInt(); calBumper = w[2].toInt(); calibrated = true }
        "ARM" -> armed = calibrated && cliff == calCliff && bumper == calBumper && !stalled && battery !in 0..15
        "STOP" -> { armed = false; driveEnds = 0 }
        "BRAKE" -> driveEnds = 0
        "MOVE" -> if (!ignoreMove) { send("ACK ${w[1]}"); val ms = w[4].toInt(); val cm = (w[3].toInt() - 25).coerceAtLeast(0) * ms / 1000
            if (armed) { driveCm = when (w[2]) { "forward" -> -cm; "back" -> cm; else -> 0 }; driveEnds = now() + ms } }
    } }
    private fun event(name: String) { armed = false; driveEnds = 0; send("EVENT $name") }
    private fun send(line: String) { val c = conn ?: return; if (silent) return; val text = "$line\r\n"
        runCatching { shadowOf(c).writeIncomingData(text.padEnd((text.length + 63) / 64 * 64, '\r').toByteArray(Charsets.US_ASCII)); listOf("dataListener", "this$0", "incomingDataPipedOutputStream").fold<String, Any>(shadowOf(c)) { o, f -> ReflectionHelpers.getField(o, f) }.let { (it as OutputStream).flush() } } }
}

object Phone {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensors get() = app.getSystemService(SensorManager::class.java)!!
    fun ready() { if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) { shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)); battery(85) } }
    fun lift() { ready(); shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!).setValues(floatArrayOf(0f, 4f, 24f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build()) }
    fun battery(level: Int) = shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level)
}
