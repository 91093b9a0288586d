/*
 * Draws the push-to-talk screen: a toolbar with back navigation, chips choosing the recipient, a
 * status line, a large round press area, a danger alert button and the list of recent notes.
 * Everything shown is read from the shared Walkie object. The chips and the alert button write
 * back to it through destino and alertar. The screen keeps only the microphone permission launcher
 * and the remembered press handler, which is built from the context and that launcher.
 */
package com.quadarix.tecrisi.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.NotaWalkie
import com.quadarix.tecrisi.walkie.Walkie

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalkieScreen(alVolver: () -> Unit) {
    val contexto = LocalContext.current
    // The result callback is empty, so a grant or denial triggers nothing here. The launcher is
    // only handed to the press handler below.
    val permisoMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // System back leaves the screen through the same callback as the toolbar arrow.
    BackHandler(onBack = alVolver)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Walkie-Talkie") },
                navigationIcon = {
                    IconButton(onClick = alVolver) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Paleta.fondo, navigationIconContentColor = Paleta.texto,
                    titleContentColor = Paleta.texto,
                ),
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Selector de destino
            Text("Hablar a", Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FilterChip(
                    selected = Walkie.destino == null,
                    onClick = { Walkie.destino = null },
                    label = { Text("Todos") },
                )
                // Only the first three entries of presentes get a chip. A chip counts as selected
                // when its usuarioId matches, not by object identity. Its label is the name up to
                // the first space, so "Ana María" shows as "Ana", and a name without spaces shows
                // whole.
                Walkie.presentes.take(3).forEach { p ->
                    FilterChip(
                        selected = Walkie.destino?.usuarioId == p.usuarioId,
                        onClick = { Walkie.destino = p },
                        label = { Text(p.nombre.substringBefore(" ")) },
                    )
                }
            }

            // Only the first entry of hablandoOtros is named, even when several people talk at
            // once.
            val otroHabla = Walkie.hablandoOtros.firstOrNull()
            val sonando = Walkie.sonando
            // Priority is a playing note first, then someone else speaking, then aviso. When aviso
            // is null as well, the text is a single space.
            val estado = when {
                sonando != null -> "🔊 ${sonando.remitente}"
                otroHabla != null -> "🎙️ ${otroHabla.nombre.let { it } } está hablando…"
                else -> Walkie.aviso ?: " "
            }
            // The red colour depends on otroHabla alone. So while a note plays and someone else
            // talks, the line shows the playing sender, still in red.
            Text(estado, color = if (otroHabla != null) rojo else Paleta.tenue)

            // Botón mantener para hablar
            val alPulsar = remember(contexto, permisoMic) {
                // Keyed on the context and the launcher, the same handler instance survives
                // recompositions until either of them changes.
                WalkieScreenWalkieScreenClosure2x1x2x1(contexto, permisoMic)
            }
            // pointerInput is keyed on Unit, so the gesture coroutine started with the first
            // alPulsar is not restarted when a new handler is remembered. Both the background
            // colour and the label switch on transmitiendo.
            Box(
                modifier = Modifier
                    .size(220.dp)
                    .clip(CircleShape)
                    .background(if (Walkie.transmitiendo) rojo else Paleta.naranja)
                    .pointerInput(Unit, alPulsar),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.Mic, contentDescription = null,
                        tint = Color.White, modifier = Modifier.size(64.dp),
                    )
                    Text(
                        if (Walkie.transmitiendo) "Hablando…" else "Mantén para hablar",
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }

            // The alert goes straight to alertar with the context, with no confirmation step on
            // this screen.
            OutlinedButton(
                onClick = { Walkie.alertar(contexto) },
            ) { Text("⚠️ Avisar a todos: estoy en peligro") }

            HorizontalDivider()
            Text("Últimos mensajes", Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold)
            LazyColumn(Modifier.fillMaxWidth()) {
                // Size, keys and rows all come from this one read of historial, so index i refers
                // to the same note in each of them.
                val historial: List<NotaWalkie> = Walkie.historial
                // fila draws row i. The ids used as keys must be unique, because LazyColumn
                // rejects duplicate keys.
                val fila = WalkieScreenWalkieScreenLambdaInlinedItemsDefaultClosure2x0x4x0x4(historial)
                // Cada nota se identifica por su id
                items(
                    historial.size,
                    WalkieScreenWalkieScreenLambdaInlinedItemsDefaultClosure2x0x4x0x2(
                        { nota: NotaWalkie -> nota.id }, historial,
                    ),
                    WalkieScreenWalkieScreenLambdaInlinedItemsDefaultClosure2x0x4x0x3(
                        WalkieScreenWalkieScreenLambdaInlinedItemsDefaultClosure2x0x4x0x1, historial,
                    ),
                ) { i -> fila(this, i) }
            }
        }
    }
}
