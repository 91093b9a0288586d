/*
 * Renders one route row as a Tarjeta; only routes whose estado is "pending" get a click handler,
 * and the card body comes from ContenidoTarjetaRuta, which shares borrarDelegate.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.quadarix.tecrisi.net.ApiOperacion

/**
 * Contenido de cada item del LazyColumn: una tarjeta por ruta, editable solo si está pendiente.
 */
class RutasScreenListaRutasLambdaInlinedItemsDefaultClosure14x0x0x4(
    private val items: List<ApiOperacion.RutaFila>,
    private val alEditar: (ApiOperacion.RutaFila) -> Unit,
    private val borrarDelegate: MutableState<ApiOperacion.RutaFila?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val f = items[index]
        // remember is keyed on alEditar and f, so the click closure is rebuilt only when either
        // changes; other estados pass a null onClick.
        Tarjeta(
            onClick = if (f.estado == "pending") remember(alEditar, f) { RutasScreenListaRutasClosure2x1x1x5x1x1(alEditar, f) } else null,
            padding = 14.dp,
            content = { ContenidoTarjetaRuta(f, borrarDelegate)(this) },
        )
    }
}
