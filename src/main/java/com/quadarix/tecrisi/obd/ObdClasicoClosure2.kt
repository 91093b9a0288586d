package com.quadarix.tecrisi.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.CoroutineScope

/**
 * Abre el socket RFCOMM hacia el adaptador y lo envuelve en un transporte;
 * devuelve null si no se pudo conectar.
 */
internal class ObdClasicoClosure2(
        private val device: BluetoothDevice
) : suspend (CoroutineScope) -> ObdClasicoTransporte? {
    /**
     * Failures from either attempt are swallowed, so a caller only sees null when both secure and
     * insecure sockets fail to connect.
     */
    override suspend fun invoke(scope: CoroutineScope): ObdClasicoTransporte? {
        var socket: BluetoothSocket? = null
        // Intento 1 seguro; el 2 inseguro solo si el 1 falla.
        try { socket = device.createRfcommSocketToServiceRecord(Obd.SPP).apply { conectarOCerrar() } } catch (e: Throwable) {}
        // The insecure attempt runs only when the first left socket null, which happens whenever
        // create or connect threw.
        if (socket == null) try { socket = device.createInsecureRfcommSocketToServiceRecord(Obd.SPP).apply { conectarOCerrar() } } catch (e: Throwable) {}
        return socket?.let { ObdClasicoTransporte(it) }
    }
}

/** Conecta el socket; si no se puede, lo cierra antes de dejar pasar el error. */
private fun BluetoothSocket.conectarOCerrar() {
    try { connect() } catch (e: Throwable) { runCatching { close() }; throw e }
}
