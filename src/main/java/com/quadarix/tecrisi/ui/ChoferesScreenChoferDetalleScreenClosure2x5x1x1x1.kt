/*
 * Suspend function object holding a driver id and its JSON snapshot; when invoked it sends the
 * negated active flag to ApiOperacion.estadoChofer and calls cargar with the shared states only if
 * that call returns without throwing.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.quadarix.tecrisi.net.ApiOperacion

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Toggles the driver's "activo" flag, then reloads the detail; failures are shown as a toast. */
internal class ChoferesScreenChoferDetalleScreenClosure2x5x1x1x1(
    private val id: Int,
    private val c: JSONObject,
    private val scope: CoroutineScope,
    private val salir: () -> Unit,
    private val d: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        runCatching {
            // The flag comes from the captured snapshot c, not from d; optBoolean gives false when
            // "activo" is absent, so that case sends true.
            val nuevo = !c.optBoolean("activo")
            ApiOperacion.estadoChofer(id, nuevo)
        }.onSuccess {
            cargar(scope, id, salir, d, error)
        }.onFailure {
            Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
        }
    }
}
