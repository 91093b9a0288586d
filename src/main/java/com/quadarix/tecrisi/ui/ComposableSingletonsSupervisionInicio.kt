package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Textos sin estado de la supervisión, con un nombre que no choca con el que genera el compilador de Compose.
internal object ComposableSingletonsSupervisionInicio {
    /**
     * The RowScope receiver fits these labels to button content slots, which lay out their
     * children in a row.
     */
    val `lambda$-1247774818`: @Composable() RowScope.() -> Unit = @Composable {
        Text("Iniciar navegación libre")
    }

    val `lambda$294253728`: @Composable() RowScope.() -> Unit = @Composable {
        // Both of these labels are button content, and only their text differs.
        Text("Ir a validar una ruta")
    }

    val `lambda$-264958763`: @Composable() () -> Unit = @Composable {
        // This is a plain () -> Unit rather than RowScope, so it fits slots that are not button
        // content.
        Text("Ruta a supervisar")
    }

    val `lambda$804982652`: @Composable() RowScope.() -> Unit = @Composable {
        Text("Cerrar")
    }
}
