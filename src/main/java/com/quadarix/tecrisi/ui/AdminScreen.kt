/*
 * Builds the admin area's Compose UI: a scaffold with bottom navigation whose tabs depend on the
 * module routes in the user's accesses, and a dashboard as the default tab. AdminScreen derives
 * the route set, keeps the selected tab key in saveable state and picks one screen per key. It
 * also polls the pending-licence count every minute to badge the licence tab, and the licence
 * screen can overwrite that same counter through a callback. TableroScreen loads a summary,
 * pending driving events and the licence queue every 60 seconds or on pull-to-refresh, then builds
 * KPI cards and lists whose taps switch tabs through irA. A session-expired exception leads to
 * salir.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SignalCellularConnectedNoInternet0Bar
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SpaceDashboard
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.SpaceDashboard
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.rounded.CarCrash
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.tecrisi.net.Accesos
import com.quadarix.tecrisi.net.ApiAdmin
import com.quadarix.tecrisi.net.SesionVencidaException

import java.time.LocalTime

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Contenido del admin: barra inferior con su navegación (Inicio · Siniestros · Flota · Licencias · Más).
 *  El catálogo de pestañas sale de los módulos de los accesos. */
@Composable
fun AdminScreen(accesos: Accesos, alManejar: (() -> Unit)?, salir: () -> Unit) {
    // The route set is rebuilt from accesos.modulos on every recomposition, and every later
    // visibility check is a membership test against it.
    val rutas = accesos.modulos.map { it.ruta }.toSet()
    // Tab order is fixed: Inicio always comes first and Más always comes last, and the middle
    // three appear only when their routes are granted. For example, routes {"/vehiculos"} give
    // Inicio, Flota, Más.
    val pestanas = buildList {
        add(Pestana("inicio", "Inicio", Icons.Outlined.SpaceDashboard, Icons.Filled.SpaceDashboard))
        if ("/siniestros" in rutas) add(Pestana("siniestros", "Siniestros", Icons.Outlined.FolderOpen, Icons.Filled.FolderOpen))
        // Flota appears when any one of these five routes is present, not only "/flota".
        if (rutas.any { it in setOf("/flota", "/choferes", "/vehiculos", "/rutas/gestion", "/ruta") }) {
            add(Pestana("flota", "Flota", Icons.Outlined.Map, Icons.Filled.Map))
        }
        if ("/choferes/licencias" in rutas) add(Pestana("licencias", "Licencias", Icons.Outlined.VerifiedUser, Icons.Filled.VerifiedUser))
        add(Pestana("mas", "Más", Icons.Outlined.GridView, Icons.Filled.GridView))
    }
    // rememberSaveable keeps the selected key across configuration changes, and it starts on the
    // dashboard key.
    var tab by rememberSaveable { mutableStateOf("inicio") }
    // Plain remember, so the count restarts at 0 when the screen is recreated, and the badge stays
    // hidden until a poll or the licence screen reports a positive number.
    var porValidar by remember { mutableIntStateOf(0) }
    // Sondeo de la cola de licencias para el badge de la pestaña (cada minuto).
    LaunchedEffect(Unit) {
        // Without the licence route the effect ends at once, so no polling happens and porValidar
        // stays 0.
        if ("/choferes/licencias" !in rutas) return@LaunchedEffect
        while (true) {
            // runCatching keeps the loop alive after network errors, and only a session-expired
            // failure calls salir.
            runCatching { porValidar = ApiAdmin.licencias("pendiente").pendientes }
                .onFailure { if (it is SesionVencidaException) salir() }
            // delay is where cancellation takes effect, so the loop stops when AdminScreen leaves
            // composition.
            delay(60_000)
        }
    }

    TemaSinister {
        Scaffold(
            containerColor = Paleta.fondo,
            contentWindowInsets = WindowInsets.statusBars, // edge-to-edge: pad arriba, el inferior lo pinta la barra
            bottomBar = {
                NavigationBar(containerColor = Paleta.superficie, tonalElevation = 0.dp) {
                    // Each item swaps to its filled icon while selected, and only the licence tab
                    // can show a badge, only when the count is above zero.
                    pestanas.forEach { p ->
                        NavigationBarItem(
                            selected = tab == p.clave,
                            onClick = { tab = p.clave },
                            icon = {
                                BadgedBox(badge = {
                                    if (p.clave == "licencias" && porValidar > 0) Badge { Text("$porValidar") }
                                }) { Icon(if (tab == p.clave) p.iconoActivo else p.icono, contentDescription = p.titulo) }
                            },
                            label = { Text(p.titulo, fontSize = 11.sp, maxLines = 1) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Paleta.naranja,
                                selectedTextColor = Paleta.naranja,
                                indicatorColor = Paleta.naranja.copy(alpha = 0.16f),
                                unselectedIconColor = Paleta.tenue,
                                unselectedTextColor = Paleta.tenue,
                            ),
                        )
                    }
                }
            },
        ) { pad ->
            Box(Modifier.fillMaxSize().padding(pad).fondoSinister()) {
                // Any key not listed, including "inicio", falls to the dashboard. The dashboard's
                // irA sets the same tab state, so its taps behave like tab clicks, and the licence
                // screen's alContar writes into porValidar, so the badge shows whichever count
                // arrived last.
                when (tab) {
                    "siniestros" -> SiniestrosScreen(salir)
                    "flota" -> OperacionScreen(rutas, salir)
                    "licencias" -> LicenciasAdminScreen(salir, alContar = { porValidar = it })
                    "mas" -> MasScreen(accesos, alManejar, salir)
                    else -> TableroScreen(rutas, salir) { tab = it }
                }
            }
        }
    }
}

