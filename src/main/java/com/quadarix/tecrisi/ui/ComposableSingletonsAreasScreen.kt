package com.quadarix.tecrisi.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Contenido sin estado de AreasScreen, con un nombre que no choca con el que genera el compilador de Compose.
object ComposableSingletonsAreasScreen {
  /**
   * Unlike the lock screen's logout row, this icon carries its own description since it stands
   * alone.
   */
  internal val `lambda$_136296303`: @Composable () -> Unit = @Composable {
    // Paleta.tenue keeps the icon muted, and the description string is what screen readers
    // announce for it.
    Icon(Icons.AutoMirrored.Filled.Logout, "Cerrar sesión", tint = Paleta.tenue)
  }
}
