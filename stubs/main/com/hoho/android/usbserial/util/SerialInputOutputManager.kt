// Stand-in for usb-serial-for-android's SerialInputOutputManager: reads the port on its own thread.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlin.concurrent.thread

class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) {
    interface Listener { fun onNewData(data: ByteArray); fun onRunError(e: Exception) }
    @Volatile private var running = false
    /**
     * Each call starts another reader thread, whereas the library refuses a second start.
     */
    fun start() { running = true; thread(name = "serial-reader", isDaemon = true) { try { port.read { if (running) listener.onNewData(it) } } catch (e: Exception) { if (running) listener.onRunError(e) } } }
    fun stop() { running = false; port.cancel() }
}
