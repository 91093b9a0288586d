/*
 * Builds the "Operación" screen: a segmented tab row above a content area. The set of allowed
 * routes decides which tabs exist, always in the same order. The selected tab key is kept in
 * saveable state and chooses which screen fills the rest of the column. Every child screen gets
 * the same `salir` callback.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sub-agrupación "Operación" (Flota, Rutas, Choferes, Unidades).
 * Pestañas según las rutas permitidas.
 */
@Composable
fun OperacionScreen(rutas: Set<String>, salir: () -> Unit) {
    // Each entry pairs a selection key with its label. Rutas appears if either of its two routes
    // is allowed, so {"/ruta", "/vehiculos"} gives the tabs rutas and unidades.
    val tabs = buildList {
        if ("/flota" in rutas) add("mapa" to "Mapa")
        if ("/rutas/gestion" in rutas || "/ruta" in rutas) add("rutas" to "Rutas")
        if ("/choferes" in rutas) add("choferes" to "Choferes")
        if ("/vehiculos" in rutas) add("unidades" to "Unidades")
    }
    // The initial value is the first tab's key, or "mapa" when no tab is allowed. It is computed
    // only on first composition and is restored after recreation.
    var selected by rememberSaveable { mutableStateOf(tabs.firstOrNull()?.first ?: "mapa") }

    Column(Modifier.fillMaxSize()) {
        // With zero or one tab the row is not drawn, and the content shows without a selector.
        if (tabs.size > 1) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The index and tab count passed to itemShape round only the outer ends of the
                // row.
                tabs.forEachIndexed { idx, (key, label) ->
                    SegmentedButton(
                        selected = selected == key,
                        onClick = { selected = key },
                        shape = SegmentedButtonDefaults.itemShape(idx, tabs.size),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = Paleta.naranja.copy(alpha = 0.18f),
                            activeContentColor = Paleta.naranja,
                            inactiveContainerColor = Paleta.superficie,
                            inactiveContentColor = Paleta.tenue
                        ),
                        icon = {}
                    ) { Text(label, fontSize = 13.sp, maxLines = 1) }
                }
            }
        }
        // weight(1f) gives the content all the height left below the tab row.
        Box(Modifier.weight(1f)) {
            // Any key not matched, "mapa" included, falls through to FlotaScreen, so it also shows
            // when there are no tabs.
            when (selected) {
                "choferes" -> ChoferesScreen(salir)
                "rutas" -> RutasScreen(salir)
                "unidades" -> VehiculosScreen(salir)
                else -> FlotaScreen(salir)
            }
        }
    }
}
