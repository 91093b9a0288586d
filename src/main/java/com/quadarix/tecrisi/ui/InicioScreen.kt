/*
 * Runs the driver's home screen. It loads the driver's data with Api.yo, hands the route in
 * progress and the OBD adapter to Rastreo, and asks for the missing location or Bluetooth
 * permissions before tracking starts. Shared states switch the whole screen between the home
 * content, the route map, the licence screen and the vehicle screen. Every return to home bumps a
 * revision counter, which reloads the data. The home content opens dialogs for starting or ending
 * a route and for logging fuel, and the panic button sends its alert through tracking. A
 * quick-help overlay and a collision dialog can sit on top of any of these screens.
 */
package com.quadarix.tecrisi.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.Ruta
import com.quadarix.tecrisi.net.SesionVencidaException
import com.quadarix.tecrisi.net.Yo
import com.quadarix.tecrisi.obd.Obd
import com.quadarix.tecrisi.rastreo.Rastreo
import kotlinx.coroutines.launch

/**
 * Inicio del chofer: su identidad y alertas, el botón de pánico, sus rutas (iniciar, terminar, ver el
 * mapa de la que va en curso), la carga de gasolina, la supervisión del gerente y los accesos a licencia,
 * unidad, "¿te detuvo la policía?", walkie, áreas, tema y salida. Las pantallas que abre se muestran en
 * su lugar y al volver se recargan los datos del chofer.
 */
