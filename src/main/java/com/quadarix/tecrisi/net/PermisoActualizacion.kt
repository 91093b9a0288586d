package com.quadarix.tecrisi.net

import java.util.concurrent.CancellationException

/**
 * El motivo para BLOQUEAR una actualización, o null si se puede seguir (presentación sola,
 * sin señas ni pantallas de Android). Orden de prioridad:
 *
 * 1. Lecturas no enviadas: bloqueo duro, sin excusa, no requiere sesión ni red.
 * 2. Sin sesión: no hay ruta que proteger; el botón se habilita para instalar.
 * 3. Con sesión: si tiene área de Chofer, se consulta si hay una ruta en curso.
 */
suspend fun bloqueoActualizacion(
    pendientes: Int,
    conSesion: Boolean,
    tieneAreaChofer: suspend () -> Boolean,
    rutaActiva: suspend () -> String?,
): String? {
    if (pendientes > 0) {
        return "Hay $pendientes lecturas por enviar. Conéctate a internet y " +
            "vuelve a intentar cuando se sincronicen."
    }
    // Checked after pending readings, so unsent readings block even without a session.
    if (!conSesion) return null
    return try {
        // rutaActiva is only queried for users with a Chofer area, so other users never hit the
        // network here.
        if (!tieneAreaChofer()) null
        else rutaActiva()?.let { "La ruta «$it» está en curso. Termínala desde Mis rutas antes de instalar." }
    } catch (e: CancellationException) {
        // Cancellation must propagate; otherwise the catch-all below would turn a cancelled
        // coroutine into a "could not check routes" message.
        throw e
    } catch (_: SesionVencidaException) {
        "Tu sesión venció. Cierra este aviso y vuelve a iniciar sesión antes de actualizar."
    } catch (_: Exception) {
        "No pudimos comprobar tus rutas. Revisa tu conexión y vuelve a intentar. " +
            "No se cerró ningún recorrido."
    }
}
