/*
 * Provides four fixed composable slot contents: two icons with descriptions, one to clear a date
 * and one to choose a date, and two row bodies with the texts "Aceptar" and "Cancelar".
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable

internal val lambdaNeg946700119: @Composable (() -> Unit) = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = "Quitar fecha",
    )
}

internal val lambdaNeg1856051570: @Composable (() -> Unit) = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = "Elegir fecha",
    )
}

internal val lambda1496190905: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text("Aceptar")
}

internal val lambda1914079607: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text("Cancelar")
}
