package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiSiniestros
import org.json.JSONObject

// Columna de datos del siniestro.
@Composable
private fun DatosPestana(datos: JSONObject, catalogos: ApiSiniestros.Catalogos?) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Bloque("Siniestro", listOf(
            "Tipo" to (TIPOS_DOCUMENTO.firstOrNull { it.first == datos.campo("tipodoc") }?.second ?: ""),
            "Póliza" to datos.campo("poliza"),
            "Analista" to nombreOpcion(datos, catalogos?.analistas, "analista"),
            "Reporte" to fechaO(datos.campo("fechareporte")),
            "Siniestro" to fechaO(datos.campo("fechasiniestro")),
            "Vigencia póliza" to fechaO(datos.campo("vigenciapoliza")),
            "Término póliza" to fechaO(datos.campo("terminopoliza")),
            "Instituto" to datos.campo("instituto"),
            "Clave CCT" to datos.campo("clave_cct")))
        Bloque("Asegurado", listOf(
            "Asegurado" to datos.campo("asegurado"),
            "Reporta" to datos.campo("reporta"),
            "Atiende al asegurado" to datos.campo("atiendeasegurado"),
            "Cristales" to datos.campo("cristales")))
        val tel = datos.campo("telefonot"); val mail = datos.campo("correo")
        // Blank parts are dropped before joining so no empty ", ," segments appear; e.g. calle
        // "Av. 1", blank colonia, municipio "Centro" gives "Av. 1, Centro" plus the state name if
        // found.
        val dir = listOf(datos.campo("calle"), datos.campo("colonia"), datos.campo("alcandiamupio"),
            nombreOpcion(datos, catalogos?.estados, "idestado"))
            .filter { it.isNotBlank() }.joinToString(", ")
        Tarjeta {
            Text("Contacto y ubicación", color = Paleta.naranja, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Each action is enabled only when its value is non-blank; otherwise the placeholder
            // text is shown.
            Accion(Icons.Default.Call, tel.ifBlank { "Sin teléfono" }, tel.isNotBlank()) { llamar(context, tel) }
            Accion(Icons.Default.Email, mail.ifBlank { "Sin correo" }, mail.isNotBlank()) { enviarCorreo(context, mail) }
            Accion(Icons.Default.Place, dir.ifBlank { "Sin dirección" }, dir.isNotBlank()) { abrirDireccion(context, dir) }
        }
        Bloque("Taller", listOf(
            "Atiende" to datos.campo("atiende"),
            "Maestro medidor" to datos.campo("maestro_medidor"),
            "Maestro colocador" to datos.campo("maestro_colocador"),
            "Estatus del siniestro" to datos.campo("estatus_siniestro"),
            "Complemento de pago" to datos.campo("complementopago")))
        // "1" shows "Sí", "2" shows "No", and any other value shows nothing.
        val sino = datos.campo("pago_deducible")
        Bloque("Deducible", listOf(
            "¿Tiene deducible?" to if (datos.optBoolean("tiene_deducible")) "Sí" else "No",
            "Monto" to if (datos.isNull("deducible")) "" else datos.optDouble("deducible").dineroCompleto(),
            "¿Ya pagó?" to (if (sino == "1") "Sí" else if (sino == "2") "No" else ""),
            "Fecha de pago" to fechaO(datos.campo("fecha_deducible")),
            "Notas" to datos.campo("observaciones_deducible")))
        // The block is shown only when there is observation text.
        if (datos.campo("observaciones").isNotBlank()) Bloque("Observaciones", listOf("" to datos.campo("observaciones")))
    }
}

// Valor del campo como texto; un campo ausente o nulo da "".
private fun JSONObject.campo(key: String): String = if (isNull(key)) "" else optString(key)

// Nombre de la opción del catálogo cuyo id coincide con el campo; "" si no hay catálogo o coincidencia.
private fun nombreOpcion(datos: JSONObject, lista: List<ApiSiniestros.Opcion>?, key: String): String =
    lista?.firstOrNull { it.id == datos.campo(key) }?.nombre ?: ""

private fun llamar(context: Context, telefono: String) {
    // Keeps only digits and '+', capped at 15 characters, so "(55) 1234-5678" dials "5512345678".
    val num = telefono.filter { it.isDigit() || it == '+' }.take(15)
    // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num")))
}

private fun enviarCorreo(context: Context, correo: String) {
    // runCatching swallows the failure when no app handles mailto:, so the tap then does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$correo"))) }
}

/**
 * Codes are strings so they compare directly with campo("tipodoc").
 */
private val TIPOS_DOCUMENTO = listOf(
    "1" to "Aseguradora", "2" to "Privado", "3" to "Contenido", "4" to "Venta mostrador"
)
