/*
 * Holds fixed Compose content for a drivers screen: hint and label texts, icons, a loading bar and
 * an empty-state item, ready to be passed as slot arguments to other composables. None of the
 * lambdas takes parameters or reads outside state other than Paleta colors, so each one draws the
 * same thing wherever it is placed. The receiver type of each property decides which slots accept
 * it.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object SingletonsChoferes {

    /**
     * Each lambda is built once and held in this object, so every composition reuses the same
     * instance.
     */
    internal val `lambda$_1515365765`: @Composable () -> Unit = @Composable {
        Text("Nombre, unidad o tel\u00e9fono")
    }

    /**
     * A null content description leaves this icon without an accessibility label.
     */
    internal val `lambda$1032583740`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Search, null)
    }

    /**
     * The LazyItemScope receiver means this can only be passed where lazy list item content is
     * expected.
     */
    internal val `lambda$2041422297`: @Composable LazyItemScope.() -> Unit = @Composable {
        // cargando
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val `lambda$_252247166`: @Composable LazyItemScope.() -> Unit = @Composable {
        // sin choferes
        EstadoVacio(Icons.Default.PersonSearch, "Sin choferes", null)
    }

    internal val `lambda$_409977611`: @Composable () -> Unit = @Composable {
        Text("Nuevo chofer", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_166440748`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.PersonAdd, null)
    }

    internal val `lambda$_138461992`: @Composable () -> Unit = @Composable {
        // Unlike the search icon, this icon and the edit icon pass a content description, so
        // accessibility services can announce them.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Regresar", tint = Paleta.texto)
    }

    internal val `lambda$_881193215`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Edit, "Editar", tint = Paleta.naranja)
    }

    /**
     * The RowScope receiver fits slots whose content runs in a RowScope, such as a Material3
     * Button's content.
     */
    internal val `lambda$770425892`: @Composable RowScope.() -> Unit = @Composable {
        Text("Confirmar")
    }

    internal val `lambda$_954416346`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancelar")
    }

    internal val `lambda$34944824`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, "Cancelar", tint = Paleta.texto)
    }

    internal val `lambda$1016058634`: @Composable RowScope.() -> Unit = @Composable {
        // Icon, spacer and text are laid out left to right in the enclosing row, with the 6 dp
        // spacer separating the icon from the label.
        Icon(Icons.Default.Save, null)
        Spacer(Modifier.width(6.dp))
        Text("Guardar")
    }

    internal val `lambda$538470725`: @Composable RowScope.() -> Unit = @Composable {
        // This is the only label in the object that sets its own text color.
        Text("Quitar contacto", color = Paleta.rojo)
    }

    internal val `lambda$_1082519548`: @Composable RowScope.() -> Unit = @Composable {
        // Uses the same icon, spacer and label layout as the save content.
        Icon(Icons.Default.Add, null)
        Spacer(Modifier.width(6.dp))
        Text("Agregar contacto")
    }
}
