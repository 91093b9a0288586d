package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

private val CAMPOS_CHOFER = listOf(
    "nombre", "telefono",
    "direccion", "curp", "fecha_nacimiento", "tipo_sangre",
    "alergias", "condiciones_medicas",
    "licencia_numero", "licencia_ambito", "licencia_estado", "licencia_tipo",
    "licencia_vigencia", "licencia_restricciones", "apto_medico_vigencia"
)


/** Abre el marcador con el teléfono del chofer; conserva solo dígitos y '+'. */
private fun llamarA(c: Context, tel: String) {
    // If no app handles ACTION_DIAL, startActivity throws; runCatching turns that into a silent
    // no-op instead of a crash.
    runCatching {
        c.startActivity(
            Intent(
                Intent.ACTION_DIAL,
                Uri.parse("tel:" + tel.filter { it.isDigit() || it == '+' })
            )
        )
    }
}
@Composable
fun ChoferesScreen(salir: () -> Unit) {
    var seleccion by remember { mutableIntStateOf(0) }   // 0 = lista; >0 = id del chofer
    // null = sin formulario; -1 = chofer nuevo; >0 = id del chofer en edición
    var edicion by remember { mutableStateOf<Int?>(null) }
    var contador by remember { mutableIntStateOf(0) }
    when {
        // Checked before seleccion so the form covers the detail view; closing it returns to that
        // detail.
        edicion != null -> {
            BackHandler { edicion = null }
            // -1 maps to null, meaning a new chofer.
            ChoferFormScreen(
                if (edicion!! > 0) edicion else null,
                salir
            ) { id ->
                edicion = null
                // A saved chofer opens in detail, and bumping contador gives ListaChoferes a new
                // value on return.
                if (id != null) { seleccion = id; contador++ }
            }
        }
        seleccion > 0 -> {
            BackHandler { seleccion = 0; contador++ }
            ChoferDetalleScreen(seleccion, salir, { seleccion = 0; contador++ },
                { edicion = seleccion })
        }
        else -> ListaChoferes(contador, salir,
            { seleccion = it },
            { edicion = -1 })
    }
}
