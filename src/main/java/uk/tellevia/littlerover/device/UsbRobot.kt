/*
 * Drives a USB serial board: it lists serial devices, asks for permission when needed, opens the
 * first port at 9600 baud, and passes each trimmed text line to the line callback on the main
 * thread. All port work runs on one single-thread executor, so opens, writes and teardown run in
 * the order they were submitted. connectionEpoch drops work and callbacks from an earlier link.
 * motionEpoch drops queued MOVE commands after stop, brake or disconnect. Call close last.
 */
package uk.tellevia.littlerover.device

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UsbRobot(
    private val context: Context,
    private val line: (String) -> Unit,
    private val state: (Boolean, String) -> Unit
) {
    private val manager = context.getSystemService(UsbManager::class.java)!!
    private val main = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private var selected: UsbDevice? = null
    private var connection: UsbDeviceConnection? = null
    private var port: UsbSerialPort? = null
    private var reader: SerialInputOutputManager? = null
    private val buffer = StringBuilder()
    /**
     * Each disconnect increases this. open and send take a copy as a ticket and skip work whose
     * ticket no longer matches.
     */
    @Volatile private var connectionEpoch = 0
    /**
     * stop, brake and disconnect increase this. A MOVE queued under an older value is dropped on
     * the io thread.
     */
    @Volatile private var motionEpoch = 0
    @Volatile private var closed = false
    private val permissionAction = "${context.packageName}.USB_PERMISSION"

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                permissionAction -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    // Broadcasts for devices other than the one chosen in connect are ignored.
                    if (device?.deviceId == selected?.deviceId) {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            open(device!!)
                        } else {
                            state(false, "USB permission was declined. Tap Connect to try again.")
                        }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    if (device?.deviceId == selected?.deviceId) {
                        disconnect("The Uno was unplugged. Movement stopped.")
                    }
                }
            }
        }
    }

    init {
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter().apply {
                addAction(permissionAction)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun devices(): List<UsbDevice> =
        UsbSerialProber.getDefaultProber().findAllDrivers(manager).map { it.device }

    fun connect(device: UsbDevice) {
        // Tears down any earlier link first and moves connectionEpoch on, so that link's pending
        // work is discarded.
        disconnect("Connecting to the Uno...")
        selected = device
        if (manager.hasPermission(device)) {
            open(device)
        } else {
            // Using the device id as the request code gives one pending intent per device.
            // FLAG_MUTABLE lets the system add the device and granted extras that the receiver
            // reads.
            val intent = PendingIntent.getBroadcast(
                context,
                device.deviceId,
                Intent(permissionAction).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            manager.requestPermission(device, intent)
        }
    }

    private fun open(device: UsbDevice) {
        // Taken on the calling thread, so a disconnect before or during this task makes the task
        // and its posted callbacks do nothing.
        val ticket = connectionEpoch
        io.execute {
            if (closed || ticket != connectionEpoch) return@execute
            try {
                val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
                    ?: throw IllegalStateException("Unsupported USB serial chip.")
                val conn = manager.openDevice(device)
                    ?: throw IllegalStateException("The USB connection could not be opened.")
                connection = conn
                // Only the driver's first port is used.
                val serial = driver.ports.first()
                serial.open(conn)
                serial.setParameters(9600, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                // Some chips may not support these control lines, so any failure here is ignored.
                runCatching { serial.dtr = true }
                runCatching { serial.rts = true }
                port = serial

                val ioManager = SerialInputOutputManager(serial, object : SerialInputOutputManager.Listener {
                    override fun onNewData(data: ByteArray) {
                        synchronized(buffer) {
                            data.forEach { byte ->
                                val c = byte.toInt().toChar()
                                if (c == '\n') {
                                    val clean = buffer.toString().trim()
                                    buffer.clear()
                                    // For example, the bytes 'O','K','\r','\n' deliver "OK" on the
                                    // main thread, and only while this link is still current.
                                    main.post { if (!closed && ticket == connectionEpoch) line(clean) }
                                } else if (c != '\r') {
                                    // The buffer is capped at 256 chars. At that length it is
                                    // cleared and the incoming char is dropped, so an overlong
                                    // line restarts partway through.
                                    if (buffer.length < 256) buffer.append(c) else buffer.clear()
                                }
                            }
                        }
                    }
                    override fun onRunError(e: Exception) {
                        main.post { if (!closed && ticket == connectionEpoch) disconnect("USB link lost: ${e.message}") }
                    }
                })
                ioManager.start()
                reader = ioManager
                main.post {
                    if (!closed && ticket == connectionEpoch) {
                        state(true, "USB open. Waiting for Little Rover firmware...")
                    }
                }
                // Send the handshake after a delay, only if this link is still current.
                main.postDelayed({ if (!closed && ticket == connectionEpoch) send("HELLO") }, 2200)
            } catch (e: Exception) {
                main.post { if (!closed && ticket == connectionEpoch) disconnect("USB connection failed: ${e.message}") }
            }
        }
    }

    fun send(command: String) {
        if (closed) return
        // Both epochs are read on the caller's thread, so a later stop or disconnect still cancels
        // this write before the io thread reaches it.
        val epoch = motionEpoch
        val connectionTicket = connectionEpoch
        io.execute {
            if (connectionTicket != connectionEpoch) return@execute
            // Only MOVE commands are cancelled by motionEpoch. STOP, BRAKE, HELLO and other
            // commands still go out.
            if (command.startsWith("MOVE ") && epoch != motionEpoch) return@execute
            try {
                // If no port is open the write is skipped. The 150 is the write timeout in
                // milliseconds.
                port?.write((command + "\n").toByteArray(Charsets.US_ASCII), 150)
            } catch (e: Exception) {
                main.post { if (!closed && connectionTicket == connectionEpoch) disconnect("USB write failed. Movement stopped.") }
            }
        }
    }

    // Invalidate queued MOVE commands before sending STOP.
    fun stop() {
        motionEpoch += 1
        send("STOP")
    }

    // Invalidate queued MOVE commands before sending BRAKE.
    fun brake() {
        motionEpoch += 1
        send("BRAKE")
    }

    fun disconnect(message: String = "Not connected") {
        motionEpoch += 1
        // References are taken and cleared on the io thread after any queued writes, so a link
        // that an open already running stores is closed here too.
        connectionEpoch += 1
        // Drops any partial line from the old link, so it cannot prefix the next link's first
        // line.
        synchronized(buffer) { buffer.clear() }
        io.execute {
            val oldReader = reader
            val oldPort = port
            val oldConnection = connection
            reader = null
            port = null
            connection = null
            // Sends a last STOP before closing. Errors are ignored because the link may already be
            // gone.
            runCatching { oldPort?.write("STOP\n".toByteArray(), 100) }
            oldReader?.stop()
            runCatching { oldPort?.close() }
            oldConnection?.close()
        }
        // Reported at once, before the io task has closed anything.
        state(false, message)
    }

    fun close() {
        disconnect()
        // Set after disconnect so its queued teardown still runs. shutdown lets tasks already
        // queued finish.
        closed = true
        context.unregisterReceiver(receiver)
        io.shutdown()
    }
}
