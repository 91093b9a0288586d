/*
 * Draws one entry of a lazy list: it picks the unit at the index, compares its id with the shared
 * selection and passes both to TarjetaUnidad along with a remembered click handler.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quadarix.tecrisi.net.ApiAdmin

import kotlinx.coroutines.CoroutineScope

import org.maplibre.android.maps.MapLibreMap

// Item content of the fleet list: one card per unit, marked when it is the selected one.
class FlotaScreenFlotaScreenLambdaInlinedItemsDefaultClosure29x3x0x4(
    private val items: List<ApiAdmin.Unidad>,
    private val visibles: List<ApiAdmin.Unidad>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val seleccion: MutableState<Int?>,
    private val mapa: MutableState<MapLibreMap?>
)
{
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val unidad: ApiAdmin.Unidad = items[index]
        val seleccionada = unidad.id == seleccion.value
        // The handler is rebuilt only when one of these four keys changes; seleccion and mapa are
        // passed along but are not keys.
        val onClick: () -> Unit = remember(visibles, coroutineScope, listState, unidad) {
            FlotaScreenFlotaScreenClosure4x4x1x2x1x1(unidad, visibles, coroutineScope, seleccion, mapa, listState)
        }
        TarjetaUnidad(unidad, seleccionada, onClick)
    }
}
