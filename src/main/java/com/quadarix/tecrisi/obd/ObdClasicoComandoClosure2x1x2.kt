package com.quadarix.tecrisi.obd

import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.CoroutineScope

/** Orden bloqueante sobre el socket clásico, para correr en el hilo IO. */
internal class ObdClasicoComandoClosure2x1x2(
        private val socket: BluetoothSocket,
        private val cmd: String,
        private val esperaMs: Long
) : suspend (CoroutineScope) -> String {
    /**
     * Hands the stored socket, command and wait time unchanged to comandoClasico.
     */
    override suspend fun invoke(scope: CoroutineScope): String = comandoClasico(socket, cmd, esperaMs)
}
