package com.quadarix.tecrisi.obd

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

/** Gatt de un ELM327 BLE genérico: en cada servicio busca una característica con
 *  notify y otra con write, y se suscribe a las notificaciones. En Android 13+ se
 *  usan las sobrecargas nuevas y en versiones anteriores las deprecated. */
class ObdGattCallback(
    private val listo: Channel<Boolean>,
    private val respuesta: Channel<String>,
    private val escritura: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    private val buffer: StringBuilder,
) : BluetoothGattCallback() {

    @Suppress("MissingPermission")
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, nuevo: Int) {
        when (nuevo) {
            // The characteristics can only be looked up after service discovery, which reports
            // back through onServicesDiscovered.
            BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
            // This wakes both waiters. The setup wait gets false, and closing the channel makes a
            // pending receive fail instead of waiting for its timeout.
            BluetoothProfile.STATE_DISCONNECTED -> { listo.trySend(false); respuesta.close() }
        }
    }

    @Suppress("MissingPermission")
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        // se usa el primer servicio que tenga tanto una característica notify como una de escritura
        for (s in g.services) {
            val notify = s.characteristics.firstOrNull {
                it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            } ?: continue
            // This may be the same characteristic as notify if it has both properties.
            val write = s.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            } ?: continue
            // This only enables delivery on this side. The device starts sending once the CCCD
            // write below succeeds.
            g.setCharacteristicNotification(notify, true)
            escritura.element = write
            // "listo" se avisa en onDescriptorWrite, al confirmarse la escritura de la CCCD
            val cccd = notify.getDescriptor(Obd.CCCD)
            // Without a CCCD the subscription cannot be confirmed, so setup is reported as failed.
            if (cccd == null) { listo.trySend(false); return }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                run {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(cccd)
                }
            }
            return
        }
        // No service had both a notify and a write characteristic.
        listo.trySend(false)
    }

    // Confirma (o no) la suscripción a notificaciones.
    @Suppress("MissingPermission")
    override fun onDescriptorWrite(
        g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int,
    ) {
        // Writes to other descriptors do not signal setup.
        if (descriptor.uuid == Obd.CCCD) listo.trySend(status == BluetoothGatt.GATT_SUCCESS)
    }

    // variante usada hasta Android 12
    @Deprecated("Android < 13")
    override fun onCharacteristicChanged(
        g: BluetoothGatt, ch: BluetoothGattCharacteristic,
    ) { recibir(ch.value) }

    override fun onCharacteristicChanged(
        g: BluetoothGatt, ch: BluetoothGattCharacteristic, valor: ByteArray,
    ) { recibir(valor) }

    /** Los datos notificados se acumulan hasta el '>' del ELM327; se entrega
     *  esa respuesta y se retiene el resto (de haberlo). */
    private fun recibir(v: ByteArray) {
        buffer.append(String(v))
        // For example, "41 0C 1A F8\r\r>" delivers "41 0C 1A F8\r\r" and drops the '>'.
        val fin = buffer.indexOf(">")
        if (fin >= 0) {
            respuesta.trySend(buffer.substring(0, fin))
            buffer.delete(0, fin + 1)
        }
    }
}
