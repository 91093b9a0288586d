/*
 * Holds two fixed composable row bodies: an empty one and one showing the text "Reintentar".
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val lambda1850715970: @Composable (RowScope.() -> Unit) = {
}

internal val lambda920035913: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text("Reintentar")
}
