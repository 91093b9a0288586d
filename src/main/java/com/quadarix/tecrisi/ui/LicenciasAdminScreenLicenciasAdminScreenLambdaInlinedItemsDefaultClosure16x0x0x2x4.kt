/*
 * Builds one lazy-list row per license by reading the item at the given index and passing it to
 * TarjetaLicencia with two callbacks: one stores a chosen photo pair in the shared foto state, the
 * other calls cargar with the screen's scope and states.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quadarix.tecrisi.net.ApiAdmin

import kotlinx.coroutines.CoroutineScope

/** Items del LazyColumn: una tarjeta por licencia. */
class LicenciasAdminScreenLicenciasAdminScreenLambdaInlinedItemsDefaultClosure16x0x0x2x4(
    private val items: List<ApiAdmin.Licencia>,
    private val scope: CoroutineScope,
    private val estado: MutableState<String>,
    private val alContar: (Int) -> Unit,
    private val salir: () -> Unit,
    private val foto: MutableState<Pair<String, String>?>,
    private val cargando: MutableState<Boolean>,
    private val datos: MutableState<ApiAdmin.Licencias?>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val l = items[index]
        // Remembered with no keys, so each row keeps the same lambda across recompositions.
        val onFoto = remember {
            { it: Pair<String, String> -> foto.value = it }
        }
        // Rebuilt only when scope, estado, alContar or salir change.
        val onCambio: () -> Unit = remember(scope, estado, alContar, salir) {
            { cargar(scope, salir, cargando, estado, alContar, datos, error) }
        }
        TarjetaLicencia(l, onFoto, onCambio)
    }
}
