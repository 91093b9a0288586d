package com.quadarix.tecrisi.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Driver detail screen: the top bar, the error card, the loading bar, the photo card, the
// alerts, the license, health, emergency contact and app account cards, and the deactivate
// or reactivate dialog.
@Composable
private fun ChoferDetalleScreen(id: Int, salir: () -> Unit, alVolver: () -> Unit, alEditar: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chofer = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val mostrarDialogo = remember { mutableStateOf(false) }
    val subiendoFoto = remember { mutableStateOf(false) }
    // This holds which field the next picked image belongs to, and starts as "foto". Each license
    // box passes its own field name ("licencia_frente" or "licencia_reverso") to lanzarSelector
    // along with this state.
    val campoFoto = remember { mutableStateOf("foto") }

    // Keyed on id, so opening a different driver reloads the data.
    LaunchedEffect(id) { cargar(scope, id, salir, chofer, error) }

    // The picker hands back a null uri when the user cancels, and subirFoto receives it as is.
    val seleccionarFoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        subirFoto(scope, subiendoFoto, id, context, campoFoto, salir, chofer, error, uri)
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = alVolver) {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = "Volver",
                    tint = Paleta.texto
                )
            }
            Text(
                "Chofer",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Paleta.texto
            )
            // Editing stays disabled until the first load succeeds.
            IconButton(onClick = alEditar, enabled = chofer.value != null) {
                Icon(Icons.Default.Edit, contentDescription = "Editar", tint = Paleta.naranja)
            }
        }
        error.value?.let { mensaje ->
            Box(Modifier.padding(16.dp)) {
                // Retry runs the same load as the first entry.
                TarjetaError(mensaje) { cargar(scope, id, salir, chofer, error) }
            }
        }

        val data = chofer.value
        when {
            // The loading bar shows only while there is neither data nor an error. With an error
            // and no data, only the error card is shown. With data, the error card and the detail
            // are both shown.
            data == null && error.value == null -> LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            )

            data != null -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(
                        rememberScrollState()
                    )
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Tarjeta {
                    fotosLicencia(
                        context,
                        seleccionarFoto,
                        campoFoto,
                        data,
                        subiendoFoto,
                        this
                    )
                }

                data.optJSONArray("alertas")?.let { avisos ->
                    if (avisos.length() > 0) {
                        Tarjeta(borde = Paleta.rojo.copy(alpha = 0.4f)) {
                            Text("Avisos", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                            for (indice in 0 until avisos.length()) {
                                val alerta = avisos.getJSONObject(indice)
                                // Only the exact level "danger" is red. Any other level, or no
                                // level at all, is amber.
                                val danger = alerta.optString("nivel") == "danger"
                                Etiqueta(
                                    texto = alerta.optString("texto"),
                                    tono = if (danger) Paleta.rojo else Paleta.ambar,
                                    modifier = Modifier.padding(top = 6.dp)
                                )
                            }
                        }
                    }
                }

                Tarjeta {
                    Text("Licencia", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    FilaDato("Número", data.texto("licencia_numero"))
                    // Blank parts are dropped so no separator is left hanging. ("A", "B") gives "A
                    // · B", ("A", "") gives "A", and two blanks give "".
                    val ambito = listOf(
                        data.texto("licencia_ambito"),
                        data.texto("licencia_estado_nombre")
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    FilaDato("Ámbito", ambito)
                    val tipo = listOf(
                        data.texto("licencia_tipo"),
                        data.texto("licencia_tipo_descripcion")
                    ).filter { it.isNotBlank() }.joinToString(" — ")
                    FilaDato("Tipo", tipo)
                    // A permanent license shows "Permanente" whatever date is stored in
                    // "licencia_vigencia".
                    val vigencia = if (data.optBoolean("licencia_permanente")) {
                        "Permanente"
                    } else {
                        // A blank date is passed to fechaSimple as null, not as an empty string.
                        fechaSimple(data.texto("licencia_vigencia").ifBlank { null })
                    }
                    FilaDato("Vigencia", vigencia)
                    // El examen médico solo se muestra en licencia federal.
                    if (data.texto("licencia_ambito") == "Federal") {
                        FilaDato(
                            "Examen médico",
                            fechaSimple(data.texto("apto_medico_vigencia").ifBlank { null })
                        )
                    }
                    // Any value other than "validada" or "rechazada", including a blank or missing
                    // one, shows as "Pendiente".
                    val estado = data.texto("licencia_validacion")
                    FilaDato(
                        "Validación",
                        when (estado) {
                            "validada" -> "Validada"; "rechazada" -> "Rechazada"; else -> "Pendiente"
                        }
                    )
                    Row(
                        Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        listOf("licencia_frente" to "Frente", "licencia_reverso" to "Reverso").forEach { (campo, titulo) ->
                            val url = if (data.isNull("${campo}_url")) null else data.optString("${campo}_url")
                            Box(
                                Modifier
                                    .weight(1f)
                                    .aspectRatio(1.58f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Paleta.elevada)
                                    .clickable { lanzarSelector(campo, seleccionarFoto, campoFoto) },
                                contentAlignment = Alignment.Center
                            ) {
                                if (url != null) FotoRemota(
                                    url,
                                    Modifier.fillMaxSize(),
                                    Icons.Default.Badge,
                                    contentScale = ContentScale.Crop,
                                    contentDescription = titulo,
                                    clave = url + data.optString("modificado")
                                ) else Text(
                                    "+ $titulo",
                                    color = Paleta.tenue,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }

                Tarjeta {
                    Text("Salud y datos", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    FilaDato("Tipo de sangre", data.texto("tipo_sangre"))
                    FilaDato("Alergias", data.texto("alergias"))
                    FilaDato("Condiciones", data.texto("condiciones_medicas"))
                    FilaDato("CURP", data.texto("curp"))
                    FilaDato("Nacimiento", fechaSimple(data.texto("fecha_nacimiento").ifBlank { null }))
                    FilaDato("Dirección", data.texto("direccion"))
                }

                Tarjeta {
                    Text(
                        "Contactos de emergencia",
                        color = Paleta.naranja,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A missing "contactos" array is treated as empty, so the "Sin contactos
                    // registrados" text and the loop handle both cases the same way.
                    val contactos = data.optJSONArray("contactos") ?: JSONArray()
                    if (contactos.length() == 0) Text(
                        "Sin contactos registrados",
                        color = Paleta.tenue,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    for (indice in 0 until contactos.length()) {
                        val contacto = contactos.getJSONObject(indice)
                        // Modifier order matters here. The clip comes before the background and
                        // clickable, so the fill and the touch ripple get rounded corners. The
                        // inner padding comes after clickable, so the padded area is also
                        // tappable.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Paleta.elevada)
                                .clickable { llamar(context, contacto) }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    contacto.optString("nombre"),
                                    color = Paleta.texto,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // Se omiten los valores vacíos o "null".
                                val relacion = listOf(
                                    contacto.optString("parentesco"),
                                    contacto.optString("telefono")
                                )
                                    .filter { it.isNotBlank() && it != "null" }
                                    .joinToString(" · ")
                                Text(relacion, color = Paleta.tenue, fontSize = 12.sp)
                            }
                            Icon(Icons.Default.Call, contentDescription = "Llamar", tint = Paleta.verde)
                        }
                    }
                }

                Tarjeta {
                    Text("Cuenta de la app", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                    val cuenta = data.optJSONObject("cuenta")
                    // With no "cuenta" object the driver has no login. Otherwise "activo" inside
                    // the account decides the wording, separately from the driver's own "activo".
                    val resumen = if (cuenta == null) "Sin cuenta: se le crea en Editar → Cuenta"
                    else "Usuario: ${cuenta.optString("login")} · ${if (cuenta.optBoolean("activo")) "puede entrar" else "sin acceso"}"
                    Text(resumen, color = Paleta.texto, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                }

                OutlinedButton(
                    onClick = { mostrarDialogo.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // The label and color come from the driver's "activo": an active driver can be
                    // deactivated, and an inactive one reactivated.
                    Text(
                        text = if (data.optBoolean("activo")) "Dar de baja" else "Reactivar",
                        color = if (data.optBoolean("activo")) Paleta.rojo else Paleta.verde
                    )
                }
            }
        }

        // The dialog also needs loaded data. If the data becomes null while mostrarDialogo is
        // true, the dialog hides, and it reappears once data returns.
        if (mostrarDialogo.value && data != null) {
            AlertDialog(
                onDismissRequest = { mostrarDialogo.value = false },
                title = { Text((if (data.optBoolean("activo")) "¿Dar de baja a " else "¿Reactivar a ") + data.texto("nombre") + "?") },
                text = {
                    Text(
                        if (data.optBoolean("activo")) "Ya no podrá entrar a la app y se libera su unidad. El historial se conserva." else "Podrá volver a entrar a la app."
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        cambiarEstado(
                            scope,
                            mostrarDialogo,
                            id,
                            data,
                            salir,
                            chofer,
                            error,
                            context
                        )
                    }) {
                        Text("Confirmar", color = Paleta.rojo)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { mostrarDialogo.value = false }) {
                        Text(
                            "Cancelar",
                            color = Paleta.tenue
                        )
                    }
                },
                containerColor = Paleta.superficie
            )
        }
    }

}
