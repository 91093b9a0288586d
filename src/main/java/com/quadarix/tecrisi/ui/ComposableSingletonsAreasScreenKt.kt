package com.quadarix.tecrisi.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$AreasScreenKt` {
  /**
   * Unlike the lock screen's logout row, this icon carries its own description since it stands
   * alone.
   */
  internal val `lambda$_136296303`: @Composable () -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.Logout, "Cerrar sesión", tint = Paleta.tenue)
  }
}
