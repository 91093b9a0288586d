package com.quadarix.tecrisi.obd

import android.bluetooth.BluetoothSocket
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Comando bloqueante sobre el socket clásico (lectura por bytes hasta el '>');
 *  un timeout cierra el socket para soltar el read bloqueado. */
fun comandoClasico(socket: BluetoothSocket, cmd: String, esperaMs: Long): String {
    socket.outputStream.write((cmd + "\r").toByteArray())
    socket.outputStream.flush()
    val c = StringBuilder()
    // read() has no timeout, so after esperaMs the socket is closed to make a blocked read throw.
    val watchdog = Obd.scope.launch {
        delay(esperaMs)
        runCatching { socket.close() }
    }
    try {
        while (true) {
            val b = socket.inputStream.read()
            if (b < 0) throw IOException("OBD desconectado")   // EOF -> no colgar
            val ch = b.toChar()
            if (ch == '>') break
            c.append(ch)
        }
    } finally {
        // Cancelling here stops the watchdog from closing the socket once a reply has arrived in
        // time.
        watchdog.cancel()
    }
    return c.toString()
}