/** Saludo según la hora local del dispositivo. */
internal fun saludo(): String {
    // The hour comes from the device clock in the range 0 to 23.
    val h = LocalTime.now().hour
    // Hours 5–11 give morning, 12–18 give afternoon, and 19–4 give night. For example, 18:59 has
    // hour 18 and gives "Buenas tardes", while 19:00 gives "Buenas noches".
    return when (h) { in 5..11 -> "Buenos días"; in 12..18 -> "Buenas tardes"; else -> "Buenas noches" }
}

/**
 * Inicio del admin = resumen de operación: KPIs en vivo + accesos a lo que requiere acción.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TableroScreen(rutas: Set<String>, salir: () -> Unit, irA: (String) -> Unit) {
    // This scope belongs to the composition, so loads still running are cancelled when the user
    // switches away from the dashboard tab.
    val ambito = rememberCoroutineScope()
    // res is null only until the first successful summary. A later failure sets err but keeps the
    // old summary on screen.
    var res by remember { mutableStateOf<ApiAdmin.Resumen?>(null) }
    var cargando by remember { mutableStateOf(false) }; var err by remember { mutableStateOf<String?>(null) }
    // Alertas de manejo pendientes. Se cargan solo si hay /flota en las rutas.
    var alertas by remember { mutableStateOf<List<ApiAdmin.Evento>>(emptyList()) }
    // Cola de licencias por validar (KPI "sin poder manejar"); solo si hay /choferes/licencias.
    var licsPorValidar by remember { mutableStateOf<Int?>(null) }
    // The two flags decide both which extra requests cargar makes and which KPIs and taps exist.
    val conFlota = "/flota" in rutas
    val conLics = "/choferes/licencias" in rutas
    // Carga resumen + eventos + licencias. Se refresca cada 60 s y con pull-to-refresh.
    fun cargar() = ambito.launch {
        cargando = true
        try {
            // A summary failure jumps straight to the catches and skips the other two requests.
            // err is cleared only after the summary succeeds.
            res = ApiAdmin.resumen(); err = null
            // Optional loads: other failures are swallowed and leave the previous values, while
            // SesionVencidaException is rethrown so the outer catch calls salir.
            if (conFlota) runCatching { alertas = ApiAdmin.eventosPendientes() }
                .onFailure { if (it is SesionVencidaException) throw it }
            // This fills the same queue count that AdminScreen polls for its badge, but it is kept
            // separately as licsPorValidar, which stays null without the licence route.
            if (conLics) runCatching { licsPorValidar = ApiAdmin.licencias("pendiente").pendientes }
                .onFailure { if (it is SesionVencidaException) throw it }
        }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { err = e.message ?: "Sin conexión" }
        // Reached after success and after either handled exception, so the refresh indicator
        // always ends.
        cargando = false
    }
    // The first load happens immediately, then every 60 seconds, and the cycle restarts whenever
    // the dashboard re-enters composition.
    LaunchedEffect(Unit) { while (true) { cargar(); delay(60_000) } }

    // The pull indicator shows only when data already exists, and the first load uses
    // BubbleCargando instead.
    PullToRefreshBox(isRefreshing = cargando && res != null, onRefresh = { cargar() }, modifier = Modifier.fillMaxSize()) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Encabezado: marca + saludo.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                InsigniaJam(size = 40.dp, base = Modifier.padding(end = 10.dp))
                Column(Modifier.weight(1f)) {
                    Text("${saludo()} 👋", color = Paleta.tenue, fontSize = 12.sp)
                    Text("Resumen de operación", color = Paleta.texto, fontSize = 20.sp, fontWeight = FontWeight.Black)
                }
            }
        }

        // The error card's action retries through the same cargar path.
        err?.let { item { TarjetaError(it) { cargar() } } }
        // The loading bubble appears only before any result and without an error, so an error
        // replaces it.
        if (res == null && err == null) item { BubbleCargando() }

        // Banda de prioridad: eventos graves pendientes → avisa de inmediato en el tablero.
        val graves = alertas.filter { it.grave }
        // Grave alerts are a subset of the pending events, so this band appears only when /flota
        // is granted.
        if (graves.isNotEmpty()) {
            item {
                Tarjeta(onClick = { irA("flota") }, borde = Paleta.rojo) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconoInsignia(Icons.Default.Emergency, Paleta.rojo, tamano = 44.dp)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            // Both words take the plural together. For example, 1 gives "1 alerta
                            // grave" and 3 gives "3 alertas graves".
                            Text("${graves.size} alerta${if (graves.size > 1) "s" else ""} grave${if (graves.size > 1) "s" else ""}",
                                color = Paleta.rojo, fontWeight = FontWeight.Bold)
                            // Only the first grave alert in server order is detailed, and the
                            // count covers the rest.
                            val g = graves.first()
                            Text("${g.nombre} · ${g.placas.orEmpty()} · ${haceCuanto(g.ocurrido)}", color = Paleta.texto, fontSize = 13.sp)
                        }
                    }
                }
            }
        }

        // KPIs are added only for non-null summary fields. Each entry is a composable that
        // receives its modifier, so the row decides the width.
        res?.let { r ->
            val kpis = buildList<@Composable (Modifier) -> Unit> {
                // The card is tappable only with /flota, and otherwise onClick is null.
                r.enRuta?.let { add { m: Modifier -> Kpi("Unidades en ruta", "$it", Icons.Default.Navigation, Paleta.cian, m, onClick = if (conFlota) { { irA("flota") } } else null) } }
                r.rutasPendientes?.let { add { m: Modifier -> Kpi("Rutas por iniciar", "$it", Icons.Default.Schedule, Paleta.violeta, m) } }
                // Licencias por validar: ámbar si hay choferes sin poder manejar.
                licsPorValidar?.let { add { m: Modifier -> Kpi("Licencias por validar", "$it", Icons.Default.VerifiedUser,
                    if (it > 0) Paleta.ambar else Paleta.verde, m, sub = if (it > 0) "Sin poder manejar" else "Todo en regla",
                    onClick = { irA("licencias") }) } }
                // With /flota this KPI always shows, and zero alerts turn it green.
                if (conFlota) add { m: Modifier -> Kpi("Alertas de manejo", "${alertas.size}", Icons.Default.Warning,
                    if (alertas.isEmpty()) Paleta.verde else Paleta.rojo, m, sub = "Sin revisar (7 días)", onClick = { irA("flota") }) }
                // A missing monthly count shows as 0 instead of hiding the card.
                r.siniestrosActivos?.let { add { m: Modifier -> Kpi("Siniestros activos", "$it", Icons.Default.FolderOpen, Paleta.naranja, m, sub = "${r.siniestrosMes ?: 0} este mes") } }
                // The balance is formatted by dinero, and a missing account count shows as 0.
                r.cobranzaSaldo?.let { add { m: Modifier -> Kpi("Por cobrar", dinero(it), Icons.Default.Payments, Paleta.verde, m, sub = "${r.cobranzaCuentas ?: 0} cuentas") } }
            }
            // KPIs are laid out two per row. For example, 5 KPIs give rows of 2, 2 and 1.
            kpis.chunked(2).forEach { fila ->
                item {
                    // IntrinsicSize.Max together with each card's fillMaxHeight makes both cards
                    // in a row as tall as the taller one.
                    Row(
                        Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        fila.forEach { mk -> mk(Modifier.weight(1f).fillMaxHeight()) }
                        if (fila.size == 1) Spacer(Modifier.weight(1f)) // KPI suelto ocupa solo una columna
                    }
                }
            }
        }

        // Alertas de manejo recientes (los eventos pendientes que vigila el tablero).
        if (alertas.isNotEmpty()) {
            item {
                SeccionTitulo("Alertas de manejo") {
                    TextButton(onClick = { irA("flota") }) { Text("Revisar") }
                }
            }
            // The list shows at most five alerts. Keys must be unique within the LazyColumn, or
            // Compose throws at runtime.
            items(alertas.take(5), key = { it.id }) { e ->
                Tarjeta(borde = if (e.grave) Paleta.rojo else Paleta.superficie3) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconoInsignia(iconoEvento(e.nombre), if (e.grave) Paleta.rojo else Paleta.ambar)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(e.nombre, color = Paleta.texto, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text("${e.placas.orEmpty()} · ${e.chofer.orEmpty()} · ${haceCuanto(e.ocurrido)}",
                                color = Paleta.tenue, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
            }
        }

        // Siniestros recientes: puerta directa al expediente.
        val recientes = res?.recientes?.takeIf { it.isNotEmpty() }
        if (recientes != null) {
            item(content = ComposableSingletonsAdminScreen.`lambda$223750309`)
            // The "s" prefix turns claim keys into strings that cannot collide with the alert keys
            // in the same list.
            items(recientes, key = { "s${it.id}" }) { s ->
                Tarjeta(onClick = { if ("/siniestros" in rutas) irA("siniestros") }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconoInsignia(Icons.Rounded.CarCrash, Paleta.ambar)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            // A blank folio falls back to "Siniestro" plus the id.
                            Text("${s.folio.ifBlank { "Siniestro ${s.id}" }} · ${s.asegurado}",
                                color = Paleta.texto, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text("${s.fecha} · ${s.aseguradora}",
                                color = Paleta.tenue, fontSize = 12.sp, maxLines = 1)
                        }
                        IconoInsignia(Icons.AutoMirrored.Rounded.KeyboardArrowRight, Paleta.tenue, tamano = 28.dp)
                    }
                }
            }
        }

        // A footer item always closes the list, even while loading or on error.
        item {
            Spacer(Modifier.height(4.dp))
            Text("Módulos con resumen ampliándose. Deslizá para actualizar.", color = Paleta.tenue, fontSize = 11.sp)
        }
    }
    }
}

/** Insignia de la marca en el encabezado del tablero. */
@Composable
private fun InsigniaJam(size: Dp, base: Modifier = Modifier) {
    // The brand mark reuses IconoInsignia with the truck icon, and base carries the caller's
    // spacing.
    Box(base) { IconoInsignia(Icons.Filled.LocalShipping, Paleta.naranja, tamano = size) }
}

/** Icono según el nombre del evento. */
fun iconoEvento(nombre: String): ImageVector = when {
    // Checks run in order and ignore case, and the first match wins. For example, "Pánico por
    // velocidad" gets Emergency, not Speed. The accented spellings must match as written.
    nombre.contains("colisión", true) || nombre.contains("pánico", true) -> Icons.Default.Emergency
    nombre.contains("velocidad", true) -> Icons.Default.Speed
    nombre.contains("gasolina", true) || nombre.contains("combustible", true) -> Icons.Default.LocalGasStation
    // Signal-loss and OBD events share one icon. A name that matches none of these gets the
    // generic warning.
    nombre.contains("señal", true) || nombre.contains("OBD", true) -> Icons.Default.SignalCellularConnectedNoInternet0Bar
    nombre.contains("bache", true) -> Icons.Default.Terrain
    else -> Icons.Default.Warning
}
