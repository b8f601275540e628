// Stand-in for usb-serial-for-android's driver API: a CDC-ACM port (Arduino Uno) over android.hardware.usb.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants.*
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class UsbSerialProber {
    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> = manager.deviceList.values.mapNotNull(::probeDevice)
    fun probeDevice(device: UsbDevice): UsbSerialDriver? = if (device.faces().any { it.interfaceClass == USB_CLASS_CDC_DATA && it.bulk(USB_DIR_IN) != null && it.bulk(USB_DIR_OUT) != null }) UsbSerialDriver(device) else null
    companion object { fun getDefaultProber() = UsbSerialProber() }
}

private fun UsbDevice.faces() = (0 until interfaceCount).map(::getInterface)
private fun UsbInterface.bulk(dir: Int): UsbEndpoint? = (0 until endpointCount).map(::getEndpoint).firstOrNull { it.type == USB_ENDPOINT_XFER_BULK && it.direction == dir }

class UsbSerialDriver(val device: UsbDevice) { val ports = listOf(UsbSerialPort(device)) }

class UsbSerialPort(private val device: UsbDevice) {
    private var conn: UsbDeviceConnection? = null; private var control = 0; private lateinit var input: UsbEndpoint; private lateinit var output: UsbEndpoint
    @Volatile private var request: UsbRequest? = null
    var dtr = false; set(v) { field = v; lines() }
    var rts = false; set(v) { field = v; lines() }

    fun open(connection: UsbDeviceConnection) {
        val faces = device.faces(); val data = faces.first { it.interfaceClass == USB_CLASS_CDC_DATA }
        faces.forEach { if (!connection.claimInterface(it, true)) throw IOException("Could not claim USB interface ${it.id}") }
        control = faces.firstOrNull { it.interfaceClass == USB_CLASS_COMM }?.id ?: 0; input = data.bulk(USB_DIR_IN)!!; output = data.bulk(USB_DIR_OUT)!!; conn = connection
    }
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) =
        request(0x20, 0, ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate).put((if (stopBits == STOPBITS_1) 0 else 2).toByte()).put(parity.toByte()).put(dataBits.toByte()).array())
    private fun lines() = request(0x22, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)
    private fun request(code: Int, value: Int, data: ByteArray?) { if (live().controlTransfer(0x21, code, value, control, data, data?.size ?: 0, 5000) < 0) throw IOException("USB control request $code failed") }
    private fun live() = conn ?: throw IOException("Port not open")

    fun write(src: ByteArray, timeout: Int) {
        var at = 0
        while (at < src.size) { val n = live().bulkTransfer(output, src, at, minOf(src.size - at, output.maxPacketSize), timeout); if (n <= 0) throw IOException("USB write failed"); at += n }
    }
    /**
     * Data comes only through this blocking loop, which hands each non-empty packet to take until
     * a request fails; the library's port instead offers a public read into the caller's buffer
     * with a timeout.
     */
    internal fun read(take: (ByteArray) -> Unit) {
        val c = live(); val r = UsbRequest(); if (!r.initialize(c, input)) throw IOException("USB read request failed"); request = r
        val buffer = ByteBuffer.allocate(input.maxPacketSize)
        try { while (true) { buffer.clear(); if (!r.queue(buffer) || c.requestWait() == null) throw IOException("USB read failed"); if (buffer.position() > 0) take(buffer.array().copyOf(buffer.position())) } } finally { r.close() }
    }
    internal fun cancel() { request?.cancel() }
    fun close() { val c = live(); request?.close(); request = null; device.faces().forEach { c.releaseInterface(it) }; conn = null }

    companion object { const val DATABITS_8 = 8; const val STOPBITS_1 = 1; const val PARITY_NONE = 0 }
}
