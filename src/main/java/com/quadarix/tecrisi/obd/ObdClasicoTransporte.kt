package com.quadarix.tecrisi.obd

import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Transporte Bluetooth clásico (SPP). Las órdenes se envían en el hilo IO.
 */
internal class ObdClasicoTransporte(private val socket: BluetoothSocket) : Obd.Transporte {
    /**
     * Each command runs on the IO dispatcher because socket reads and writes block the calling
     * thread.
     */
    override suspend fun comando(cmd: String, esperaMs: Long): String =
            withContext(Dispatchers.IO, ObdClasicoComandoClosure2x1x2(socket, cmd, esperaMs))
    /**
     * Errors on close are ignored, so calling it twice or after a failure never throws.
     */
    override fun cerrar() { try { socket.close() } catch (e: Throwable) {} }
}
