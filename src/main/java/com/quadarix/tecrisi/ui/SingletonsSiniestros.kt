/*
 * Holds fixed Compose content for a search, filter and create screen as lambdas built once inside
 * an object, so callers hand the same instances to their slots on each recomposition. It also
 * defines a loading row for lazy lists.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object SingletonsSiniestros {
    val `lambda$-1634118896`: @Composable() () -> Unit = @Composable {
        Text("Número, asegurado, aseguradora o póliza")
    }

    val `lambda$945249809`: @Composable() () -> Unit = @Composable {
        // A null content description marks the search icon as decorative, so accessibility
        // services skip it.
        Icon(Icons.Default.Search, null)
    }

    val `lambda$202863435`: @Composable() () -> Unit = @Composable {
        // The clear icon, unlike the search icon, has a spoken label.
        Icon(Icons.Default.Clear, "Borrar")
    }

    val `lambda$7949854`: @Composable() () -> Unit = @Composable {
        Text("Todos")
    }

    val `lambda$-449092639`: @Composable() () -> Unit = @Composable {
        Text(
            "Nuevo",
            fontWeight = FontWeight.Bold
        )
    }

    val `lambda$700739648`: @Composable() () -> Unit = @Composable {
        Icon(Icons.Default.Add, null)
    }
}

/**
 * The LazyItemScope receiver means it can only be called inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.CargaFila() {
    // No progress value is given, so the bar runs indeterminate.
    LinearProgressIndicator(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    )
}
