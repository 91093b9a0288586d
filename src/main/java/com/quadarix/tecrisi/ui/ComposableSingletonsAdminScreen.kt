package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadarix.tecrisi.net.Api

/**
 * Each property holds one fixed composable lambda that reads no parameters, so the same instance
 * can be passed every time instead of being rebuilt. Named so as not to clash with the class the
 * Compose compiler generates for AdminScreen.kt.
 */
object ComposableSingletonsAdminScreen {
  /**
   * Api.nombre may be null; orEmpty keeps split from failing. "Ana María López" becomes "Ana
   * María".
   */
  internal val `lambda$_179694742`: @Composable LazyItemScope.() -> Unit = @Composable {
    // Header greeting shows at most the first two words of the user's name
    Encabezado(supertitulo = saludo(), titulo = Api.nombre.orEmpty().split(" ").take(2).joinToString(" "),
      acciones = ComposableSingletonsAdminScreen.`lambda$_795330954`)
  }

  /**
   * Passed as the header's actions slot; the avatar gets no photo, so only the name is shown.
   */
  internal val `lambda$_795330954`: @Composable RowScope.() -> Unit = @Composable {
    // The theme toggle comes first in the actions row, then the avatar.
    BotonTema()
    // The avatar takes the full Api.nombre, not the two-word form used in the header title, and it
    // may receive null.
    Avatar(nombre = Api.nombre, fotoUrl = null, tamano = 46.dp)
  }

  internal val `lambda$1996652463`: @Composable LazyItemScope.() -> Unit = @Composable {
    BubbleCargando()
  }

  internal val `lambda$1705826994`: @Composable RowScope.() -> Unit = @Composable {
    Text("Ver mapa")
  }

  internal val `lambda$_485220355`: @Composable RowScope.() -> Unit = @Composable {
    Text("Revisado")
  }

  /**
   * This section title and the 8.dp spacer below are separate list items, so each scrolls with the
   * rest of the list.
   */
  internal val `lambda$223750309`: @Composable LazyItemScope.() -> Unit = @Composable {
    SeccionTitulo(titulo = "Siniestros recientes")
  }

  internal val `lambda$_117607853`: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(8.dp))
  }
}
