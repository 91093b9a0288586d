package com.quadarix.tecrisi.obd

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.channels.Channel

/** Espera al primer dispositivo que el escaneo entregue al canal. */
internal suspend fun esperarDispositivo(encontrado: Channel<BluetoothDevice>): BluetoothDevice =
    encontrado.receive()
