package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.quadarix.tecrisi.net.ApiVerificacion
import com.quadarix.tecrisi.net.SesionVencidaException

import java.time.LocalDate

// Loads a unit's verification, shows its card and, for users allowed to authorize,
// offers the authorization dialog.
@Composable
fun VerificacionDeUnidad(id: Int, puedeAutorizar: Boolean, salir: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val verificacion = remember { mutableStateOf<ApiVerificacion.Verificacion?>(null) }
    val mostrar = remember { mutableStateOf(false) }

    // Keyed on id, so a different unit cancels the pending load and starts a new one. An expired
    // session leaves through salir instead of showing a blank card.
    LaunchedEffect(id) {
        try {
            asignarVerificacion(verificacion, ApiVerificacion.deVehiculo(id))
        } catch (e: SesionVencidaException) { salir() } catch (_: Exception) {}
    }
    // Returns before drawing anything until the load succeeds; on a failed load other than an
    // expired session the screen stays empty, because the error is swallowed.
    val v = leerVerificacion(verificacion) ?: return
    // The button appears only for users allowed to authorize, and only when the unit's state is
    // "vencida" or an authorization already exists; otherwise the card gets no action slot.
    val accion: (@Composable () -> Unit)? = if (puedeAutorizar &&
        (v.estado.estado == "vencida" || v.autorizadaHasta != null)) {
        { botonAutorizar(mostrar, v) }
    } else null
    TarjetaVerificacion(v, contenido = accion)

    if (leerMostrarDialogo(mostrar)) {
        // The remembered default only seeds the field when the dialog first opens: an existing
        // authorization date is reused, otherwise today plus three days in ISO form, e.g.
        // 2024-05-10 becomes "2024-05-13".
        val fecha = remember { mutableStateOf(v.autorizadaHasta ?: LocalDate.now().plusDays(3).toString()) }
        val nota = remember { mutableStateOf(v.autorizacionNota ?: "") }
        // Closing only hides the dialog; the verification state is left unchanged.
        val cerrar: () -> Unit = { escribirMostrarDialogo(mostrar, false) }
        AlertDialog(
            onDismissRequest = cerrar,
            confirmButton = { dialogoConfirmar(scope, id, context, fecha, nota, verificacion, mostrar) },
            dismissButton = { dialogoCancelar(v, scope, id, verificacion, mostrar) },
            title = { Text("Autorización") },
            text = { dialogoTexto(fecha, nota) }
        )
    }
}

private fun leerVerificacion(state: MutableState<ApiVerificacion.Verificacion?>) = state.value

private fun leerMostrarDialogo(state: MutableState<Boolean>) = state.value

private fun leerFecha(state: MutableState<String>) = state.value

private fun leerNota(state: MutableState<String>) = state.value

@Composable
private fun botonAutorizar(mostrar: MutableState<Boolean>, v: ApiVerificacion.Verificacion) {
    OutlinedButton(
        onClick = { escribirMostrarDialogo(mostrar, true) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp)
    ) {
        Icon(Icons.Default.LockOpen, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(if (v.autorizadaHasta != null) "Cambiar autorización" else "Autorizar que salga a ruta")
    }
}

private fun escribirMostrarDialogo(state: MutableState<Boolean>, mostrar: Boolean) { state.value = mostrar }
