package com.quadarix.tecrisi.rastreo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Estado del rastreo del chofer, para que la pantalla lo muestre. El servicio lo va actualizando. */
object Rastreo {
    /**
     * Each field is Compose state, so the screen recomposes when the service writes it; only this
     * module can write.
     */
    var activo by mutableStateOf(false)
        internal set
    var lat by mutableStateOf<Double?>(null)
        internal set
    var lng by mutableStateOf<Double?>(null)
        internal set
    var velocidadKmh by mutableStateOf(0.0)
        internal set
    var rumbo by mutableStateOf<Double?>(null)
        internal set
    var precisionM by mutableStateOf<Double?>(null)
        internal set
    /** Posiciones de GPS que aún no se han podido enviar al servidor. */
    var pendientes by mutableStateOf(0)
        internal set
    /** Hora (epoch ms) del último envío al servidor. */
    var ultimoEnvio by mutableStateOf<Long?>(null)
        internal set
    /** Kilómetros recorridos hoy. */
    var kmHoy by mutableStateOf<Double?>(null)
        internal set
    /** Nivel de gasolina en %. */
    var gasolinaPct by mutableStateOf<Double?>(null)
        internal set
    /** Mensaje del último error; null si no hay. */
    var error by mutableStateOf<String?>(null)
        internal set
    /** Hora (epoch ms) de una posible colisión, hasta que se descarte. */
    var colision by mutableStateOf<Long?>(null)
        internal set

    // Guardado en SharedPreferences para que el servicio y la app compartan la ruta y el adaptador OBD.
    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("tecrisi_rastreo", Context.MODE_PRIVATE)
    /**
     * A stored value of 0 or less means no route, so guardarRuta(null) stores 0 and this reads it
     * back as null.
     */
    fun rutaActiva(c: Context): Int? = prefs(c).getInt("ruta", 0).takeIf { it > 0 }
    fun guardarRuta(c: Context, id: Int?) =
        prefs(c).edit().putInt("ruta", id ?: 0).apply()
    /** Modo de prueba con el GPS del celular. */
    fun guardarPruebaGps(c: Context, activo: Boolean) =
        prefs(c).edit().putBoolean("prueba_gps", activo).apply()
    fun esPruebaGps(c: Context): Boolean = prefs(c).getBoolean("prueba_gps", false)
    fun adaptadorObd(c: Context): String? = prefs(c).getString("obd", null)
    fun guardarAdaptadorObd(c: Context, nombre: String?) =
        prefs(c).edit().putString("obd", nombre).apply()
    /** Identifica a este celular: usa el nombre del dispositivo configurado en el teléfono
     * (ej. "Gerente1"); si no hay, el fabricante y el modelo. Máximo 60 caracteres. */
    fun dispositivo(c: Context): String {
        // The device-name lookup is wrapped because the setting may be missing or unreadable; a
        // blank name counts as no name.
        val nombre = runCatching {
            Settings.Global.getString(c.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull()?.takeIf { it.isNotBlank() }
        if (nombre != null) return nombre.take(60)
        // Only the first letter of the manufacturer is uppercased, e.g. "samsung" gives "Samsung
        // SM-A515F".
        val mfr = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return "$mfr ${Build.MODEL}".take(60)
    }

    /** ¿Tiene este teléfono el permiso de ubicación? Sin él el servicio no arranca. */
    fun tieneUbicacion(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** ¿Tiene el permiso de ubicación ''todo el tiempo''? Antes de Android 10 no existe aparte. */
    fun tieneUbicacionSiempre(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Inicia el servicio de rastreo si hay sesión y ya se tiene permiso de GPS.
     * Para un chofer lo manda a correr aunque no haya ruta. */
    fun iniciar(c: Context) {
        // Without a session or fine location permission this returns without stopping a service
        // that is already running.
        if (!Api.conSesion || !tieneUbicacion(c)) return
        // Solo estos perfiles manejan rastreo; para los demás se apaga.
        if (Api.perfil !in setOf("Chofer", "Gerente", "Administrador")) { detener(c); return }
        // Un administrador solo rastrea mientras tenga una ruta activa.
        if (Api.perfil == "Administrador" && rutaActiva(c) == null) { detener(c); return }
        // Un gerente solo rastrea mientras tenga una ruta activa.
        if (Api.perfil == "Gerente" && rutaActiva(c) == null) { detener(c); return }
        // A Chofer reaches this point even with no active route; Gerente and Administrador only
        // reach it with a route.
        ContextCompat.startForegroundService(c, Intent(c, RastreoServicio::class.java))
    }

    /** Detiene el servicio de rastreo por completo. */
    fun detener(c: Context): Boolean = c.stopService(Intent(c, RastreoServicio::class.java))

    /** Descartar la alerta de colisión pendiente. */
    fun estoyBien() { colision = null }

    /** Revisión de tránsito. Si el servicio ya corre se la mandamos por dentro; si no, lo
     * arrancamos con la orden. Sin permiso de ubicación solo se avisa al servidor. */
    fun revisionTransito(c: Context): Boolean {
        // If the service already runs, the order goes straight to it and no Intent is sent, so a
        // second start never happens.
        RastreoServicio.instancia?.let { it.revisionTransito(); return true }
        // Without fine location permission the service is not started; the server is only alerted,
        // in the background, and any failure of that call is swallowed by runCatching.
        if (!tieneUbicacion(c)) {
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { Api.walkieAlerta(null, dispositivo(c)) }
            }
            return false
        }
        // The service is started with the "revision_transito" extra; it is not started as a
        // foreground service here, unlike in iniciar.
        c.startService(Intent(c, RastreoServicio::class.java).putExtra("revision_transito", true))
        return true
    }

    /** Botón de pánico. Como `revisionTransito`, si el rastreo ya corre se la mandamos por dentro;
     * si no, levantamos el servicio con la orden. */
    fun panico(c: Context, motivo: String) {
        // Same pattern as revisionTransito: a running instance takes the order directly. Unlike
        // revisionTransito, there is no location permission check before the service is started.
        RastreoServicio.instancia?.let { it.panico(motivo); return }
        c.startService(Intent(c, RastreoServicio::class.java).putExtra("panico", motivo))
    }
}
