package com.quadarix.tecrisi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnidadScreen(alVolver: () -> Unit) {
    // Hardware back goes through the same callback as the top bar arrow.
    BackHandler { alVolver() }
    val scope = rememberCoroutineScope()

    var unidades by remember { mutableStateOf<JSONObject?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    var seleccionada by remember { mutableStateOf<JSONObject?>(null) } // unidad a confirmar
    var enviando by remember { mutableStateOf(false) }

    // Runs once per entry into the screen; a failed load leaves unidades null, so the list falls
    // back to the empty message and the error text shows above it.
    LaunchedEffect(Unit) {
        try { unidades = Api.unidades() } catch (e: Exception) { aviso = e.message }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Elige unidad") }, navigationIcon = { IconButton(onClick = alVolver) { Icon(Icons.Default.ArrowBack, null) } }) }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(12.dp).verticalScroll(rememberScrollState())) {
            aviso?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // A missing or non-array "data" field is treated the same as an empty list.
            val arr = unidades?.optJSONArray("data")
            if (arr == null || arr.length() == 0) {
                Text("No hay unidades disponibles en este momento.", style = MaterialTheme.typography.bodyMedium)
            } else {
                for (i in 0 until arr.length()) {
                    val u = arr.getJSONObject(i)
                    val estado = u.optString("estado")
                    // Only these two states get the drive button; any other value, including a
                    // missing estado read as an empty string, shows in the error color with no
                    // action.
                    val operable = estado == "disponible" || estado == "portal_viajero_en_ruta"
                    // salida por portal de otro municipio → no se origina en TECrisi
                    val portalSalida = u.optString("movimiento_origen") == "portal_ida"
                    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Text("${u.optString("placas")} · ${u.optString("tipo_vehiculo")}",
                                style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                            Text("${u.optString("marca")} ${u.optString("modelo")} ${u.optString("color")}",
                                style = MaterialTheme.typography.bodySmall)
                            Text("No. ${u.optString("serie")}  Comprobante ${u.optString("no_comprobante")}",
                                style = MaterialTheme.typography.bodySmall)
                            Text("Estado: $estado", style = MaterialTheme.typography.bodySmall,
                                color = if (operable) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error)
                            // This warning is independent of operable, so a portal_ida unit can
                            // still show the drive button.
                            if (portalSalida) {
                                Text(
                                    "Salida por portal de otro municipio — no se origina en TECrisi. Para manejarla usa el portal VIAJERO.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                            if (operable) {
                                Spacer(Modifier.height(6.dp))
                                // Stores the whole JSON object, which is later passed unchanged to
                                // Api.conducir.
                                Button(onClick = { seleccionada = u }) { Text("Conducir esta unidad") }
                            }
                        }
                    }
                }
            }
        }
    }

    // The confirmation dialog is drawn outside the Scaffold, so it overlays the list whenever a
    // unit has been picked, and stays until it is cancelled or conducir succeeds.
    seleccionada?.let { u ->
        AlertDialog(
            onDismissRequest = { if (!enviando) seleccionada = null },
            title = { Text("¿Conducir ${u.optString("placas")}?") },
            text = {
                Text("Confirma de viva voz con Monitoreo que la unidad estará a tu disposición (sin otros operadores). Tu externado activará validaciones SAT y tú reportarás el odómetro. Al aceptar quedarás 'no disponible' y reservada.")
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The confirm and cancel buttons and dialog dismissal all check this flag,
                        // so a second tap cannot start a second conducir call while one is
                        // pending.
                        enviando = true
                        try {
                            Api.conducir(u)
                            // Cleared only on success; on failure the dialog stays open with the
                            // same unit so the user can retry, and the error shows above the list.
                            seleccionada = null
                            alVolver()
                        } catch (e: Exception) {
                            aviso = e.message
                        } finally {
                            // Reset in finally so a thrown exception never leaves both dialog
                            // buttons disabled.
                            enviando = false
                        }
                    }
                }, enabled = !enviando) {
                    Text("Sí, estoy enterado y aceptado, conduzco")
                }
            },
            dismissButton = { TextButton(onClick = { seleccionada = null }, enabled = !enviando) { Text("Cancelar") } },
        )
    }
}