@Composable
fun InicioScreen(onSalir: () -> Unit, onWalkie: () -> Unit, onAreas: (() -> Unit)?) {
    // Null until the first successful load. A later failed reload keeps the previous data on
    // screen.
    val yo = remember { mutableStateOf<Yo?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Subirlo vuelve a pedir los datos del chofer.
    val revision = remember { mutableIntStateOf(0) }
    // "inicio", "mapa", "licencia" o "unidad".
    val pantalla = remember { mutableStateOf("inicio") }
    // When true, the quick-help screen is drawn over whichever screen is showing.
    val cultura = remember { mutableStateOf(false) }
    val c = LocalContext.current
    // Con la respuesta del teléfono (conceda o no) se vuelve a intentar arrancar el rastreo.
    val permisos = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { Rastreo.iniciar(c) }

    // Each new revision cancels any fetch still running and fetches again. On success it clears
    // the error and updates the tracking setup; an expired session calls onSalir.
    LaunchedEffect(revision.intValue) {
        try {
            val y = Api.yo()
            yo.value = y
            error.value = null
            rastrear(c, y, permisos)
        } catch (e: SesionVencidaException) {
            onSalir()
        } catch (e: Exception) {
            error.value = e.message
        }
    }

    // Returning from any sub-screen also reloads the driver's data, so a route started or ended
    // there is reflected on the home screen.
    val volver = { pantalla.value = "inicio"; revision.intValue += 1 }
    val ruta = yo.value?.rutaEnCurso
    when {
        // The map opens only while a route is in progress. If the route ended, "mapa" falls
        // through to the home content.
        pantalla.value == "mapa" && ruta != null ->
            MapaRutaScreen(ruta, alVolver = volver, alAbrirWalkie = onWalkie, alPolicia = { cultura.value = true })
        pantalla.value == "licencia" -> LicenciaScreen(alVolver = volver)
        pantalla.value == "unidad" -> UnidadScreen(alVolver = volver)
        else -> Surface(Modifier.fillMaxSize(), color = Paleta.fondo) {
            InicioContenido(yo.value, error, revision, pantalla, cultura, onSalir, onWalkie, onAreas)
        }
    }
    // Drawn after the when block, so the overlay appears above the map as well as the home
    // content.
    if (cultura.value) CulturaRapidaScreen(alCerrar = { cultura.value = false })
    // La posible colisión queda sobre el inicio y el mapa hasta que el chofer la descarta.
    if (Rastreo.colision != null) AlertDialog(
        onDismissRequest = {},
        title = { Text("Posible colisión") },
        text = { Text("Se detectó un golpe fuerte y se avisó a la oficina. ¿Estás bien?") },
        confirmButton = { Button(onClick = Rastreo::estoyBien) { Text("Estoy bien") } },
    )
}

/**
 * Deja al rastreo la ruta en curso (la de supervisión del gerente también) y el adaptador OBD de la
 * unidad; si faltan los permisos de ubicación o de Bluetooth se piden, y si no, arranca o detiene el
 * servicio según la ruta.
 */
private fun rastrear(c: Context, y: Yo, permisos: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    // Saves the route in progress, or null when there is none, so tracking follows the latest
    // state after each load.
    Rastreo.guardarRuta(c, y.rutaEnCurso?.id)
    val obd = y.unidad?.obdAdaptador
    Rastreo.guardarAdaptadorObd(c, obd)
    // Bluetooth permissions are added only when the vehicle has an OBD adapter and the device runs
    // Android 12 (S) or later, where the scan and connect permissions exist at run time.
    val faltan = buildList {
        if (!Rastreo.tieneUbicacion(c)) add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (obd != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Obd.permisos(c))
            addAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
    }
    // With nothing missing, tracking starts now. Otherwise the permission request runs first, and
    // its callback starts tracking whatever the user answers.
    if (faltan.isEmpty()) Rastreo.iniciar(c) else permisos.launch(faltan.toTypedArray())
}

@Composable
private fun InicioContenido(
    y: Yo?, error: MutableState<String?>, revision: MutableIntState, pantalla: MutableState<String>,
    cultura: MutableState<Boolean>, onSalir: () -> Unit, onWalkie: () -> Unit, onAreas: (() -> Unit)?,
) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ruta del diálogo de odómetro y gasolina, y si es para iniciarla (true) o terminarla (false).
    val dialogoRuta = remember { mutableStateOf<Pair<Ruta, Boolean>?>(null) }
    val dialogoGasolina = remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .fondoSinister()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While the data loads, the greeting falls back to the name the Api already holds, or to
        // an empty string.
        Encabezado("Manejar", "Hola, ${y?.nombre ?: Api.nombre.orEmpty()}") {
            BotonTema()
            // The areas button appears only when the caller passes an areas callback.
            if (onAreas != null) {
                IconButton(onClick = onAreas) { Icon(Icons.Filled.Apps, "Áreas", tint = Paleta.texto) }
            }
            IconButton(onClick = onSalir) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Salir", tint = Paleta.texto)
            }
        }
        // Retry bumps the revision, which re-runs the load effect in InicioScreen.
        error.value?.let { TarjetaError(it, reintentar = { revision.intValue += 1 }) }
        if (y == null) {
            // The progress bar shows only while loading with no error, so a failed first load
            // shows just the error card.
            if (error.value == null) LinearProgressIndicator(Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)))
        } else {
            IdentidadChofer(y)
            BotonPanico()
            BotonCulturaRapida(alTocar = { cultura.value = true })

            SeccionTitulo("Mis rutas")
            if (y.rutas.isEmpty()) Text("No tienes rutas asignadas", color = Paleta.tenue, fontSize = 14.sp)
            y.rutas.forEach { r ->
                Tarjeta {
                    Text(r.nombre, color = Paleta.texto, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    // The distance is formatted with one decimal in the device's default locale.
                    // For example, 3 stops and 12.345 km give "3 paradas · 12.3 km", with " · En
                    // curso" added for the active route.
                    Text(
                        "${r.paradas.size} paradas · ${"%.1f".format(r.distanciaKm)} km" + if (r.enCurso) " · En curso" else "",
                        color = Paleta.tenue, fontSize = 13.sp,
                    )
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (r.enCurso) {
                            Button(onClick = { pantalla.value = "mapa" }) { Text("Ver mapa") }
                            OutlinedButton(onClick = { dialogoRuta.value = r to false }) { Text("Terminar ruta") }
                        } else {
                            // Un chofer que no puede manejar no inicia rutas.
                            Button(enabled = y.puedeManejar, onClick = { dialogoRuta.value = r to true }) { Text("Iniciar ruta") }
                        }
                    }
                }
            }

            // Only the "Gerente" profile sees the supervision section, and any change it makes
            // triggers a reload.
            if (y.perfil == "Gerente") SupervisionInicio(actualizar = { revision.intValue += 1 })

            SeccionTitulo("Mi día")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { dialogoGasolina.value = true }) { Text("Cargar gasolina") }
                OutlinedButton(onClick = onWalkie) { Text("Walkie") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pantalla.value = "licencia" }) { Text("Mi licencia") }
                OutlinedButton(onClick = { pantalla.value = "unidad" }) { Text("Elegir unidad") }
            }
        }
    }

    // The remembered fields live inside this block, so closing the dialog forgets them and each
    // opening starts empty.
    dialogoRuta.value?.let { (ruta, iniciar) ->
        val odo = remember { mutableStateOf("") }
        val gas = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { dialogoRuta.value = null },
            title = { Text(if (iniciar) "Iniciar ${ruta.nombre}" else "Terminar ${ruta.nombre}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CampoTexto("Odómetro (km)", odo.value, { odo.value = it }, teclado = KeyboardType.Decimal)
                    CampoTexto("Gasolina (%)", gas.value, { gas.value = it }, teclado = KeyboardType.Decimal)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch(block = InicioScreenInicioScreenClosure14x2x1x1(
                        iniciar, ruta, odo.value.toDoubleOrNull(), gas.value.toDoubleOrNull(), c, dialogoRuta, revision, error))
                }) { Text(if (iniciar) "Iniciar" else "Terminar") }
            },
            dismissButton = { TextButton(onClick = { dialogoRuta.value = null }) { Text("Cancelar") } },
        )
    }

    // While this dialog is open it keeps its own fields. Closing it removes them from composition,
    // so the next opening starts blank.
    if (dialogoGasolina.value) {
        val litros = remember { mutableStateOf("") }
        val importe = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { dialogoGasolina.value = false },
            title = { Text("Carga de gasolina") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Litres and amount are parsed the same way as the route dialog fields, so any
                    // unparseable text is sent as null.
                    CampoTexto("Litros", litros.value, { litros.value = it }, teclado = KeyboardType.Decimal)
                    CampoTexto("Importe ($)", importe.value, { importe.value = it }, teclado = KeyboardType.Decimal)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    dialogoGasolina.value = false
                    scope.launch(block = InicioScreenInicioScreenClosure16x1x1(
                        litros.value.toDoubleOrNull(), importe.value.toDoubleOrNull(), error))
                }) { Text("Registrar") }
            },
            dismissButton = { TextButton(onClick = { dialogoGasolina.value = false }) { Text("Cancelar") } },
        )
    }
}

/** Botón de pánico: se mantiene presionado 3 s y la alerta sale por el rastreo. */
@Composable
private fun BotonPanico() {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fill level from 0 to 1, written by the press handler and drawn by the progress bar behind
    // the label.
    val progreso = remember { mutableStateOf(0f) }
    // Once true, the label confirms that the alert was sent.
    val enviado = remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(rojo.copy(alpha = 0.18f))
            .pointerInput(Unit) { detectTapGestures(onPress = InicioScreenBotonPanicoClosure1x1x1(scope, c, progreso, enviado)) },
        contentAlignment = Alignment.Center,
    ) {
        // The bar fills the whole button with a transparent track, so the hold progress shows as
        // the button's background filling with red.
        LinearProgressIndicator(
            progress = { progreso.value },
            modifier = Modifier.fillMaxSize(),
            color = rojo.copy(alpha = 0.5f),
            trackColor = Color.Transparent,
        )
        Text(
            if (enviado.value) "Alerta de pánico enviada" else "Botón de pánico: mantén presionado",
            color = Paleta.texto, fontWeight = FontWeight.Bold,
        )
    }
}
