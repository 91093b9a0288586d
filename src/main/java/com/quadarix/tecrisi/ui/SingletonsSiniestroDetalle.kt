/*
 * Holds composable lambdas for a claim-detail screen: icons, dialog texts, button contents and
 * lazy-list items. Each property is built once when the object is first accessed, so every caller
 * that passes one gets the same function instance instead of a new lambda on each recomposition.
 * None of them captures caller state. They read only fixed strings, Material icons, `Paleta`
 * colors and `Color.White`, which is why they can live in a singleton. The receiver type decides
 * where each one fits: plain `() -> Unit` for icon or text slots, `RowScope` for button content,
 * and `LazyItemScope` for lazy-list items.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Cachean las lambdas de la pantalla de detalle que NO capturan variables de su alcance.
 */
internal object SingletonsSiniestroDetalle {

    /**
     * Every icon here sets a Spanish `contentDescription`, so screen readers announce the action
     * even though no text is shown.
     */
    internal val iconoEditar: @Composable () -> Unit = {
        Icon(
            Icons.Default.Edit,
            contentDescription = "Editar",
            tint = Paleta.naranja,
        )
    }

    internal val iconoRegresar: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Regresar",
            tint = Paleta.texto,
        )
    }

    internal val iconoHojaMedicion: @Composable () -> Unit = {
        Icon(
            Icons.Default.PictureAsPdf,
            contentDescription = "Hoja de medición",
            tint = Paleta.texto,
        )
    }

    /**
     * Title and body text for the delete-photo confirmation, meant for text slots that take a
     * plain composable lambda.
     */
    internal val tituloBorrarFoto: @Composable () -> Unit = {
        Text("¿Borrar esta foto?")
    }

    internal val avisoBorrarFoto: @Composable () -> Unit = {
        Text("Se quita del reporte fotográfico. No se puede deshacer.")
    }

    /**
     * The `RowScope` receiver matches button content slots such as Material 3 `Button` or
     * `TextButton`, so this can be passed directly as their content.
     */
    internal val contenidoBorrar: @Composable RowScope.() -> Unit = {
        Text("Borrar", color = Paleta.rojo)
    }

    internal val contenidoCancelar: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * Unlike the toolbar icons above, this and the two move icons use a fixed white tint and
     * ignore `Paleta`.
     */
    internal val iconoCerrar: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Cerrar",
            tint = Color.White,
        )
    }

    internal val iconoMoverAntes: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowUpward,
            contentDescription = "Mover antes",
            tint = Color.White,
        )
    }

    internal val iconoMoverDespues: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowDownward,
            contentDescription = "Mover después",
            tint = Color.White,
        )
    }

    internal val iconoBorrar: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Borrar",
            tint = Paleta.rojo,
        )
    }

    /**
     * The icon has a null description because the `Text` next to it already labels the button.
     * This spacer is 6dp, while the other icon-plus-text buttons use 8dp.
     */
    internal val contenidoReportePdf: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PictureAsPdf, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("Reporte PDF")
    }

    internal val contenidoTomarFoto: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoCamera, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Tomar foto")
    }

    internal val contenidoGaleria: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoLibrary, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Galería")
    }

    /**
     * This is the only button label set in bold.
     */
    internal val contenidoGuardarSeguimiento: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Guardar seguimiento", fontWeight = FontWeight.Bold)
    }

    internal val contenidoGuardarDescripcion: @Composable RowScope.() -> Unit = {
        Text("Guardar descripción")
    }

    /**
     * Empty lambda for slots that need a composable but should draw nothing.
     */
    internal val contenidoVacio: @Composable () -> Unit = {}

    /**
     * The `LazyItemScope` receiver lets this be passed as a lazy list's item content. It shows the
     * empty-photo state.
     */
    internal val itemSinFotos: @Composable LazyItemScope.() -> Unit = {
        EstadoVacio(
            icono = Icons.Default.PhotoCamera,
            titulo = "Sin fotos todavía",
            detalle = "Toma fotos del daño, de la medición y de la colocación.",
        )
    }

    /**
     * Called without a progress value, `LinearProgressIndicator` is indeterminate. It spans the
     * full item width.
     */
    internal val itemCargando: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
