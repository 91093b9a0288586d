/*
 * Compose form for creating or editing a driver. On first composition it loads the licence,
 * blood-type and state catalogues and, when an id is given, the driver itself, and copies them
 * into Compose state. The input fields edit that state directly. On Guardar, `guardar` reads the
 * same state holders, checks them locally and then makes three API calls in order: save the
 * driver, send the emergency contacts and, if a username was typed, the app account. The driver
 * must be saved first, because the other two calls use the `idchofer` it returns.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiOperacion
import com.quadarix.tecrisi.net.ApiSiniestros
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Formulario de alta/edición de chofer: carga los catálogos y, si hay id, los
// datos del chofer; luego muestra las secciones de datos, salud, licencia,
// contactos de emergencia y cuenta de la app.
@Composable
internal fun ChoferFormScreen(id: Int?, salir: () -> Unit, alCerrar: (Int?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Text of each driver field, keyed by JSON name; an empty string means no value, and `guardar`
    // turns blank entries into JSON null.
    val v = remember { mutableStateMapOf<String, String>() }
    val permanenteEstado = remember { mutableStateOf(false) }
    var permanente by permanenteEstado
    // Each contact is Triple(nombre, parentesco, telefono); rows with a blank name or phone are
    // left out when saving.
    val contactos = remember { mutableStateListOf<Triple<String, String, String>>() }
    // Object keyed by scope ("Estatal"/"Federal"), each holding licence type code to description;
    // stays null until loaded or if the catalogue lacks the key.
    var tiposLicencia by remember { mutableStateOf<JSONObject?>(null) }
    var sangres by remember { mutableStateOf(emptyList<String>()) }
    var estados by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    // Shows the form and enables Guardar only after every load step below has succeeded.
    var listo by remember { mutableStateOf(false) }
    // guardar() recibe los estados mismos; el formulario los usa por sus delegados.
    val guardandoEstado = remember { mutableStateOf(false) }
    var guardando by guardandoEstado
    // Shared by load failures and save failures; the header shows whichever was set last.
    val errorEstado = remember { mutableStateOf<String?>(null) }
    var error by errorEstado
    val loginEstado = remember { mutableStateOf("") }
    var login by loginEstado
    val claveEstado = remember { mutableStateOf("") }
    var clave by claveEstado
    // True when the loaded driver already has an account, which lets the password stay empty and
    // changes its label.
    val conCuentaEstado = remember { mutableStateOf(false) }
    var conCuenta by conCuentaEstado
    // Defaults to true, so a new account can log in unless the switch is turned off.
    val puedeEntrarEstado = remember { mutableStateOf(true) }
    var puedeEntrar by puedeEntrarEstado

    // Carga inicial: catálogos y, si es edición, el chofer.
    LaunchedEffect(id) {
        try {
            // Catalogues load before the driver; any exception jumps to the catches, leaving
            // `listo` false so the form never appears.
            val catalogos = ApiOperacion.catalogosChofer()
            tiposLicencia = catalogos.optJSONObject("licencias")
            sangres = catalogos.optJSONArray("tipos_sangre")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            } ?: emptyList()
            estados = ApiSiniestros.catalogos().estados.map { it.id to it.nombre }
            if (id != null) {
                val chofer = ApiOperacion.chofer(id)
                // JSON nulls become "", and other values are stored with toString, so numeric
                // fields arrive as text the fields can show.
                CAMPOS_CHOFER.forEach { v[it] = if (chofer.isNull(it)) "" else chofer[it].toString() }
                // optBoolean gives false when the key is missing.
                permanente = chofer.optBoolean("licencia_permanente")
                // The "cuenta" object is present only for drivers with an account; its presence
                // changes the password rule in `guardar`.
                chofer.optJSONObject("cuenta")?.let { c ->
                    conCuenta = true
                    login = c.optString("login")
                    puedeEntrar = c.optBoolean("activo")
                }
                chofer.optJSONArray("contactos")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val c = arr.getJSONObject(i)
                        contactos.add(Triple(c.optString("nombre"),
                            if (c.isNull("parentesco")) "" else c.optString("parentesco"),
                            c.optString("telefono")))
                    }
                }
            }
            // Set last, so a driver with a half-filled form is never shown.
            listo = true
        } catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {

        // ---- Encabezado ----
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Null means closing without saving; after a successful save `alCerrar` receives the
            // driver's id instead.
            IconButton(onClick = { alCerrar(null) }) { Icon(Icons.Default.ArrowBack, "Volver") }
            Text(if (id == null) "Nuevo chofer" else "Editar chofer",
                color = Paleta.texto, fontWeight = FontWeight.Bold, fontSize = 20.sp,
                modifier = Modifier.weight(1f))
            // The state holders themselves are passed, so `guardar` reads the values at click time
            // and can write the error and saving flag back.
            Button(
                onClick = {
                    guardar(v, scope, errorEstado, loginEstado, conCuentaEstado, claveEstado, permanenteEstado,
                        guardandoEstado, id, contactos, context, alCerrar, salir, puedeEntrarEstado)
                },
                enabled = listo && !guardando,
                shape = RoundedCornerShape(12.dp)
            ) { Text("Guardar") }
        }

        // Shown above both the progress bar and the form.
        error?.let { Text(it, color = Paleta.rojo, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) }
        // While loading, the bar shows only if nothing failed; `return@Column` then skips the
        // form, so a load error leaves only its message.
        if (!listo) {
            if (error == null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(16.dp))
            return@Column
        }

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .imePadding()
            .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // ---- Datos ----
            SeccionFormulario("Datos") {
                CampoTexto("Nombre completo", v["nombre"] ?: "", { v["nombre"] = it }, max = 150,
                    capitalizarPalabras = true)
                CampoTexto("Teléfono", v["telefono"] ?: "", { v["telefono"] = it }, max = 30, teclado = KeyboardType.Phone)
                CampoTexto("Dirección", v["direccion"] ?: "", { v["direccion"] = it }, max = 300)
                // Uppercased on every keystroke, so the stored value is always uppercase.
                CampoTexto("CURP", v["curp"] ?: "", { v["curp"] = it.uppercase() }, max = 18)
                CampoFecha("Fecha de nacimiento", v["fecha_nacimiento"] ?: "", { v["fecha_nacimiento"] = it })
            }

            // ---- Salud ----
            SeccionFormulario("Salud (para emergencias)") {
                // Value and label are the same string, so the selected blood type is stored as
                // shown.
                CampoSelector("Tipo de sangre", sangres.map { it to it },
                    v["tipo_sangre"] ?: "", { v["tipo_sangre"] = it }, placeholder = "Sin dato")
                CampoTexto("Alergias", v["alergias"] ?: "", { v["alergias"] = it }, max = 300)
                CampoTexto("Condiciones médicas", v["condiciones_medicas"] ?: "",
                    { v["condiciones_medicas"] = it }, max = 300)
            }

            // ---- Licencia ----
            SeccionFormulario("Licencia") {
                CampoTexto("Número de licencia", v["licencia_numero"] ?: "", { v["licencia_numero"] = it }, max = 30)
                // Picking a scope also clears `licencia_tipo`, so a code from the other scope's
                // catalogue cannot remain selected.
                val lic = tiposLicencia
                // El tipo sale del catálogo de licencias del ámbito elegido; si no hay, se escribe a mano.
                CampoSelector("Ámbito", listOf("Estatal" to "Estatal", "Federal" to "Federal"),
                    v["licencia_ambito"] ?: "", { v["licencia_ambito"] = it; v["licencia_tipo"] = "" },
                    placeholder = "Sin dato")
                // The type list is looked up by the chosen scope. If no scope is chosen or the
                // catalogue has no entry for it, `tipos` is null and the type becomes free text.
                // For example, "Federal" mapped to {"B":"Carga"} offers B labelled "B — Carga".
                val tipos = lic?.optJSONObject(v["licencia_ambito"] ?: "")
                if (tipos != null) CampoSelector("Tipo",
                    tipos.keys().asSequence().map { k -> k to "$k — ${tipos.optString(k)}" }.toList(),
                    v["licencia_tipo"] ?: "", { v["licencia_tipo"] = it }, placeholder = "Sin dato")
                else CampoTexto("Tipo", v["licencia_tipo"] ?: "", { v["licencia_tipo"] = it }, max = 30)
                // Only a state licence asks for the issuing state. Switching to Federal hides the
                // selector but keeps the value in `v`.
                if (v["licencia_ambito"] == "Estatal") CampoSelector("Estado que la expidió", estados,
                    v["licencia_estado"] ?: "", { v["licencia_estado"] = it })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Licencia permanente", color = Paleta.texto, modifier = Modifier.weight(1f))
                    Switch(checked = permanente, onCheckedChange = { permanente = it })
                }
                // Hidden while the licence is permanent; `guardar` then sends null even if a date
                // is still in `v`.
                if (!permanente) CampoFecha("Vigencia", v["licencia_vigencia"] ?: "",
                    { v["licencia_vigencia"] = it })
                // Only federal licences show the medical exam date.
                if (v["licencia_ambito"] == "Federal")
                    CampoFecha("Examen médico vigente hasta", v["apto_medico_vigencia"] ?: "",
                        { v["apto_medico_vigencia"] = it })
                CampoTexto("Restricciones (lentes, etc.)", v["licencia_restricciones"] ?: "",
                    { v["licencia_restricciones"] = it }, max = 200)
                Text("Cambiar la licencia la deja pendiente de validación: sin validar no maneja.",
                    color = Paleta.tenue, fontSize = 12.sp)
            }

            // ---- Contactos de emergencia (máx. 5) ----
            SeccionFormulario("Contactos de emergencia (hasta 5)") {
                // Triples are immutable, so each edit replaces the whole entry at index i with one
                // field changed.
                contactos.forEachIndexed { i, (nombre, parentesco, telefono) ->
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(Paleta.elevada).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        CampoTexto("Nombre", nombre, { contactos[i] = Triple(it, parentesco, telefono) }, max = 150)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            CampoTexto("Parentesco", parentesco,
                                { contactos[i] = Triple(nombre, it, telefono) },
                                modifier = Modifier.weight(1f), max = 50)
                            CampoTexto("Teléfono", telefono,
                                { contactos[i] = Triple(nombre, parentesco, it) },
                                modifier = Modifier.weight(1f), max = 30, teclado = KeyboardType.Phone)
                        }
                        // Removing a row shifts the later rows' indices; the next recomposition
                        // rebuilds the callbacks with the new indices.
                        TextButton(onClick = { contactos.removeAt(i) }) {
                            Text("Quitar", color = Paleta.rojo)
                        }
                    }
                }
                // The limit of five is kept only by hiding this button once five rows exist.
                if (contactos.size < 5) OutlinedButton(
                    onClick = { contactos.add(Triple("", "", "")) },
                    shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()
                ) { Text("+ Contacto de emergencia") }
            }

            // ---- Cuenta de la app ----
            SeccionFormulario("Cuenta de la app") {
                // Trimmed on every change, so the username can never hold leading or trailing
                // spaces.
                CampoTexto("Usuario", login, { login = it.trim() }, max = 20)
                // For an existing account an empty password keeps the current one; `guardar` sends
                // null in that case.
                CampoTexto(if (conCuenta) "Contraseña nueva (déjala vacía para no cambiarla)" else "Contraseña",
                    clave, { clave = it }, max = 100, password = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Puede entrar a la app", color = Paleta.texto, modifier = Modifier.weight(1f))
                    Switch(checked = puedeEntrar, onCheckedChange = { puedeEntrar = it })
                }
                Text("La cuenta del chofer solo sirve para la app de ruta; no entra a Administración.",
                    color = Paleta.tenue, fontSize = 12.sp)
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}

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
    // Checks run in order, and the first one that fails sets the message and returns before any
    // network call or change to the saving flag.
    if (nombre.trim().length < 2) { errorState.value = "Escribe el nombre del chofer"; return }
    // The username is optional; a blank username skips all account checks and the account call.
    if (loginState.value.isNotBlank() && loginState.value.trim().length < 3) { errorState.value = "El usuario debe tener al menos 3 caracteres"; return }
    // A new account needs a password of at least 8 characters. An existing account may leave it
    // empty, and cuentaChofer then sends null.
    if (loginState.value.isNotBlank() && !cuentaExistenteState.value && claveState.value.length < 8) { errorState.value = "La contraseña de la cuenta nueva debe tener al menos 8 caracteres"; return }
    // This applies to existing accounts too: a non-empty password under 8 characters is rejected
    // even when it is only a change.
    if (claveState.value.isNotEmpty() && claveState.value.length < 8) { errorState.value = "La contraseña debe tener al menos 8 caracteres"; return }

    // Built from the snapshot values at click time; later edits made during the save do not affect
    // this request.
    val datos = JSONObject()
    // Each field is trimmed, and blank text becomes JSONObject.NULL so the server receives null
    // rather than "".
    for (k in CAMPOS_CHOFER) datos.put(k, campos[k].orEmpty().trim().ifBlank { JSONObject.NULL })
    // licencia_estado entero; vacío = sin estado (NULL)
    datos.put("licencia_estado", campos["licencia_estado"]?.toIntOrNull() ?: JSONObject.NULL)
    // Vigencia permanente: no se manda fecha.
    datos.put("licencia_permanente", licenciaPermanenteState.value)
    // Overrides any date still held in `v["licencia_vigencia"]` from before the switch was turned
    // on.
    if (licenciaPermanenteState.value) datos.put("licencia_vigencia", JSONObject.NULL)

    // Setting the flag before launching disables Guardar at once, so a second tap cannot start a
    // parallel save.
    guardandoState.value = true; errorState.value = null
    scope.launch {
        try {
            // A null id creates the driver and a non-null id updates it. Its response supplies the
            // id used by the two calls below.
            val o = ApiOperacion.guardarChofer(id, datos)
            // optInt returns 0 when `idchofer` is missing.
            val idChofer = o.optInt("idchofer")

            // Only rows with both a name and a phone are sent; an empty relationship goes as NULL.
            val contActivos = contactos.filter { it.first.isNotBlank() && it.third.isNotBlank() }
            val arr = JSONArray(contActivos.map {
                JSONObject().put("nombre", it.first.trim()).put("parentesco", it.second.trim().ifBlank { JSONObject.NULL }).put("telefono", it.third.trim())
            })
            // Called on every save, with an empty array when no contact qualifies.
            ApiOperacion.contactos(idChofer, arr)

            if (loginState.value.isNotBlank())
                // An empty password is sent as null, which keeps the existing one on an account
                // that already exists.
                ApiOperacion.cuentaChofer(idChofer, loginState.value.trim(), claveState.value.ifEmpty { null }, puedeEntrarState.value)

            // Shown only when all three calls have finished without throwing.
            Toast.makeText(context, "Chofer guardado", Toast.LENGTH_SHORT).show()
            alCerrar(idChofer)
        } catch (_: SesionVencidaException) {
            // Session expiry takes priority over showing an error and sends the user out of the
            // screen.
            salir()
        } catch (e: Exception) {
            // The driver may already have been saved when a later call fails; the message is shown
            // and the form stays open for another attempt.
            errorState.value = e.message ?: "No se pudo guardar"
        }
        // Runs after either catch as well, re-enabling Guardar after a failure.
        guardandoState.value = false
    }
}
