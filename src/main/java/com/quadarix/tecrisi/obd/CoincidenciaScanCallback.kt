package com.quadarix.tecrisi.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import kotlinx.coroutines.channels.Channel

/** ScanCallback que entrega al canal los dispositivos cuyo nombre o dirección
 *  coinciden según [coincide]. */
class CoincidenciaScanCallback(
    private val coincide: (nombre: String?, direccion: String) -> Boolean,
    private val encontrado: Channel<BluetoothDevice>,
) : ScanCallback() {
    @Suppress("MissingPermission")
    override fun onScanResult(callbackType: Int, r: ScanResult) {
        // The cached device name can be null, so this falls back to the advertised name. It may
        // still be null when coincide runs.
        val nombre = r.device.name ?: r.scanRecord?.deviceName
        // trySend never suspends the scan callback. A device the channel cannot take is dropped.
        if (coincide(nombre, r.device.address)) encontrado.trySend(r.device)
    }
}
