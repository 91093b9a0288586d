package com.quadarix.tecrisi.obd

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Bucle de búsqueda, conexión y lectura del adaptador OBD mientras el ámbito siga activo. */
internal class ObdIniciarClosure(
        private val c: Context,
        private val buscado: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            if (!Obd.permisos(c)) {
                Obd.setEstado(Obd.Estado.SIN_PERMISO)
                delay(30_000)
                continue
            }
            Obd.setEstado(Obd.Estado.BUSCANDO)
            // Any exception from connecting is turned into null and handled as no adapter found.
            val tr = runCatching { Obd.conectar(c, buscado) }.getOrNull()
            if (tr == null) { Obd.setEstado(Obd.Estado.SIN_ADAPTADOR); delay(30_000); continue }
            try {
                Obd.leerSiempre(tr)
            } catch (e: CancellationException) {
                tr.cerrar(); throw e
            } catch (e: Exception) {
                // El transporte falló durante la lectura: se cierra antes de reintentar.
                tr.cerrar()
            }
            // After a read failure the loop waits five seconds, shorter than the thirty used when
            // permission or adapter is missing.
            Obd.setEstado(Obd.Estado.BUSCANDO)
            delay(5_000)
        }
    }
}
