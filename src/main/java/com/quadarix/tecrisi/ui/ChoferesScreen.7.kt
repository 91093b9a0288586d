package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.quadarix.tecrisi.net.ApiOperacion
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Guarda el chofer y, en la misma acción, sus contactos de emergencia y la cuenta app si
 * llenó usuario.
 */
private fun guardar(
    campos: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    loginState: MutableState<String>,
    cuentaExistenteState: MutableState<Boolean>,
    claveState: MutableState<String>,
    licenciaPermanenteState: MutableState<Boolean>,
    guardandoState: MutableState<Boolean>,
    id: Int?,
    contactos: SnapshotStateList<Triple<String, String, String>>,
    context: Context,
    alCerrar: (Int) -> Unit,
    salir: () -> Unit,
    puedeEntrarState: MutableState<Boolean>,
) {
    // Validación cliente antes de tocar la red
    val nombre = campos["nombre"].orEmpty()
    if (nombre.trim().length < 2) { errorState.value = "Escribe el nombre del chofer"; return }
    if (loginState.value.isNotBlank() && loginState.value.trim().length < 3) { errorState.value = "El usuario debe tener al menos 3 caracteres"; return }
    // A new account needs a password of at least 8 characters. An existing account may leave it
    // empty, and line 64 then sends null.
    if (loginState.value.isNotBlank() && !cuentaExistenteState.value && claveState.value.length < 8) { errorState.value = "La contraseña de la cuenta nueva debe tener al menos 8 caracteres"; return }
    // Any password that is typed, even for an existing account, must still be at least 8
    // characters.
    if (claveState.value.isNotEmpty() && claveState.value.length < 8) { errorState.value = "La contraseña debe tener al menos 8 caracteres"; return }

    val datos = JSONObject()
    for (k in CAMPOS_CHOFER) datos.put(k, campos[k].orEmpty().trim().ifBlank { JSONObject.NULL })
    // licencia_estado entero; vacío = sin estado (NULL)
    datos.put("licencia_estado", campos["licencia_estado"]?.toIntOrNull() ?: JSONObject.NULL)
    // Vigencia permanente: no se manda fecha.
    datos.put("licencia_permanente", licenciaPermanenteState.value)
    if (licenciaPermanenteState.value) datos.put("licencia_vigencia", JSONObject.NULL)

    guardandoState.value = true; errorState.value = null
    scope.launch {
        try {
            // These calls run in order because the contacts and account calls need the id returned
            // here. A failure partway leaves the chofer saved without the later steps.
            val o = ApiOperacion.guardarChofer(id, datos)
            val idChofer = o.optInt("idchofer")

            // A contact needs both a name and a phone. The list is sent even when it is empty.
            val contActivos = contactos.filter { it.first.isNotBlank() && it.third.isNotBlank() }
            val arr = JSONArray(contActivos.map {
                JSONObject().put("nombre", it.first.trim()).put("parentesco", it.second.trim().ifBlank { JSONObject.NULL }).put("telefono", it.third.trim())
            })
            ApiOperacion.contactos(idChofer, arr)

            if (loginState.value.isNotBlank())
                ApiOperacion.cuentaChofer(idChofer, loginState.value.trim(), claveState.value.ifEmpty { null }, puedeEntrarState.value)

            Toast.makeText(context, "Chofer guardado", Toast.LENGTH_SHORT).show()
            alCerrar(idChofer)
        } catch (_: SesionVencidaException) {
            salir()
        } catch (e: Exception) {
            errorState.value = e.message ?: "No se pudo guardar"
        }
        // This is reached after both success and a caught failure, so the saving flag always
        // clears.
        guardandoState.value = false
    }
}
