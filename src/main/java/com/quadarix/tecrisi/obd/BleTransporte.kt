/*
 * Sends ELM327 commands over BLE: each call writes the command plus a carriage return to the write
 * characteristic, then suspends until a response arrives on the channel. The characteristic comes
 * from a shared reference and must be set before the first command.
 */
package com.quadarix.tecrisi.obd

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

/** Transporte BLE vía el characteristic ya autodetectado en onServicesDiscovered. */
class BleTransporte(
    private val escritura: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    private val gatt: BluetoothGatt,
    private val respuesta: Channel<String>,
) : Obd.Transporte {

    override suspend fun comando(cmd: String, esperaMs: Long): String {
        val ch = escritura.element ?: error("sin característica")
        val bytes = (cmd + "\r").toByteArray()
        // Uses acknowledged writes when the characteristic supports them; one with only
        // write-without-response gets WRITE_TYPE_NO_RESPONSE.
        val tipo = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        // Both branches turn a failed write into an IllegalStateException through check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            check(gatt.writeCharacteristic(ch, bytes, tipo) ==
                BluetoothStatusCodes.SUCCESS) { "No se pudo escribir al OBD" }
        } else {
            @Suppress("DEPRECATION")
            run {
                ch.value = bytes
                ch.writeType = tipo
                check(gatt.writeCharacteristic(ch))
            }
        }
        // la respuesta llega por notificación, ya cortada en el '>' del ELM327
        return withTimeout(esperaMs) { respuesta.receive() }
    }

    override fun cerrar() {
        // Any exception from disconnect or close is discarded rather than propagated.
        runCatching { gatt.disconnect(); gatt.close() }
    }
}
