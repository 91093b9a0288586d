/*
 * Click callback for one driver list row that forwards only that row's id to alAbrir.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.net.ApiOperacion

internal class ChoferesScreenListaChoferesClosure2x1x1x5x1x1(
    private val alAbrir: (Int) -> Unit,
    private val fila: ApiOperacion.ChoferFila
) : () -> Unit {

    override fun invoke() {
        alAbrir(fila.id)
    }
}
