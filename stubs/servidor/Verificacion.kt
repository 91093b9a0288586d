/*
 * Servidor de reemplazo, área de verificación vehicular y "¿te detuvo un policía?": ficha de verificación de una
 * unidad (/api/verificacion/vehiculos/{id}), la autorización del gerente para salir con la verificación vencida
 * y los datos del chofer para el agente (/api/app/cultura). El estado de la verificación y el Hoy No Circula
 * se calculan con los datos de la unidad (holograma, placas, vigencia) y la fecha de hoy.
 */
package servidor

import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private val DIAS = listOf("lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo")
private const val HORARIO = "05:00 a 22:00"

fun Servidor.verificacion() {
    ruta("GET", "/api/verificacion/vehiculos/{id}") {
        fichaVerificacion(buscar("vehiculos", entero("id")) ?: falla(404, "No existe la unidad"))
    }

    // hasta null retira la autorización; con fecha, la unidad puede salir con la verificación vencida hasta ese día.
    ruta("PUT", "/api/verificacion/vehiculos/{id}/autorizacion") {
        val v = buscar("vehiculos", entero("id")) ?: falla(404, "No existe la unidad")
        if (usuario.optString("perfil") !in setOf("Gerente", "Administrador"))
            falla(403, "Solo el gerente puede autorizar la salida")
        val b = json()
        val ver = v.optJSONObject("verificacion") ?: JSONObject().also { v.put("verificacion", it) }
        if (b.isNull("hasta")) ver.put("autorizacion", JSONObject.NULL)
        else {
            val hasta = runCatching { LocalDate.parse(b.getString("hasta")) }.getOrNull()
                ?: falla(422, "Fecha inválida: ${b.get("hasta")}")
            ver.put("autorizacion", JSONObject().put("hasta", hasta.toString())
                .put("por", usuario.getString("nombre")).put("nota", b.optString("nota")))
        }
        fichaVerificacion(v)
    }

    ruta("GET", "/api/app/cultura") {
        val c = if (usuario.isNull("chofer_id")) null else buscar("choferes", usuario.getInt("chofer_id"))
        val r = JSONObject().put("tarjetas", lista("cultura"))
        r.put("licencia", c?.let {
            JSONObject().put("numero", it.opt("licencia_numero")).put("ambito", it.opt("licencia_ambito"))
                .put("tipo", it.opt("licencia_tipo")).put("vigencia", it.opt("licencia_vigencia"))
                .put("permanente", it.optBoolean("licencia_permanente"))
                .put("validada", it.optString("licencia_validacion") == "validada")
                .put("foto_url", it.opt("licencia_frente_url"))
        } ?: JSONObject())
        c?.let { lista("vehiculos").objetos().firstOrNull { v -> v.optInt("chofer_id") == it.getInt("id") } }
            ?.let { r.put("unidad", fichaVerificacion(it)) }
        r
    }
}

/** Ficha de verificación de la unidad, calculada para hoy. */
fun Servidor.fichaVerificacion(v: JSONObject): JSONObject {
    val ver = v.optJSONObject("verificacion") ?: JSONObject()
    val hoy = LocalDate.now()
    val estado = estadoVerificacion(v, hoy)
    val hasta = ver.optJSONObject("autorizacion")?.optString("hasta").orEmpty()
    val aplicaHnc = ver.optString("zona_circulacion") in setOf("CDMX", "Edomex")
    val primero = hoy.withDayOfMonth(1)
    return v.copia("id", "placas", "marca", "modelo", "foto_url", "documentos")
        .also { f -> ver.keys().forEach { f.put(it, ver.get(it)) } }
        .put("estado", estado)
        .put("bloquea_ruta", estado.getString("estado") == "vencida" && hasta < hoy.toString())
        .put("aplica_hnc", aplicaHnc)
        .put("hoy", JSONObject().put("fecha", hoy.toString()).put("no_circula", noCircula(v, hoy) ?: JSONObject.NULL))
        .put("manana", JSONObject().put("fecha", hoy.plusDays(1).toString())
            .put("no_circula", noCircula(v, hoy.plusDays(1)) ?: JSONObject.NULL))
        .put("mes", JSONArray((0 until hoy.lengthOfMonth()).mapNotNull { noCircula(v, primero.plusDays(it.toLong())) }))
}

