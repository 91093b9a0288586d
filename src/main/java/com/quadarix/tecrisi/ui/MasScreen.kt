/*
 * Builds the "More" tab by splitting the user's modules into those whose route is in a fixed set
 * of native screens and all the rest. The rest are grouped by their group label and shown as
 * tappable rows that hand a portal address to the system browser. Session details come from Api,
 * and the module list comes from the Accesos argument. The caller supplies an optional driving
 * callback and a required sign-out callback. Sign-out goes through a confirmation dialog driven by
 * one remembered boolean, and iconoWeb picks each row's icon from its route or, failing that, its
 * group.
 */
package com.quadarix.tecrisi.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.Accesos
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.ModuloAdmin

/**
 * «Más»: lista, agrupados por su etiqueta, los módulos del portal que no tienen pantalla
 * nativa; cada fila abre su página web en el navegador. Incluye la tarjeta de la sesión
 * y el cierre de sesión.
 */
@Composable
fun MasScreen(accesos: Accesos, alManejar: (() -> Unit)?, salir: () -> Unit) {
    val ctx = LocalContext.current
    // This flag is remembered across recompositions. While it is true, the dialog at the end of
    // MasScreen is shown, and every way out of that dialog sets it back to false.
    var confirmarSalir by remember { mutableStateOf(false) }

    // Rutas con pantalla nativa en la app; no se abren en el navegador. El resto de
    // módulos se lista por grupo para abrirlos en el portal web.
    val nativos = setOf(
        "/", "/flota", "/choferes/licencias",
        "/siniestros", "/seguimiento",
        "/fotografico",
        "/choferes", "/vehiculos", "/ruta",
        "/rutas/gestion", "/rutas/mobile",
    )
    // groupBy keeps groups in the order each first appears and keeps module order inside each
    // group. For example, modules in groups A, B, A give A with two rows, then B. If every module
    // is native, the map is empty and the whole portal section is skipped.
    val webPorGrupo = accesos.modulos.filter { it.ruta !in nativos }.groupBy { it.grupo }

    // Each header, card and spacer is its own lazy item, so only visible blocks are composed. The
    // rows inside one group's card are laid out together as a single item.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                "Más", color = Paleta.texto, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp),
            )
        }

        item {
            Tarjeta {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Api.nombre may be null here. The avatar receives it unchanged, while the
                    // name text below falls back to an empty string.
                    Avatar(Api.nombre, null, 56.dp)
                    Column(
                        Modifier
                            .weight(1f)
                            .padding(start = 14.dp),
                    ) {
                        Text(
                            Api.nombre ?: "", color = Paleta.texto,
                            fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        )
                        // The count comes from the full module list, so it includes native modules
                        // that this screen does not list.
                        Text(
                            "${Api.perfil} · ${accesos.modulos.size} módulos", color = Paleta.tenue,
                            fontSize = 13.sp,
                        )
                    }
                }
                // When the callback is null, the driving button and its spacer are left out
                // entirely instead of being shown disabled.
                if (alManejar != null) {
                    Spacer(Modifier.height(14.dp))
                    Button(
                        onClick = alManejar,
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                    ) { Text("▶  Manejar (mover la app al vehículo)", fontWeight = FontWeight.SemiBold) }
                }
            }
        }

        item { Spacer(Modifier.height(4.dp)) }

        // Módulos del portal web, agrupados.
        if (webPorGrupo.isNotEmpty()) {
            item {
                Text(
                    "Módulos del portal", color = Paleta.tenue,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Each group adds two lazy items: its label and the card holding its rows.
            webPorGrupo.forEach { (grupo, mods) ->
                item {
                    // Kotlin's uppercase() does not depend on the device locale, so the label is
                    // uppercased the same way in every language setting.
                    Text(
                        grupo.uppercase(), color = Paleta.naranja,
                        fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                item {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(Paleta.superficie),
                    ) {
                        // Rows keep the order produced by groupBy, and the index is used only to
                        // decide whether a divider follows.
                        mods.forEachIndexed { i, m ->
                            FilaModulo(m) {
                                // Any exception thrown while starting the activity, such as when
                                // no installed app handles the view intent, is caught and
                                // discarded. In that case the tap simply has no visible effect.
                                runCatching {
                                    // The module route is appended directly to the fixed portal
                                    // base address, so "/chat" becomes the base followed by
                                    // "/chat". A route without a leading slash would be joined
                                    // straight onto the host name.
                                    ctx.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://portal.example${m.ruta}"),
                                        ),
                                    )
                                }
                            }
                            // Dividers appear only between rows. With three modules, indices 0 and
                            // 1 get one, but index 2 equals lastIndex and does not, so no line
                            // sits above the card's rounded bottom.
                            if (i < mods.lastIndex) {
                                // The 60dp start inset lines the divider up with where the title
                                // text begins: 14dp row padding, plus the 34dp icon, plus 12dp
                                // text padding.
                                HorizontalDivider(
                                    Modifier.padding(start = 60.dp),
                                    color = Paleta.borde,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Cerrar sesión: lleva a confirmar.
        item {
            Spacer(Modifier.height(8.dp))
            // This button only raises the flag. The sign-out callback runs only from the dialog's
            // confirm button.
            OutlinedButton(
                onClick = { confirmarSalir = true },
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
            ) { Text("Cerrar sesión", color = Paleta.rojo, fontWeight = FontWeight.SemiBold) }
            Text(
                "SinisterAPP 1.8.2", color = Paleta.tenue,
                fontSize = 11.sp, textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            )
        }
    }

    // The dialog is composed outside the LazyColumn, so it appears over the list whatever the
    // scroll position. Tapping outside or pressing Cancel only clears the flag. Confirming clears
    // it before calling salir, so the dialog is closed even if this screen stays on display.
    if (confirmarSalir) {
        AlertDialog(
            onDismissRequest = { confirmarSalir = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmarSalir = false
                    salir()
                }) { Text("Cerrar sesión", color = Paleta.rojo) }
            },
            dismissButton = {
                TextButton(onClick = { confirmarSalir = false }) { Text("Cancelar") }
            },
            title = { Text("¿Cerrar sesión?") },
            text = { Text("Deberás entrar de nuevo con tu usuario y contraseña.") },
            containerColor = Paleta.superficie,
        )
    }
}

/** Una fila del hub de módulos; al tocarla ejecuta [onClick]. */
@Composable
private fun FilaModulo(m: ModuloAdmin, onClick: () -> Unit) {
    // clickable comes before padding in the modifier chain, so the padded area also responds to
    // taps and the whole row is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every module uses the same cyan badge colour and size, and only the icon chosen by
        // iconoWeb changes.
        IconoInsignia(iconoWeb(m), Paleta.cian, 34.dp)
        Text(
            m.titulo, color = Paleta.texto, fontSize = 15.sp,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
        )
        // Indica que la fila se abre fuera de la app, en el navegador.
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew, "Abrir en el navegador",
            tint = Paleta.tenue, modifier = Modifier.size(18.dp),
        )
    }
}

/** Icono por módulo: por ruta y, si la ruta no tiene uno propio, por grupo. */
private fun iconoWeb(m: ModuloAdmin): ImageVector = when {
    // Route checks run top to bottom and the first match wins. The group decides only when no
    // route matches, and an unrecognised group falls back to Dashboard. For example, a route
    // "/facturas" in group "Finanzas" matches no route check and gets Receipt from its group.
    m.ruta == "/perfil" -> Icons.Default.Person
    m.ruta == "/edicion" -> Icons.Default.Settings
    m.ruta == "/configuracion" -> Icons.Default.Settings
    m.ruta == "/apps" -> Icons.Default.PhoneAndroid
    m.ruta == "/chat" -> Icons.Default.Chat
    m.ruta == "/permisos" -> Icons.Default.AdminPanelSettings
    m.ruta == "/usuarios" -> Icons.Default.People
    m.ruta == "/clientes" -> Icons.Default.People
    m.ruta == "/choferes" -> Icons.Default.People
    m.ruta == "/vehiculos" -> Icons.Default.LocalShipping
    // Three routes share one icon through a single combined condition, so any of them selects
    // Route.
    m.ruta == "/rutas/gestion" || m.ruta == "/rutas/mobile" || m.ruta == "/ruta" -> Icons.Default.Route
    m.ruta == "/fotografico" -> Icons.Default.PhotoCamera
    else -> when (m.grupo) {
        "Ventas", "Finanzas" -> Icons.Default.Receipt
        "Portal del cliente", "Siniestros" -> Icons.Default.Folder
        "Almacén y compras" -> Icons.Default.Inventory2
        "Consultas" -> Icons.Default.BarChart
        else -> Icons.Default.Dashboard
    }
}
