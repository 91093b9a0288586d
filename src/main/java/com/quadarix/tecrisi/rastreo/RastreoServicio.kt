package com.quadarix.tecrisi.rastreo

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.quadarix.tecrisi.R
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.num
import com.quadarix.tecrisi.obd.Obd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servicio en primer plano del rastreo: toma el GPS, detecta eventos de manejo con el
 * acelerómetro, lee el OBD si hay adaptador guardado y manda todo a la telemetría.
 * Cada posición y evento entra primero a la [Cola]; sale cuando el servidor lo confirma,
 * así que sin conexión se guarda y se manda al volver la red.
 */
class RastreoServicio : Service(), LocationListener {
    companion object {
        @Volatile var instancia: RastreoServicio? = null
            private set
    }

    /**
     * SupervisorJob, so a failed send does not cancel the sending loop or the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var cola: Cola
    private var movimiento: Movimiento? = null
    /** Avisa al envío que hay algo en la cola; varios avisos seguidos se juntan en uno. */
    private val hayNuevos = Channel<Unit>(Channel.CONFLATED)
    private var velocidadAnterior = 0.0
    private val ubicacion by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private val sensores by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        cola = Cola(this, "telemetria")
        Rastreo.pendientes = cola.tamano
        // The loop starts before anything is queued. Because hayNuevos is conflated, records added
        // during a send cause only one more pass.
        scope.launch { for (u in hayNuevos) enviar() }
        // El pánico también puede levantar el servicio sin permiso de ubicación: entonces no hay GPS.
        if (Rastreo.tieneUbicacion(this)) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel("rastreo", "Rastreo", NotificationManager.IMPORTANCE_LOW))
            val aviso = NotificationCompat.Builder(this, "rastreo")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Rastreo activo")
                .setOngoing(true)
                .build()
            // A location foreground service is started only when location permission exists.
            ServiceCompat.startForeground(this, 1, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            ubicacion.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 5_000L, 0f, this, Looper.getMainLooper())
        }
        movimiento = Movimiento(
            { Rastreo.velocidadKmh },
            { Rastreo.velocidadKmh - velocidadAnterior },
            { tipo, valor ->
                if (tipo == "posible_colision") Rastreo.colision = System.currentTimeMillis()
                agregar(evento(tipo).put("valor", valor))
            },
        ).also { it.iniciar(sensores) }
        Rastreo.adaptadorObd(this)?.let { Obd.iniciar(this, it) }
        instancia = this
        Rastreo.activo = true
        // Records left in the queue from an earlier run are sent at start without waiting for a
        // new one.
        if (cola.tamano > 0) hayNuevos.trySend(Unit)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra("panico")?.let { panico(it) }
        if (intent?.getBooleanExtra("revision_transito", false) == true) revisionTransito()
        // START_STICKY can restart the service with a null intent. The safe calls above then do
        // nothing.
        return START_STICKY
    }

    override fun onDestroy() {
        instancia = null
        Rastreo.activo = false
        ubicacion.removeUpdates(this)
        movimiento?.detener(sensores)
        Obd.detener()
        // Cancelling the scope stops the sending loop. Unsent records stay in the queue for the
        // next start.
        scope.cancel()
        super.onDestroy()
    }

    override fun onLocationChanged(l: Location) {
        // Saved before the new speed is written, so Movimiento sees the difference between the
        // last two fixes.
        velocidadAnterior = Rastreo.velocidadKmh
        Rastreo.lat = l.latitude
        Rastreo.lng = l.longitude
        // m/s to km/h: 10 m/s gives 36 km/h. A fix without speed counts as 0.
        Rastreo.velocidadKmh = if (l.hasSpeed()) l.speed * 3.6 else 0.0
        Rastreo.rumbo = if (l.hasBearing()) l.bearing.toDouble() else null
        Rastreo.precisionM = if (l.hasAccuracy()) l.accuracy.toDouble() else null
        agregar(registro("posicion")
            .put("rumbo", Rastreo.rumbo)
            .put("precision_m", Rastreo.precisionM)
            .put("combustible_pct", Rastreo.gasolinaPct)
            .put("odometro_km", Obd.odometroKm))
    }

    /** Botón de pánico: va a la cola como evento, con la posición del momento. */
    fun panico(motivo: String) = agregar(evento("panico").put("motivo", motivo))

    /** Revisión de tránsito: aviso a la oficina con la posición del momento. */
    fun revisionTransito() = agregar(evento("revision_transito"))

    /** Registro con la hora, la posición, la velocidad y la ruta activa (los null no se mandan). */
    private fun registro(tipo: String) = JSONObject()
        .put("tipo", tipo)
        .put("ts", System.currentTimeMillis())
        .put("lat", Rastreo.lat)
        .put("lng", Rastreo.lng)
        .put("velocidad_kmh", Rastreo.velocidadKmh)
        .put("ruta_id", Rastreo.rutaActiva(this))

    private fun evento(nombre: String) = registro("evento").put("evento", nombre)

    private fun agregar(j: JSONObject) {
        cola.agregar(j)
        Rastreo.pendientes = cola.tamano
        hayNuevos.trySend(Unit)
    }

    /** Manda la cola en lotes de 100 y quita lo que el servidor confirma por su _id. */
    private suspend fun enviar() {
        // Each pass sends at most the 100 oldest records until the queue is empty.
        while (cola.tamano > 0) {
            val lote = cola.primeras(100)
            try {
                val r = Api.telemetria(JSONObject()
                    .put("dispositivo", Rastreo.dispositivo(this))
                    .put("registros", JSONArray(lote)))
                val confirmados = r.optJSONArray("registros") ?: JSONArray()
                // Only the confirmed records leave the queue. Unconfirmed ones in the batch are
                // sent again on a later pass.
                cola.confirmar(confirmados)
                Rastreo.ultimoEnvio = System.currentTimeMillis()
                r.num("km_hoy")?.let { Rastreo.kmHoy = it }
                Rastreo.error = null
                // Without any confirmation the loop ends, so the same batch is not resent in a
                // tight loop.
                if (confirmados.length() == 0) return
            } catch (e: Exception) {
                // Sin conexión: lo pendiente se queda en la cola hasta el siguiente registro.
                Rastreo.error = e.message
                return
            } finally {
                // Runs after success and failure alike, so the shown count always matches the
                // queue.
                Rastreo.pendientes = cola.tamano
            }
        }
    }
}
