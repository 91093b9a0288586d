package com.quadarix.tecrisi.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiVerificacion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the authorization dialog: date limit and reason.
@Composable
internal fun VerificacionDeUnidadAutorizacion(
    autorizarHasta: MutableState<String>,
    motivo: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Tú decides si la unidad puede salir a ruta mientras va a verificar. Queda registrado con tu nombre.",
            fontSize = 13.sp
        )
        // Each keystroke writes straight into the caller's state, so the dialog keeps no local
        // copy and the confirm action reads the latest text.
        CampoFecha("Autorizar hasta", autorizarHasta.value, { setAutorizarHasta(autorizarHasta, it) })
        // Reason text is capped at 200 characters at the field, before it reaches the confirm
        // action.
        CampoTexto("Motivo", motivo.value, { setMotivo(motivo, it) }, max = 200)
    }
}

// Confirm button of the authorization dialog.
@Composable
internal fun VerificacionDeUnidadConfirmar(
    scope: CoroutineScope,
    unidadId: Int,
    context: Context,
    state: MutableState<*>,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>
) {
    // The request runs in the caller's scope, so it ends if that scope is cancelled; the four
    // states are handed over untyped and the closure decides what each holds.
    TextButton(onClick = {
        scope.launch(
            block = VerificacionUIVerificacionDeUnidadClosure4x1x1x1(unidadId, state, state1, state2, state3, context)
        )
    }) {
        Text("Cerrar")
    }
}

// Dismiss row of the authorization dialog; the extra action only shows when an authorization exists.
@Composable
internal fun VerificacionDeUnidadDescartar(
    verificacion: ApiVerificacion.Verificacion,
    scope: CoroutineScope,
    unidadId: Int,
    state: MutableState<*>,
    mostrarDialogo: MutableState<Boolean>
) {
    Row {
        // The quick-use action is offered only when the verification already carries an
        // authorization date; with none, only Cancel is shown.
        if (verificacion.autorizadaHasta != null) {
            TextButton(onClick = {
                scope.launch(
                    block = VerificacionUIVerificacionDeUnidadClosure5x1x1x1x1(unidadId, state, mostrarDialogo)
                )
            }) {
                Text("Uso rápido (esta sesión)")
            }
        }
        // Cancel only hides the dialog; typed date and reason stay in their states and reappear if
        // it opens again.
        TextButton(onClick = { mostrarDialogo.value = false }) {
            Text("Cancelar")
        }
    }
}

internal fun setCulturaRapida(state: MutableState<ApiVerificacion.Cultura>, cultura: ApiVerificacion.Cultura) {
    state.value = cultura
}

internal fun setCulturaRapidaTexto(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCulturaRapidaTextoLocal(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setVerificacionDeUnidad(
    state: MutableState<ApiVerificacion.Verificacion>,
    verificacion: ApiVerificacion.Verificacion
) {
    state.value = verificacion
}

private fun setAutorizarHasta(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setMotivo(state: MutableState<String>, s: String) {
    state.value = s
}
