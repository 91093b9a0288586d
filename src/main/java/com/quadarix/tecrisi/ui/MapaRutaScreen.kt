/*
 * Shows an active route on a map page rendered in a WebView, with route status and GPS readouts
 * laid over it in Compose. A loop keyed on the route id polls the route track and the navigation
 * data every ten seconds into state holders. The function datos merges those holders with
 * Rastreo's current position into one JSON string. That string goes to the page's
 * window.actualizar when the page finishes loading and whenever AndroidView's update block
 * re-runs. The trip phase from the track decides whether the bottom area offers arrival, offers
 * the return, or shows a notice card; confirming either action in the dialog launches a coroutine
 * with the shared state holders.
 */
package com.quadarix.tecrisi.ui

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.Ruta
import com.quadarix.tecrisi.rastreo.Rastreo
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * cargarNavegacion receives the route id and the current latitude and longitude, either of which
 * may be null. By default it calls Api.navegacionRuta, and its result replaces the navigation
 * state on each poll, null included. When alPolicia is null the police button is not drawn.
 */
@Composable
fun MapaRutaScreen(
    ruta: Ruta,
    alVolver: () -> Unit,
    alAbrirWalkie: () -> Unit,
    alPolicia: (() -> Unit)? = null,
    cargarNavegacion: suspend (Int, Double?, Double?) -> JSONObject? = { rutaId, lat, lng ->
        Api.navegacionRuta(rutaId, lat, lng)
    }
) {
    val context = LocalContext.current
    // Track states hold JSON array text and start as "[]", so datos can always parse them with
    // JSONArray before the first poll succeeds. Keying remember on ruta.id gives a new route fresh
    // holders.
    val puntosJson = remember(ruta.id) { mutableStateOf("[]") }
    val distancia = remember(ruta.id) { mutableStateOf(ruta.distanciaKm) }
    // Navigation reply; while it is null, datos sends empty "camino" and "paradas" arrays.
    val navegacionJson = remember(ruta.id) { mutableStateOf<JSONObject?>(null) }
    // error and enviando are not keyed on the route, so they survive a route change. While
    // enviando is true, both phase buttons are disabled; a non-null error shows a card above them.
    val error = remember { mutableStateOf<String?>(null) }
    val enviando = remember { mutableStateOf(false) }
    val vueltaJson = remember(ruta.id) { mutableStateOf("[]") }
    // Trip phase as sent by the server: "ida", "en_destino" or any other value, and each case
    // picks a different bottom control below.
    val faseJson = remember(ruta.id) { mutableStateOf("ida") }
    val llegadaJson = remember(ruta.id) { mutableStateOf<JSONObject?>(null) }
    // Which confirmation dialog is open: "llegada", "regreso", or null for none.
    val dialogoLlegada = remember { mutableStateOf<String?>(null) }
    val velocidadJson = remember(ruta.id) { mutableStateOf<JSONObject?>(null) }
    val modoVelocidad = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The WebView is built once and kept across recompositions. The same instance is returned by
    // AndroidView's factory and is used directly by the speed chip and the centre button.
    val webView = remember {
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            // JavaScript is required by the map page. File and content access are turned off, and
            // the map library is inlined below instead of being read by the page.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            webViewClient = object : WebViewClient() {
                // Pushes the current data once the page has loaded. Calls made earlier from
                // AndroidView's update find no window.actualizar, and the "window.actualizar &&"
                // guard turns them into no-ops, so without this hook the map would stay empty
                // until the next state change.
                override fun onPageFinished(view: WebView, url: String) {
                    view.evaluateJavascript(
                        "window.actualizar && window.actualizar(${datos(puntosJson.value, vueltaJson.value, llegadaJson.value, velocidadJson.value, navegacionJson.value)})",
                        null
                    )
                }
            }
            val css = context.assets.open("leaflet/leaflet.css").bufferedReader().use { it.readText() }
            val js = context.assets.open("leaflet/leaflet.js").bufferedReader().use { it.readText() }
            // The stylesheet and script tags that point to the remote map library are replaced by
            // the asset contents, so the page does not fetch them. The match is on exact text: if
            // a tag differs by any character, replace leaves it unchanged and the remote reference
            // stays.
            val html = context.assets.open("mapa-ruta.html").bufferedReader().use { it.readText() }
                .replace("""<link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css">""", "<style>$css</style>")
                .replace("""<script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>""", "<script>$js</script>")
            // The page is loaded from the string with that base URL as its origin, UTF-8 encoding
            // and no history URL.
            loadDataWithBaseURL("https://mapa.example", html, "text/html", "UTF-8", null)
        }
    }
    DisposableEffect(webView) {
        MapaRutaScreenMapaRutaScreenLambdaInlinedOnDisposeClosure35x0x1(webView)
    }
    // System back goes to the same callback as the arrow button.
    BackHandler(onBack = alVolver)

    // Refresca el recorrido y la navegación cada diez segundos.
    LaunchedEffect(ruta.id) {
        // Each pass runs the track request and the navigation request in separate runCatching
        // blocks, so a failure in one still lets the other update. A failed request leaves the
        // previous values in place. The loop ends when the effect is cancelled, either on leaving
        // the screen or when ruta.id changes.
        while (isActive) {
            runCatching {
                Api.recorridoRuta(ruta.id)
            }.onSuccess { recorrido ->
                val puntos = recorrido.optJSONArray("ida") ?: recorrido.getJSONArray("puntos")
                puntosJson.value = puntos.toString()
                vueltaJson.value = (recorrido.optJSONArray("vuelta") ?: JSONArray()).toString()
                faseJson.value = recorrido.optString("fase", "ida")
                llegadaJson.value = recorrido.optJSONObject("llegada")
                velocidadJson.value = recorrido.optJSONObject("velocidad")
                // optDouble keeps the last shown distance when "distancia_km" is missing or not
                // numeric.
                distancia.value = recorrido.optDouble("distancia_km", distancia.value)
            }
            runCatching {
                actualizarNavegacion(cargarNavegacion, ruta, navegacionJson)
            }
            // 10000 ms is the ten-second interval. delay is also a cancellation point, so a
            // cancelled loop stops here.
            delay(10000)
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Reading the state values inside update makes Compose re-run it whenever any of them
        // changes, which sends the whole data set to the page again.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { webView },
            update = {
                it.evaluateJavascript(
                    "window.actualizar && window.actualizar(${datos(puntosJson.value, vueltaJson.value, llegadaJson.value, velocidadJson.value, navegacionJson.value)})",
                    null
                )
            }
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Card {
                Row(
                    Modifier.padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = alVolver) { Icon(Icons.Filled.ArrowBack, "Volver") }
                    Column(Modifier.weight(1f)) {
                        Text("Ruta en curso", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(ruta.nombre, fontSize = 12.sp, maxLines = 2)
                    }
                    if (alPolicia != null) IconButton(onClick = alPolicia) { Icon(Icons.Filled.LocalPolice, "Policía") }
                    IconButton(onClick = alAbrirWalkie) { Icon(Icons.Filled.Radio, "Walkie") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Flips the mode first, then passes the new value to window.modoVelocidad. The
                // label names the view that the next tap switches to.
                FilterChip(
                    selected = modoVelocidad.value,
                    onClick = {
                        modoVelocidad.value = !modoVelocidad.value
                        webView.evaluateJavascript("window.modoVelocidad && window.modoVelocidad(${modoVelocidad.value})", null)
                    },
                    label = { Text(if (modoVelocidad.value) "Ver ida y regreso" else "Ver velocidades") },
                    leadingIcon = { Icon(Icons.Filled.Speed, contentDescription = null) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color.White,
                        selectedContainerColor = Color(0xFFFEE2E2)
                    )
                )
                val maxima = velocidadJson.value?.optJSONObject("maxima")
                if (maxima != null) {
                    val kmh = maxima.optInt("kmh")
                    AssistChip(
                        onClick = {},
                        label = { Text("Máx. $kmh km/h", fontWeight = FontWeight.Bold) },
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = Color(
                                when {
                                    // Colour bands by top speed: 120 km/h is red and 95 is yellow.
                                    // Exactly 80 stays green because both tests are strict. optInt
                                    // gives 0 when "kmh" is missing, which also shows green.
                                    kmh > 110 -> 0xFFDC2626
                                    kmh > 80 -> 0xFFEAB308
                                    else -> 0xFF16A34A
                                }
                            ),
                            labelColor = Color.White
                        )
                    )
                }
                // takeIf turns an empty list into null, so no chip is drawn. One excess shows "1
                // exceso" and three show "3 excesos".
                val excesos = velocidadJson.value?.optJSONArray("excesos")?.length()?.takeIf { it > 0 }
                if (excesos != null) {
                    AssistChip(
                        onClick = {},
                        label = { Text("$excesos exceso" + if (excesos > 1) "s" else "") },
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = Color.White,
                            labelColor = Color(0xFFDC2626)
                        )
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            if (error.value != null) {
                Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                    Text(error.value ?: "", modifier = Modifier.padding(12.dp), color = rojo)
                }
            }
            // The "ida" button opens the arrival dialog and the "en_destino" button opens the
            // return dialog. Any other phase, including an unexpected one, shows the orange notice
            // card instead of a button.
            when (faseJson.value) {
                "ida" -> Button(
                    onClick = { dialogoLlegada.value = "llegada" },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp)
                        .padding(bottom = 8.dp),
                    enabled = !enviando.value,
                    colors = ButtonDefaults.buttonColors(containerColor = verde, contentColor = Color.White)
                ) { Text("YA LLEGUÉ AL DESTINO", fontWeight = FontWeight.Bold, fontSize = 17.sp) }
                "en_destino" -> Button(
                    onClick = { dialogoLlegada.value = "regreso" },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp)
                        .padding(bottom = 8.dp),
                    enabled = !enviando.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF97316), contentColor = Color.White)
                ) { Text("INICIAR REGRESO", fontWeight = FontWeight.Bold, fontSize = 17.sp) }
                else -> Card(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF97316))
                ) {
                    Text(
                        "Llegada registrada. El regreso ya se pinta en naranja.",
                        modifier = Modifier.padding(14.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Centring is left to the page's window.centrar. The guard makes the tap do nothing if
            // the page does not define it.
            FloatingActionButton(
                onClick = { webView.evaluateJavascript("window.centrar && window.centrar()", null) },
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(bottom = 12.dp)
            ) { Icon(Icons.Filled.MyLocation, "Centrar") }
            Card(Modifier.fillMaxWidth()) {
                Row(
                    Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        // toInt drops the fraction, so 57.9 km/h shows as 57.
                        Text("${Rastreo.velocidadKmh.toInt()}", fontSize = 42.sp, fontWeight = FontWeight.Bold)
                        Text("km/h · GPS", fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Uses two decimals in the device's default locale, so 3.456 shows as
                        // "3.46 km", or as "3,46 km" where a comma is the decimal separator.
                        Text("%.2f km".format(distancia.value), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Text("Recorrido guardado", fontSize = 12.sp)
                        // An error from Rastreo outranks the pending count. With no error and 12
                        // pending points the line reads "Enviando 12 puntos"; with 0 pending it
                        // reads "Datos enviados".
                        Text(
                            if (Rastreo.error != null) "Sin conexión · datos guardados"
                            else if (Rastreo.pendientes > 0) "Enviando ${Rastreo.pendientes} puntos" else "Datos enviados",
                            fontSize = 12.sp
                        )
                        // The accuracy line appears only when a value is present, truncated to
                        // whole metres.
                        Rastreo.precisionM?.toInt()?.let { metros ->
                            Text("Precisión ±$metros m", fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }

    // Any value other than "llegada" gets the return wording in the title, text and button.
    val tipoDialogo = dialogoLlegada.value
    if (tipoDialogo != null) {
        AlertDialog(
            onDismissRequest = { dialogoLlegada.value = null },
            title = { Text(if (tipoDialogo == "llegada") "¿Ya llegaste al destino?" else "¿Inicias el regreso a base?") },
            text = { Text(if (tipoDialogo == "llegada") "Se marca la hora y el lugar de llegada. La oficina lo ve en el mapa." else "Desde ahora el recorrido se pinta como regreso (naranja).") },
            confirmButton = {
                TextButton(onClick = {
                    dialogoLlegada.value = null
                    scope.launch(
                        block = MapaRutaScreenMapaRutaScreenClosure5x2x1x1x1(
                            enviando,
                            error,
                            ruta,
                            tipoDialogo,
                            faseJson,
                            llegadaJson
                        )
                    )
                }) { Text(if (tipoDialogo == "llegada") "Sí, llegué" else "Sí, regreso") }
            },
            dismissButton = { TextButton(onClick = { dialogoLlegada.value = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Writes the loader's result straight into the state, so a null reply replaces earlier navigation
 * instead of keeping it. An exception propagates to the caller's runCatching and leaves the old
 * value in place.
 */
private suspend fun actualizarNavegacion(
    cargarNavegacion: suspend (Int, Double?, Double?) -> JSONObject?,
    ruta: Ruta,
    navegacionJson: MutableState<JSONObject?>
) {
    navegacionJson.value = cargarNavegacion(ruta.id, Rastreo.lat, Rastreo.lng)
}

/**
 * Builds the object passed to window.actualizar. A missing lat or lng becomes JSON null, while a
 * missing rumbo becomes 0. The two track strings are parsed back into arrays, so text that is not
 * a JSON array throws here. "camino" and "paradas" come from the navigation reply's "puntos" and
 * "paradas" arrays, and are empty when absent.
 */
private fun datos(
    recorrido: String,
    vuelta: String,
    llegada: JSONObject?,
    velocidad: JSONObject?,
    navegacion: JSONObject?
): String =
    JSONObject()
        .put("lat", Rastreo.lat ?: JSONObject.NULL)
        .put("lng", Rastreo.lng ?: JSONObject.NULL)
        .put("rumbo", Rastreo.rumbo ?: 0)
        .put("puntos", JSONArray(recorrido))
        .put("vuelta", JSONArray(vuelta))
        .put("llegada", llegada ?: JSONObject.NULL)
        .put("velocidad", velocidad ?: JSONObject.NULL)
        .put("camino", navegacion?.optJSONArray("puntos") ?: JSONArray())
        .put("paradas", navegacion?.optJSONArray("paradas") ?: JSONArray())
        .toString()
