package com.quadarix.tecrisi.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.Api
import org.json.JSONObject

@Composable
fun LicenciaScreen(alVolver: () -> Unit) {
    // System back leaves the screen through the same callback as the top bar arrow.
    BackHandler(onBack = alVolver)

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var lic by remember { mutableStateOf<JSONObject?>(null) }
    var num by remember { mutableStateOf("") }
    var ambito by remember { mutableStateOf("Estatal") }
    var tipo by remember { mutableStateOf("") }
    var vigencia by remember { mutableStateOf("") }
    var permanente by remember { mutableStateOf(false) }
    var medVig by remember { mutableStateOf("") }
    var restr by remember { mutableStateOf("") }
    var estadoMx by remember { mutableStateOf<Int?>(null) }
    var verDetalle by remember { mutableStateOf(false) }
    // Starts on "frente"; the chip above the view shows this side in upper case as the next one to
    // scan.
    var lado by remember { mutableStateOf("frente") }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var nombreFis by remember { mutableStateOf("") }
    var curpFis by remember { mutableStateOf("") }
    var dirFis by remember { mutableStateOf("") }
    var sangreFis by remember { mutableStateOf("") }
    var nacFis by remember { mutableStateOf("") }
    // Vigencia leída de la lectura física.
    var vigenciaFisica by remember { mutableStateOf<String?>(null) }
    var pictureUri by remember { mutableStateOf<android.net.Uri?>(null) }
    var reversoManual by remember { mutableStateOf<android.net.Uri?>(null) }
    var errorPersist by remember { mutableStateOf("") }
    // Default reason text, which the child view can replace through onMotivo.
    var motivo by remember { mutableStateOf("Mi licencia f\u00edsica venci\u00f3, pero la licencia digital est\u00e1 vigente") }

    // Keyed on Unit, the license is fetched once per entry into the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val o = Api.licencia()
            lic = o
            num = texto(o, "licencia_numero")
            tipo = texto(o, "licencia_tipo")
            // An empty or missing licencia_ambito falls back to "Estatal", the same value the
            // state starts with, so the chip never shows blank.
            ambito = texto(o, "licencia_ambito").ifEmpty { "Estatal" }
            vigencia = texto(o, "licencia_vigencia")
            medVig = texto(o, "apto_medico_vigencia")
            permanente = o.optBoolean("licencia_permanente")
            restr = texto(o, "licencia_restricciones")
            // A JSON null in licencia_estado must stay null here, since optInt would otherwise
            // turn it into 0 and make it look like a real state.
            estadoMx = if (o.isNull("licencia_estado")) null else o.optInt("licencia_estado")
            nombreFis = texto(o, "nombre")
            curpFis = texto(o, "curp")
            dirFis = texto(o, "direccion")
            sangreFis = texto(o, "tipo_sangre")
            nacFis = texto(o, "fecha_nacimiento")
            // lectura_fisica may be absent or hold a JSON null; optString can then yield an empty
            // string or the literal "null", so both are turned into a null vigenciaFisica rather
            // than shown as a date.
            vigenciaFisica = o.optJSONObject("lectura_fisica")?.optString("licencia_vigencia")
                ?.takeIf { it.isNotBlank() && it != "null" }
        } catch (e: Exception) {
            // Any failure of the fetch or parsing leaves every field at its default and only sets
            // the message, which is passed down for display.
            error = e.message
        }
    }

    // GetContent returns null when the picker is cancelled, in which case nothing is processed.
    val pickPar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) procesar(uri)
    }

    val tomarFoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            // TakePicture writes into the Uri handed to launch, so pictureUri must be set before
            // launching, and it is read back here only when the capture reported success.
            pictureUri?.let { procesar(it) }
        }
    }

    Scaffold(
        topBar = { TopBar("Licencia de conducir", alVolver) }
    ) { p ->
        Column(
            Modifier
                .padding(p)
                .fillMaxSize()
                .background(Negro)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Indicador del lado pendiente.
            Box(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
                Text(
                    "PRÓXIMO ESCANEO → ${lado.uppercase()}",
                    color = Acento,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0x181E4620))
                        .border(1.dp, Color(0x4D2E7D32), RoundedCornerShape(20.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }

            Column(
                Modifier.fillMaxSize().padding(horizontal = 20.dp)
            ) {
                when {
                    // While cargando is true the whole license view is replaced by the analysis
                    // indicator, so no controls can be used mid-analysis.
                    cargando -> { EstadoIA("IA analizando la licencia…") }
                    else -> {
                        VistaLicenciaPorteador(
                            lado = lado,
                            onElegirReverso = { reversoManual = it },
                            onErrorPersist = { errorPersist = it },
                            nombreFis = nombreFis,
                            curpFis = curpFis,
                            dirFis = dirFis,
                            sangreFis = sangreFis,
                            nacFis = nacFis,
                            vigenciaFisica = vigenciaFisica,
                            vigenciaDigital = vigencia,
                            ambito = ambito,
                            tipo = tipo,
                            medVig = medVig,
                            permanente = permanente,
                            restr = restr,
                            estadoMx = estadoMx,
                            verDetalle = verDetalle,
                            onVerDetalle = { verDetalle = it },
                            error = error,
                            errorPersist = errorPersist,
                            motivo = motivo,
                            onMotivo = { motivo = it },
                            reversoManual = reversoManual,
                            dbgPermanenteRaw = lic?.opt("licencia_permanente")?.toString() ?: "<sin doc>",
                            numero = num,
                            onElegirGaleria = { pickPar.launch("image/*") },
                            onTomarFoto = { uri ->
                                pictureUri = uri
                                tomarFoto.launch(uri)
                            },
                        )
                    }
                }
            }
        }
    }
}
