/*
 * Draws one lazy-list row by taking the unit at the given index and showing it inside a clickable
 * Tarjeta whose click opens that unit.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.quadarix.tecrisi.net.ApiAdmin

class VehiculosScreenListaVehiculosLambdaInlinedItemsDefaultClosure11x0x0x4(
    private val items: List<ApiAdmin.Unidad>,
    private val alAbrir: (ApiAdmin.Unidad) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val u = items[index]
        // Keyed on both the callback and the unit, so the click wrapper is rebuilt only when
        // either changes.
        val onAbrirVehiculo = remember(alAbrir, u) { VehiculosScreenListaVehiculosClosure2x1x1x4x1x1(alAbrir, u) }
        Tarjeta(
            onClick = onAbrirVehiculo,
            padding = 14.dp,
            content = { ContenidoTarjetaVehiculo(u)(this) },
        )
    }
}
