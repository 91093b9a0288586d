/*
 * Defines two reusable composable row bodies, each drawing an icon, an 8 dp spacer and a label, in
 * that order. The second tints both its icon and its text with Paleta.ambar.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has no content description, so accessibility services read only the "Llamar" text.
 */
internal val lambda234458559: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Call,
        contentDescription = null,
    )
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
    androidx.compose.material3.Text("Llamar")
}

/**
 * The tint and the text colour come from the same Paleta.ambar value, so changing that value
 * recolours both.
 */
internal val lambda596851581: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.NotificationsActive,
        contentDescription = null,
        tint = Paleta.ambar,
    )
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
    androidx.compose.material3.Text(
        text = "Alerta",
        color = Paleta.ambar,
    )
}
