package com.quadarix.tecrisi.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private fun frenteFotoClick(picker: ManagedActivityResultLauncher<String, *>, pendingFotoTipo: MutableState<String>): Unit {
    // The type is stored before the picker opens so the picker result can be matched to "frente";
    // swapping the order could tag the image with the previous type.
    setFotoTipo(pendingFotoTipo, "frente")
    picker.launch("image/*")
    return Unit
}

private fun selectValue(value: String, target: MutableState<String>): Unit {
    setStringState(target, value)
    return Unit
}

// Menu items: a first entry that clears the selection, then one entry per element of the array.
@Composable
private fun ColumnScope.dropdownMenuContent(
    array: JSONArray?,
    selectedId: MutableState<Int?>,
    menuOpen: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Ninguno") },
        onClick = remember {
            {
                setSelectedId(selectedId, null)
                setMenuOpen(menuOpen, false)
            }
        }
    )
    // A null array gives zero entries, so the menu shows only "Ninguno" and the !! below is never
    // reached.
    val count = array?.length() ?: 0
    for (index in 0 until count) {
        val jsonObject = array!!.getJSONObject(index)
        DropdownMenuItem(
            text = { Text(jsonObject.optString("nombre")) },
            onClick = remember(jsonObject) {
                {
                    // optInt returns 0 when "id" is absent or not a number, so such an entry
                    // selects id 0 rather than clearing the selection.
                    setSelectedId(selectedId, jsonObject.optInt("id"))
                    setMenuOpen(menuOpen, false)
                }
            }
        )
    }
}

/**
 * Only starts the save coroutine in scope; the form states are handed over as they are, and saving
 * and msg are passed along with them.
 */
private fun saveAllOnClick(
    scope: CoroutineScope,
    movimientoInput: MutableState<*>,
    tipoHabilitacion: MutableState<*>,
    clase: MutableState<*>,
    selectedId: MutableState<*>,
    fechaVigencia: MutableState<*>,
    fechaExpedicion: MutableState<*>,
    fechaSonometria: MutableState<*>,
    obsAudiometria: MutableState<*>,
    obsEspirometria: MutableState<*>,
    obsSonometria: MutableState<*>,
    apto: MutableState<*>,
    limites: MutableState<*>,
    limitesAutorizado: MutableState<*>,
    saving: MutableState<*>,
    msg: MutableState<*>,
    extra: MutableState<*>,
): Unit {
    scope.launch(
        block = LicenciaScreenLicenciaScreenClosure3x1x19x1x1(
            movimientoInput, tipoHabilitacion, clase, selectedId, fechaVigencia, fechaExpedicion,
            fechaSonometria, obsAudiometria, obsEspirometria, obsSonometria, apto, limites,
            limitesAutorizado, saving, msg, extra
        )
    )
    return Unit
}

/**
 * Shared form of the frente and evidencia handlers: record the type first, then open the picker
 * for any image MIME type.
 */
private fun fotoClickOutlined(tipo: String, picker: ManagedActivityResultLauncher<String, *>, pendingFotoTipo: MutableState<String>): Unit {
    setFotoTipo(pendingFotoTipo, tipo)
    picker.launch("image/*")
    return Unit
}

@Composable
private fun RowScope.fotoButtonLabel(fotoTipo: String, _fotos: MutableState<JSONObject?>) {
    // Both lines assume the photo JSON is already loaded; while it is still null the !! throws
    // during composition. A missing key reads as false, so that type shows "Subir" with no saved
    // mark.
    val accion = if (readFotoJson(_fotos)!!.optBoolean(fotoTipo)) "Cambiar" else "Subir"
    val guardada = if (readFotoJson(_fotos)!!.optBoolean(fotoTipo)) " · Guardada ✓" else ""
    Text(accion + " foto de " + fotoTipo + guardada)
}

private fun evidenciaFotoClick(picker: ManagedActivityResultLauncher<String, *>, pendingFotoTipo: MutableState<String>): Unit {
    setFotoTipo(pendingFotoTipo, "evidencia")
    picker.launch("image/*")
    return Unit
}

private fun evidenciaSaveClick(
    scope: CoroutineScope,
    evFecha: MutableState<*>,
    evTipoExamen: MutableState<*>,
    evExamenExterno: MutableState<*>,
    evObservaciones: MutableState<*>,
    evGuardando: MutableState<*>,
    evMsg: MutableState<*>,
): Unit {
    scope.launch(
        block = LicenciaScreenLicenciaScreenClosure3x1x26x1x1(
            evFecha, evTipoExamen, evExamenExterno, evObservaciones, evGuardando, evMsg
        )
    )
    return Unit
}
