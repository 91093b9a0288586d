package com.quadarix.tecrisi.ui

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.ApiSiniestros
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each getter needs its own JvmName because type arguments are erased, so these extensions would
 * otherwise share one JVM signature.
 */
@JvmName("getDatos")
private fun MutableState<JSONObject>.getValue(): JSONObject = value

@JvmName("getCatalogos")
private fun MutableState<ApiSiniestros.Catalogos>.getValue(): ApiSiniestros.Catalogos = value

@JvmName("getSeguimiento")
private fun MutableState<ApiSiniestros.Seguimiento>.getValue(): ApiSiniestros.Seguimiento = value

@JvmName("getError")
private fun MutableState<String?>.getValue(): String? = value

private fun MutableIntState.getValue(): Int = intValue

/** Carga la ficha, seguimiento y catálogos. */
private fun cargar(
    scope: CoroutineScope,
    id: Int,
    salir: () -> Unit,
    datos: MutableState<JSONObject>,
    seguimiento: MutableState<ApiSiniestros.Seguimiento>,
    catalogos: MutableState<ApiSiniestros.Catalogos>,
    error: MutableState<String?>
) = scope.launch {
    try {
        // Calls run in sequence; if a later one fails, values already assigned stay and only the
        // error is set.
        datos.value = ApiSiniestros.obtener(id); seguimiento.value = ApiSiniestros.seguimiento(id)
        // The error is cleared only once all three loads succeed.
        catalogos.value = ApiSiniestros.catalogos(); error.value = null
    } catch (e: SesionVencidaException) { salir() }
    catch (e: Exception) { error.value = e.message ?: "Sin conexión" }
}

/** Abre el PDF y muestra el error en un Toast si falla. */
private fun pdf(scope: CoroutineScope, context: android.content.Context, ruta: String, nombre: String) =
    scope.launch { runCatching { abrirPdf(context, ruta, nombre) }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() } }

private fun MutableIntState.asignarContador(indice: Int) { this.value = indice }

/**
 * rememberSaveable keeps the counter across configuration changes; it starts at 0.
 */
@Composable
private fun rememberContador() = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableIntStateOf(0) }
