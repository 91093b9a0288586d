/*
 * Holds fixed Compose content for a routes screen: a progress bar for a lazy list item, and icons
 * and labels for deleting, creating, saving, reordering, removing, locating, adding stops and
 * closing. Each value is a lambda that takes no arguments and reads no screen state, so one shared
 * instance can be passed wherever that content is needed. Colors come from Paleta. The receiver
 * type of each lambda decides which slot it fits: a RowScope lambda works only as row content,
 * such as a button body, and a LazyItemScope lambda only inside a lazy list item.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.AddRoad
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object SingletonsRutas {

    internal object RutasScreenKt {
        /**
         * Fills the full width of its list item, so it must be emitted as an item of a LazyColumn
         * or LazyRow.
         */
        internal val `lambda$163146233`: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        /**
         * Gives a content description so accessibility services announce it, unlike the icons
         * built with null, which they skip.
         */
        internal val `lambda$-113932706`: @Composable () -> Unit = {
            Icon(
                Icons.Default.Delete, "Borrar", tint = Paleta.rojo
            )
        }

        internal val `lambda$1218556212`: @Composable () -> Unit = {
            Icon(Icons.Default.AddRoad, null)
        }

        internal val `lambda$-804943339`: @Composable () -> Unit = {
            Text("Nueva ruta", fontWeight = FontWeight.Bold)
        }

        /**
         * Explains the rule for the delete action; the text only informs the user and enforces
         * nothing.
         */
        internal val `lambda$357462633`: @Composable () -> Unit = {
            Text("Solo se borran rutas que no han iniciado. El chofer deja de verla.")
        }

        internal val `lambda$827301361`: @Composable RowScope.() -> Unit = {
            Text("Borrar", color = Paleta.rojo)
        }

        internal val `lambda$-1138685393`: @Composable RowScope.() -> Unit = {
            Text("Cancelar")
        }

        internal val `lambda$843160843`: @Composable () -> Unit = {
            Icon(Icons.Default.Close, "Cancelar", tint = Paleta.texto)
        }

        /**
         * Needs RowScope because the icon, spacer and text sit side by side; the 6 dp spacer
         * separates the icon from the label.
         */
        internal val `lambda$-1727699463`: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Save, null)
            Spacer(Modifier.width(6.dp))
            Text("Guardar")
        }

        internal val `lambda$1639665073`: @Composable () -> Unit = {
            Icon(Icons.Default.ArrowUpward, "Subir")
        }

        internal val `lambda$1863680680`: @Composable () -> Unit = {
            Icon(Icons.Default.ArrowDownward, "Bajar")
        }

        internal val `lambda$-1598356055`: @Composable () -> Unit = {
            Icon(
                Icons.Default.Close, "Quitar", tint = Paleta.rojo
            )
        }

        /**
         * Uses Paleta.naranja so the locate action stands apart from the red remove icon above.
         */
        internal val `lambda$1002742248`: @Composable () -> Unit = {
            Icon(
                Icons.Default.TravelExplore, "Ubicar en el mapa",
                tint = Paleta.naranja,
            )
        }

        /**
         * Uses the same icon, 6 dp spacer and label layout as the save content.
         */
        internal val `lambda$483210218`: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.AddLocationAlt, null)
            Spacer(Modifier.width(6.dp))
            Text("Agregar parada antes del destino")
        }

        internal val `lambda$780362118`: @Composable () -> Unit = {
            Text("Ubicar dirección")
        }

        internal val `lambda$-44952961`: @Composable RowScope.() -> Unit = {
            Text("Cerrar")
        }
    }
}
