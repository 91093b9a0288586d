/*
 * Fixed composable content for the vehicles screen: icons, labels, an empty-list placeholder and a
 * loading bar. Each is a val of one object, so every use gets the same lambda instance rather than
 * a new one on each recomposition. None of them holds state or depends on call order.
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
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, stateless composable lambdas used by VehiculosScreen (own name: the compiler generates
// ComposableSingletons$VehiculosScreenKt for VehiculosScreen.kt).
object SingletonsVehiculos {
  /**
   * Tinted with Paleta.naranja, unlike the Close and ArrowBack icons, which use Paleta.texto.
   */
  internal val `lambda$478092052`: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, contentDescription = "Editar", tint = Paleta.naranja)
  }

  /**
   * The LazyItemScope receiver lets this serve as a lazy list item; it shows the shipping icon and
   * "Sin vehículos", passing null as EstadoVacio's third argument.
   */
  internal val `lambda$2006752642`: @Composable LazyItemScope.() -> Unit = {
    EstadoVacio(Icons.Default.LocalShipping, "Sin vehículos", null)
  }

  internal val `lambda$751650357`: @Composable () -> Unit = {
    Text(text = "Nuevo vehículo", fontWeight = FontWeight.Bold)
  }

  internal val `lambda$1280563829`: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Cancelar", tint = Paleta.texto)
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it.
   */
  internal val `lambda$-221327940`: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  /**
   * The RowScope receiver lays these out side by side: the save icon, a 6 dp gap, then the
   * "Guardar" label.
   */
  internal val `lambda$-1905339037`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Save, contentDescription = null)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Guardar")
  }

  internal val `lambda$-1432625580`: @Composable () -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null)
  }

  /**
   * fillMaxWidth stretches the bar across the whole width of its list item.
   */
  internal val `lambda$-1390083559`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$-669443525`: @Composable () -> Unit = {
    Text(text = "Placas, modelo o chofer")
  }

  /**
   * The AutoMirrored variant flips the arrow in right-to-left layouts.
   */
  internal val `lambda$-487552547`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Regresar", tint = Paleta.texto)
  }
}