/** Engomado según el último dígito de las placas (catálogo de la semilla). */
private fun Servidor.engomado(v: JSONObject): JSONObject? {
    val digito = v.optString("placas").lastOrNull { it.isDigit() }?.digitToInt() ?: return null
    return datos.getJSONObject("catalogos").getJSONArray("engomados").objetos()
        .firstOrNull { e -> (0 until e.getJSONArray("digitos").length()).any { e.getJSONArray("digitos").getInt(it) == digito } }
}

/**
 * Restricción del Hoy No Circula de un día, o null si ese día circula. Los hologramas 1 y 2 descansan el día de su
 * engomado; el 2 además todos los sábados y el 1 dos sábados al mes (1.º y 3.º con placa impar, 2.º y 4.º con par).
 */
private fun Servidor.noCircula(v: JSONObject, dia: LocalDate): JSONObject? {
    val ver = v.optJSONObject("verificacion") ?: return null
    val h = ver.optString("holograma")
    if (ver.optString("zona_circulacion") !in setOf("CDMX", "Edomex") || h !in setOf("1", "2")) return null
    val eng = engomado(v) ?: return null
    val nombre = DIAS[dia.dayOfWeek.value - 1]
    val impar = v.optString("placas").last { it.isDigit() }.digitToInt() % 2 == 1
    val sabado = (dia.dayOfMonth - 1) / 7 + 1
    val motivo = when {
        nombre == eng.getString("dia_no_circula") -> "Engomado ${eng.getString("nombre").lowercase()}"
        dia.dayOfWeek == DayOfWeek.SATURDAY && (h == "2" || sabado in (if (impar) setOf(1, 3) else setOf(2, 4))) ->
            "Sábado del holograma $h"
        else -> return null
    }
    return JSONObject().put("fecha", dia.toString()).put("dia", nombre).put("horario", HORARIO).put("motivo", motivo)
}

/** Estado de la verificación a [hoy]: vigencia, periodo del engomado (dos meses por semestre) y holograma. */
private fun Servidor.estadoVerificacion(v: JSONObject, hoy: LocalDate): JSONObject {
    val ver = v.optJSONObject("verificacion") ?: JSONObject()
    val h = ver.optString("holograma").takeUnless { ver.isNull("holograma") }.orEmpty()
    val eng = engomado(v)
    val vigencia = ver.optString("verificacion_vigencia").takeUnless { ver.isNull("verificacion_vigencia") }.orEmpty()
    val meses = eng?.getJSONArray("meses")?.let { m -> (0 until m.length()).map { m.getInt(it) } }.orEmpty()
    val proximoMes = hoy.plusMonths(1).monthValue
    val (estado, nivel, texto) = when {
        ver.optString("zona_circulacion") !in setOf("CDMX", "Edomex") || h == "E" ->
            Triple("no_aplica", "info", "La unidad no tiene que verificar.")
        h.isEmpty() -> Triple("sin_holograma", "warning", "Falta registrar el holograma de la unidad.")
        vigencia.isEmpty() || eng == null -> Triple("sin_datos", "warning", "Faltan la vigencia o las placas de la unidad.")
        vigencia < hoy.toString() -> Triple("vencida", "danger", "La verificación venció el $vigencia.")
        hoy.monthValue in meses -> Triple("en_periodo", "warning", "Este mes le toca verificar (engomado ${eng.getString("nombre").lowercase()}).")
        vigencia <= hoy.plusDays(30).toString() -> Triple("por_vencer", "warning", "La verificación vence el $vigencia.")
        proximoMes in meses -> Triple("proxima", "info", "El mes que entra le toca verificar.")
        else -> Triple("vigente", "success", "Verificación vigente hasta el $vigencia.")
    }
    return JSONObject().put("aplica", estado != "no_aplica").put("estado", estado).put("nivel", nivel)
        .put("texto", texto).put("holograma", h)
        .put("engomado", eng?.let { JSONObject().put("nombre", it.getString("nombre")).put("hex", it.getString("hex"))
            .put("dia_no_circula", it.getString("dia_no_circula")) } ?: JSONObject.NULL)
}
