/*
 * Supplies the fixed pieces of the "Más" screen as prebuilt composables: a header, a row for
 * switching to driving mode, an appearance card, a note on web modules and the sign-out texts.
 * Only the appearance card reads state. It follows TemaApp.oscuro and flips that flag through
 * TemaApp.cambiar, so a theme change recomposes the card without building a new lambda.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value is a fixed composable lambda with no captured state, kept here so one instance is
 * reused on every recomposition instead of being rebuilt. Named so as not to clash with the class
 * the Compose compiler generates for MasScreen.kt.
 */
internal object ComposableSingletonsMasScreen {
    internal val `lambda$-193922866`: @Composable LazyItemScope.() -> Unit = {
        Encabezado("Cuenta", "Más")
    }

    internal val `lambda$-1753949848`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.LocalShipping, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Cambiar a modo manejo", fontWeight = FontWeight.Bold)
    }

    /**
     * Reading lambda$642342356, which is declared later, is fine here because this body runs only
     * at composition, after the object has initialized every property. A tap anywhere on the card
     * toggles the theme, just as the switch does.
     */
    internal val `lambda$1281752582`: @Composable LazyItemScope.() -> Unit = {
        Tarjeta(onClick = { TemaApp.cambiar() }, content = `lambda$642342356`)
    }

    internal val `lambda$642342356`: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconoInsignia(
                if (TemaApp.oscuro) Icons.Default.DarkMode else Icons.Default.LightMode,
                Paleta.naranja, 36.dp,
            )
            // weight(1f) takes all leftover width, which pushes the Switch to the end of the row.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text("Apariencia", color = Paleta.texto, fontWeight = FontWeight.SemiBold)
                // The icon, the subtitle and the switch all read the same flag, so they always
                // change together.
                Text(if (TemaApp.oscuro) "Oscuro" else "Claro", color = Paleta.tenue, fontSize = 13.sp)
            }
            // The new checked value passed in is ignored; cambiar just flips the flag, and the
            // switch reads TemaApp.oscuro again on recomposition.
            Switch(checked = TemaApp.oscuro, onCheckedChange = { TemaApp.cambiar() })
        }
    }

    internal val `lambda$-1999977879`: @Composable LazyItemScope.() -> Unit = {
        SeccionTitulo("En la web")
        Text("Estos módulos se abren en el navegador; ahí inicias sesión con tu misma cuenta.",
            color = Paleta.tenue, fontSize = 12.sp)
    }

    /**
     * Icon plus red label; lambda$-543278353 shows the same red label without the icon.
     */
    internal val `lambda$-1912619847`: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = Paleta.rojo)
        Spacer(Modifier.width(8.dp))
        Text("Cerrar sesión", color = Paleta.rojo)
    }

    internal val `lambda$-543278353`: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión", color = Paleta.rojo)
    }

    /**
     * Together with the question and the warning below, these texts make up a sign-out
     * confirmation.
     */
    internal val `lambda$403759533`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val `lambda$2035172872`: @Composable () -> Unit = {
        Text("¿Cerrar sesión?")
    }

    internal val `lambda$-1786275481`: @Composable () -> Unit = {
        Text("Tendrás que volver a escribir tu usuario y contraseña.")
    }
}
