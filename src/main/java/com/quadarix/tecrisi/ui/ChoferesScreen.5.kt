package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composables that draw the driver data section and its label/value rows.

@Composable
fun SeccionDatos(titulo: String, filas: List<Pair<String, String>>) {
    Tarjeta {
        Text(
            text = titulo,
            color = Paleta.naranja,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Rows with a blank value or the "—" placeholder are not shown.
        val visibles = filas.filter { it.second.isNullOrBlank() == false && it.second != "—" }
        // If every row is filtered out, this keeps the card from showing just its title.
        if (visibles.isEmpty()) {
            Text("Sin capturar", color = Paleta.tenue, fontSize = 13.sp)
        }
        visibles.forEach { FilaDato(it.first, it.second) }
    }
}

@Composable
fun FilaDato(titulo: String, valor: String) {
    // Same filter as SeccionDatos, so direct callers also hide empty values; a hidden row leaves
    // no padding.
    if (valor.isBlank() || valor == "—") return
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // Fixed label width lines the values up in one column across rows.
        Text(titulo, color = Paleta.tenue, fontSize = 13.sp, modifier = Modifier.width(130.dp))
        Text(valor, color = Paleta.texto, fontSize = 14.sp)
    }
}
