/*
 * Checks that RastreoServicio finds the saved ELM327 adapter and reads it, once as a paired
 * classic Bluetooth device and once as a scanned BLE device. Both tests feed the same canned
 * replies, then leido() polls until the fuel level and odometer appear. detener() requires Obd to
 * be off after the service is destroyed.
 */
package com.quadarix.tecrisi.obd

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.rastreo.Rastreo
import com.quadarix.tecrisi.rastreo.RastreoServicio
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Adaptador ELM327 guardado para la unidad: el servicio de rastreo lo conecta por Bluetooth clásico
 * o por BLE, y la gasolina y el odómetro quedan en el estado del rastreo.
 */
@RunWith(RobolectricTestRunner::class)
class ObdTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val bt = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var servicio: ServiceController<RastreoServicio>? = null

    /** Respuestas del ELM327 a ATZ, ATE0, ATL0, ATS0, ATSP0, 012F (50 %) y 01A6 (84 210 km). */
    private val respuestas = listOf("ELM327 v1.5\r\r>", "OK\r>", "OK\r>", "OK\r>", "OK\r>", "412F80\r>", "41A6000CD974\r>")

    /**
     * The adapter name is saved so the service searches for it. gasolinaPct is reset because
     * Rastreo is shared and leido() waits until it is non-null.
     */
    @Before fun preparar() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(bt).setEnabled(true)
        Rastreo.guardarAdaptadorObd(app, "OBDII-7A21")
        Rastreo.gasolinaPct = null
    }

    /**
     * Destroying the service must leave Obd in APAGADO, so every test also checks the disconnect.
     */
    @After fun detener() {
        servicio?.destroy()
        assertEquals(Obd.Estado.APAGADO, Obd.estado)
    }

    private fun arrancar() { servicio = Robolectric.buildService(RastreoServicio::class.java).create() }

    /**
     * The connection works off the test thread, so this polls in real time for up to 10 s before
     * checking the state and the fuel value.
     */
    private fun leido() {
        val fin = System.currentTimeMillis() + 10_000
        while (Obd.odometroKm != 84210.0 || Rastreo.gasolinaPct == null) {
            check(System.currentTimeMillis() < fin) { "sin lectura OBD (${Obd.estado})" }
            Thread.sleep(50)
        }
        assertEquals(Obd.Estado.CONECTADO, Obd.estado)
        assertEquals(50.2, Rastreo.gasolinaPct!!, 0.05)
    }

    @Test
    fun clasicoEmparejado() {
        // The device is only paired, not scanned, so it must be found by the name saved in
        // preparar(). Its RFCOMM socket for Obd.SPP is loaded with the replies before the service
        // starts.
        val d = bt.getRemoteDevice("00:1D:A5:68:98:8B")
        shadowOf(d).setName("OBDII-7A21")
        shadowOf(bt).setBondedDevices(setOf(d))
        val socket = d.createRfcommSocketToServiceRecord(Obd.SPP)
        respuestas.forEach { shadowOf(socket).inputStreamFeeder.write(it.toByteArray()) }
        arrancar()
        leido()
    }

    @Test
    fun bleEscaneado() {
        val d = bt.getRemoteDevice("AA:BB:CC:00:11:22")
        shadowOf(d).setName("OBDII-7A21")
        // The characteristic can both notify and be written, and it carries the CCCD descriptor,
        // so the service can send commands and subscribe to replies on it.
        val ch = BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        ch.addDescriptor(BluetoothGattDescriptor(Obd.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        val servicioGatt = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        servicioGatt.addCharacteristic(ch)
        var gatt: BluetoothGatt? = null
        // The interceptor exposes the GATT service and captures the connection as soon as the
        // service connects, which the loop below waits for.
        shadowOf(d).setGattConnectionInterceptor { g -> shadowOf(g).addDiscoverableService(servicioGatt); gatt = g }
        shadowOf(bt.bluetoothLeScanner).addScanResult(ScanResult(d, null, -60, 0))
        arrancar()
        val fin = System.currentTimeMillis() + 10_000
        while (gatt == null) { check(System.currentTimeMillis() < fin) { "sin GATT" }; Thread.sleep(50) }
        val g = gatt!!
        shadowOf(g).notifyConnection(d.address)
        // Each reply reaches the service as a characteristic-change notification, in the same
        // order as the classic socket.
        respuestas.forEach { shadowOf(g).gattCallback.onCharacteristicChanged(g, ch, it.toByteArray()) }
        leido()
    }
}
