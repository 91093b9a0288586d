package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiSiniestros
import kotlinx.coroutines.launch

// Follow-up tab of a claim: a status selector, the latest change, the staff involved
// and the stage list, with a save button.
@Composable
private fun SeguimientoPestana(
    id: Int,
    s: ApiSiniestros.Seguimiento?,
    c: ApiSiniestros.Catalogos?,
    alGuardar: (ApiSiniestros.Seguimiento) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    if (s == null) {
        LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp)); return
    }
    // Editable copies are reset whenever a new follow-up arrives
    val codigo = remember(s) { mutableStateOf(s.codigo) }
    // The stages are copied into a state list so edits change this list and not s.etapas. Saving
    // reads from this list.
    val etapas = remember(s) { mutableStateListOf(*s.etapas.toTypedArray()) }
    // This is not keyed to s, so a refreshed follow-up arriving mid-save keeps the button disabled
    // until the request ends.
    val saving = remember { mutableStateOf(false) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Tarjeta {
                CampoSelector("Estatus actual", (c?.estatus ?: emptyList()).map { it.id to it.nombre.nombreBonito() }, codigo.value, { codigo.value = it })
                // The editor name is appended only when it is present.
                if (s.cambio.isNotBlank()) Text("Último cambio: ${s.cambio}${if (s.modifico.isNotBlank()) " · ${s.modifico}" else ""}",
                    color = Paleta.tenue, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                // Only staff roles with a non-blank name are listed.
                listOf("Analista" to s.analista, "Medidor" to s.medidor, "Colocador" to s.colocador).filter { it.second.isNotBlank() }.forEach {
                    Text("${it.first}: ${it.second}", color = Paleta.tenue, fontSize = 12.sp)
                }
            }
        }
        // Keys are stage numbers, so each stage needs a distinct numero. Compose rejects duplicate
        // keys. Edits replace the item with a copy that has the same numero, so the key stays
        // stable.
        itemsIndexed(etapas, key = { _, e -> e.numero }) { i, etapa ->
            Tarjeta {
                Text("Etapa ${etapa.numero}", color = Paleta.tenue, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                CampoTexto("Fecha registro (dd/mm/aaaa)", etapa.fecharegistro, { etapas[i] = etapa.copy(fecharegistro = it) })
                CampoTexto("Fecha validación (dd/mm/aaaa)", etapa.fechavalidacion, { etapas[i] = etapa.copy(fechavalidacion = it) })
                // The stage status is passed through DICT_ESTATUS both to pick the selected option
                // and to store the choice. A value missing from DICT_ESTATUS becomes 0.
                CampoSelector("Estatus", (c?.estatus ?: emptyList()).map { it.id to it.nombre.nombreBonito() }, DICT_ESTATUS[etapa.estatus] ?: 0, {
                    etapas[i] = etapa.copy(estatus = DICT_ESTATUS[it] ?: 0)
                })
                CampoSelector("Razón", (c?.razones ?: emptyList()).map { it.id to it.nombre.nombreBonito() }, etapa.razon, {
                    etapas[i] = etapa.copy(razon = it)
                })
                CampoTexto("Observaciones del analista", etapa.obsanalista, { etapas[i] = etapa.copy(obsanalista = it) })
                CampoTexto("Observaciones de la afiliadora", etapa.obsafiliadora, { etapas[i] = etapa.copy(obsafiliadora = it) })
            }
        }
        item {
            // The button stays disabled while saving and while no current status code is chosen.
            Button(
                onClick = {
                    saving.value = true
                    scope.launch {
                        val body = ApiSiniestros.GuardarSeguimiento(
                            estatus = codigo.value,
                            etapas = etapas.map { ApiSiniestros.EtapaIn(
                                numero = it.numero,
                                fechaRegistro = it.fecharegistro.toIsoDate(),
                                fechaValidacion = it.fechavalidacion.toIsoDate(),
                                estatus = it.estatus,
                                razon = it.razon,
                                obsAnalista = it.obsanalista,
                                obsAfiliadora = it.obsafiliadora,
                            ) },
                        )
                        try {
                            ApiSiniestros.guardarSeguimiento(ctx, id, body)
                            // After saving, the follow-up is fetched again and handed back. A new
                            // s resets the editable copies to what the fetch returned.
                            alGuardar(ApiSiniestros.obtenerSeguimiento(ctx, id))
                            android.widget.Toast.makeText(ctx, "Seguimiento guardado", android.widget.Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            android.widget.Toast.makeText(ctx, e.message ?: "Error", android.widget.Toast.LENGTH_LONG).show()
                        }
                        // This runs after both success and a caught failure, so the button is
                        // enabled again either way.
                        saving.value = false
                    }
                },
                enabled = !saving.value && codigo.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Guardar seguimiento", fontWeight = FontWeight.SemiBold) }
        }
    }
}
