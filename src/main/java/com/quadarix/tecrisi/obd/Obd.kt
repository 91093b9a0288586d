package com.quadarix.tecrisi.obd

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.quadarix.tecrisi.rastreo.Rastreo
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Lectura OBD-II con un adaptador ELM327, por BLE o por Bluetooth clásico (SPP).
 * El servicio de rastreo lo arranca mientras haya un adaptador guardado; la gasolina
 * queda en [Rastreo.gasolinaPct] y el odómetro en [odometroKm].
 */
object Obd {
    /** Puerto serie (SPP) del Bluetooth clásico. */
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /** Descriptor de configuración de notificaciones (CCCD) de BLE. */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Canal por el que van las órdenes AT/PID y vuelven las respuestas (cortadas en el '>'). */
    interface Transporte {
        suspend fun comando(cmd: String, esperaMs: Long): String
        fun cerrar()
    }

    enum class Estado { APAGADO, SIN_PERMISO, BUSCANDO, SIN_ADAPTADOR, CONECTADO }

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile because the scope writes it on IO threads while other threads read it.
     */
    @Volatile var estado = Estado.APAGADO
        private set
    /** Última lectura del odómetro, en km. */
    @Volatile var odometroKm: Double? = null
        private set

    private var trabajo: Job? = null

    fun setEstado(e: Estado) { estado = e }

    /** Busca, conecta y lee el adaptador [buscado] (nombre o MAC) hasta que se llame a [detener]. */
    fun iniciar(c: Context, buscado: String) {
        // The earlier search or read loop is cancelled first, so only one loop ever runs at a
        // time.
        trabajo?.cancel()
        trabajo = scope.launch(block = ObdIniciarClosure(c.applicationContext, buscado))
    }

    fun detener() {
        trabajo?.cancel()
        trabajo = null
        // The last odometer reading is dropped, so a stopped adapter leaves no stale value behind.
        odometroKm = null
        setEstado(Estado.APAGADO)
    }

    /** Android 12+ pide los permisos de Bluetooth; antes, escanear BLE pedía la ubicación. */
    fun permisos(c: Context): Boolean =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else listOf(Manifest.permission.ACCESS_FINE_LOCATION)).all {
            ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED
        }

    /** El adaptador se guarda por su MAC o por su nombre (basta con que lo contenga). */
    fun coincide(buscado: String, nombre: String?, mac: String): Boolean =
        mac.equals(buscado, ignoreCase = true) ||
            (nombre != null && nombre.contains(buscado, ignoreCase = true))

    /**
     * Primero los emparejados por Bluetooth clásico; si ninguno conecta, se escanea BLE y se
     * suscribe a las notificaciones del adaptador. Null si no se encontró o no conectó.
     */
    @SuppressLint("MissingPermission")
    suspend fun conectar(c: Context, buscado: String): Transporte? {
        val bt = c.getSystemService(BluetoothManager::class.java)?.adapter ?: return null
        if (!bt.isEnabled) return null
        // Paired adapters are tried in order, and the first one that connects is returned without
        // scanning.
        for (d in bt.bondedDevices.orEmpty()) {
            if (coincide(buscado, d.name, d.address)) clasico(d)?.let { return it }
        }
        val escaner = bt.bluetoothLeScanner ?: return null
        // Conflated, so when several scan matches arrive only the latest is kept.
        val encontrado = Channel<BluetoothDevice>(Channel.CONFLATED)
        val cb = CoincidenciaScanCallback(ObdConectarClosure4(buscado), encontrado)
        escaner.startScan(cb)
        val d = try {
            withTimeoutOrNull(20_000) { esperarDispositivo(encontrado) }
        } finally {
            // Scanning stops after a match, after the 20 s timeout and on cancellation alike.
            escaner.stopScan(cb)
        } ?: return null
        val listo = Channel<Boolean>(Channel.CONFLATED)
        val respuesta = Channel<String>(Channel.UNLIMITED)
        val escritura = Ref.ObjectRef<BluetoothGattCharacteristic?>()
        val gatt = d.connectGatt(c, false, ObdGattCallback(listo, respuesta, escritura, StringBuilder()),
            BluetoothDevice.TRANSPORT_LE)
        // A timeout gives null and a failed setup gives false; both close the connection and
        // return null.
        if (withTimeoutOrNull(20_000) { esperarListo(listo) } != true) {
            gatt.close()
            return null
        }
        return BleTransporte(escritura, gatt, respuesta)
    }

    private suspend fun clasico(d: BluetoothDevice): Transporte? =
        withContext(Dispatchers.IO, ObdClasicoClosure2(d))

    /** Inicia el ELM327 y lee gasolina (PID 2F) y odómetro (PID A6) cada 10 s; lanza si el transporte falla. */
    suspend fun leerSiempre(tr: Transporte) {
        // reinicio, sin eco, sin saltos de línea, sin espacios y protocolo automático
        for (cmd in listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATSP0")) tr.comando(cmd, 3_000)
        setEstado(Estado.CONECTADO)
        while (true) {
            // Fuel level is A*100/255: a byte of 0x80 (128) gives about 50.2 %.
            pid(tr, "2F")?.let { Rastreo.gasolinaPct = it[0] * 100.0 / 255 }
            pid(tr, "A6")?.takeIf { it.size >= 4 }?.let {
                // Four bytes, big-endian, in tenths of a km. The first byte goes through Long so a
                // value of 0x80 or more cannot overflow Int. For example, 00 01 86 A0 is 100000,
                // which gives 10000.0 km.
                odometroKm = ((it[0].toLong() shl 24) + (it[1] shl 16) + (it[2] shl 8) + it[3]) / 10.0
            }
            delay(10_000)
        }
    }

    /** Bytes de datos de la respuesta "41 <pid> ..." del modo 01; null si no contestó (NO DATA). */
    private suspend fun pid(tr: Transporte, pid: String): List<Int>? {
        // Spaces are removed and the text uppercased, so "41 2f 80" matches "412F".
        val r = tr.comando("01$pid", 5_000).filterNot { it.isWhitespace() }.uppercase()
        val i = r.indexOf("41$pid").takeIf { it >= 0 } ?: return null
        // i + 4 skips "41" and the two-character PID. Pairs that are not hex are dropped, and a
        // reply with no data bytes gives null.
        return r.substring(i + 4).chunked(2).mapNotNull { it.toIntOrNull(16) }.takeIf { it.isNotEmpty() }
    }
}
