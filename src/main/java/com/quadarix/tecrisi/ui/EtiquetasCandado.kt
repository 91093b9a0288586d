/*
 * Button labels built as RowScope extensions, so they can only be called inside a Row-based
 * content slot such as a button's content lambda; two pair an icon with text across a fixed-width
 * spacer, one is text alone.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Etiquetas de los botones del candado de administración.
@Composable
internal fun RowScope.etiquetaDesbloquear() {
    // A null description leaves the icon decorative, so accessibility services read only the text
    // beside it.
    Icon(Icons.Default.Fingerprint, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Desbloquear", fontWeight = FontWeight.Bold)
}

@Composable
internal fun RowScope.etiquetaVolver() {
    // Icon and text share Paleta.tenue so the whole sign-out label reads as muted.
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = Paleta.tenue)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Cerrar sesión", color = Paleta.tenue)
}

@Composable
internal fun RowScope.etiquetaAjustes() {
    Text(text = "Configurar bloqueo de pantalla")
}
