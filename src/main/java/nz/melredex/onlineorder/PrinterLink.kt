/*
 * Sends bytes to one station: a TCP socket to host:port, an RFCOMM (Serial Port Profile) socket
 * to a Bluetooth printer, or, for a screen station, the test drawer notice. A printer that can't
 * be reached throws PrinterUnreachableException naming the station.
 */
package nz.melredex.onlineorder

import android.bluetooth.BluetoothManager
import android.content.Context

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

import nz.melredex.onlineorder.core.PrinterUnreachableException
import nz.melredex.onlineorder.core.Station

object PrinterLink {
    /**
     * The service UUID used to open the Serial Port Profile socket on the printer.
     */
    private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Connect timeout in milliseconds, used only on the TCP path.
     */
    private const val CONNECT_MS = 5_000
    /**
     * Set as soTimeout once the TCP socket has connected.
     */
    private const val READ_MS = 10_000

    @Throws(PrinterUnreachableException::class, IOException::class)
    fun send(ctx: Context, station: Station, bytes: ByteArray) {
        // Any connection value other than SCREEN or BT goes to the TCP branch, so TCP is the
        // default.
        when (station.connection) {
            // A screen station gets no bytes; only the context and the station are passed on.
            Station.SCREEN -> TestPrints.drawer(ctx, station)
            Station.BT -> bluetooth(ctx, station, bytes)
            else -> {
                val socket = Socket()
                try {
                    // Only a failed connect becomes PrinterUnreachableException. An IOException
                    // from write or flush after connecting propagates as it is, which is why send
                    // declares both.
                    try {
                        socket.connect(InetSocketAddress(station.host, station.port), CONNECT_MS)
                    } catch (e: IOException) {
                        throw PrinterUnreachableException(station.label)
                    }
                    socket.soTimeout = READ_MS
                    socket.getOutputStream().apply { write(bytes); flush() }
                } finally {
                    // Runs on every path, including the throw for an unreachable printer.
                    socket.close()
                }
            }
        }
    }

    @Suppress("MissingPermission")
    private fun bluetooth(ctx: Context, station: Station, bytes: ByteArray) {
        // A missing Bluetooth service or adapter is reported the same way as a printer that can't
        // be reached.
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw PrinterUnreachableException(station.label)
        val socket = try {
            // Bad addresses, socket creation and connect failures are all caught here as Exception
            // and become PrinterUnreachableException.
            adapter.getRemoteDevice(station.btAddress).createRfcommSocketToServiceRecord(SPP)
                .apply { connect() }
        } catch (e: Exception) {
            throw PrinterUnreachableException(station.label)
        }
        try {
            // A failed write after connecting propagates, and the socket is closed either way.
            socket.outputStream.apply { write(bytes); flush() }
        } finally {
            socket.close()
        }
    }
}
