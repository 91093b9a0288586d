/*
 * Shows a manager a card for starting a supervision run, either on any active unit or on one
 * picked from a dialog. The composable holds its state in remembered MutableStates and passes them
 * to iniciar, which calls Api.iniciarSupervision in a coroutine. That call gets null or the chosen
 * unit's id. A busy flag disables the buttons while a request runs, and a failure's message
 * appears as a notice in the card.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

@Composable
fun SupervisionInicio(actualizar: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts as an empty array, so the dialog lists no units until the load fills it.
    val lista = remember { mutableStateOf(JSONArray()) }
    val mostrar = remember { mutableStateOf(false) }
    // True only while iniciar's request runs; it disables every start button so two requests can't
    // overlap.
    val ocupado = remember { mutableStateOf(false) }
    // Null hides the notice; iniciar sets it to the failure message.
    val aviso = remember { mutableStateOf<String?>(null) }

    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Gerente · supervisión", style = MaterialTheme.typography.titleMedium)
            Text("Registra tu recorrido de validación sin cambiar la ruta ni la unidad del otro chofer. El GPS de supervisión se activa al iniciar y se detiene al terminar.")
            aviso.value?.let { Text(it) }
            Button(
                enabled = !ocupado.value,
                onClick = { iniciar(scope, actualizar, ocupado, mostrar, aviso, null) }
            ) { Text("Supervisión de cualquier unidad activa") }
            OutlinedButton(
                enabled = !ocupado.value,
                // Loads the selectable units and opens the dialog
                onClick = { scope.launch(block = SupervisionInicioSupervisionInicioClosure1x1x3x1x1(lista, mostrar, aviso)) }
            ) { Text("Supervisar una unidad específica") }
        }
    }
    if (mostrar.value) {
        AlertDialog(
            onDismissRequest = { mostrar.value = false },
            title = { Text("Elegir tractor") },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // Each entry is read by position; an empty array leaves the dialog with only
                    // the cancel button.
                    for (index in 0 until lista.value.length()) {
                        val item = lista.value.getJSONObject(index)
                        TextButton(
                            enabled = !ocupado.value,
                            onClick = {
                                iniciar(scope, actualizar, ocupado, mostrar, aviso, item.getInt("id"))
                            }
                        ) { Text("${item.optString("nombre")} · ${item.optString("chofer")}") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { mostrar.value = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * Shared by both entry points; id is null for any unit, or the tapped dialog entry's id.
 */
private fun iniciar(
    scope: CoroutineScope, actualizar: () -> Unit, ocupado: MutableState<Boolean>,
    mostrar: MutableState<Boolean>, aviso: MutableState<String?>, id: Int?
) {
    scope.launch {
        ocupado.value = true
        // actualizar and closing the dialog run only after the API call returns, so a throw leaves
        // the dialog open for another pick.
        try { Api.iniciarSupervision(id); actualizar(); mostrar.value = false }
        catch (error: Exception) { aviso.value = error.message }
        finally { ocupado.value = false }
    }
}
