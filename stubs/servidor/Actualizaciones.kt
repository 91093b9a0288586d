/*
 * Servidor de reemplazo, área de actualizaciones: la versión publicada de la app (/api/app/versiones) y su
 * APK (/apps/android, lo que en producción sirve https://descargas.example). El APK se guarda como archivo y
 * su sha256 se calcula de esos mismos bytes. La semilla trae la versión en curso (22) sin APK.
 * apk/tecrisi-23.apk, que publican las pruebas, es un APK mínimo (solo el manifiesto: com.quadarix.tecrisi,
 * versionCode 23, versionName 1.8.3) hecho con aapt y firmado con apksigner (esquema v2) con una llave de pruebas.
 */
package servidor

import java.security.MessageDigest
import org.json.JSONObject

fun Servidor.actualizaciones() {
    // Públicas: la app pregunta también antes de iniciar sesión, y la descarga va sin token.
    ruta("GET", "/api/app/versiones", publica = true) { datos.getJSONObject("versiones") }

    ruta("GET", "/apps/android", publica = true) {
        val apk = archivos["/apps/android"] ?: falla(404, "No hay APK publicado")
        bytes(apk.datos, apk.tipo)
    }
}

/** Publica una versión de Android: guarda su APK y pone en "versiones" su código, su nombre y su sha256. */
fun Servidor.publicarAndroid(codigo: Int, version: String, apk: ByteArray) {
    guardarArchivo("/apps/android", apk, "application/vnd.android.package-archive")
    val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    datos.getJSONObject("versiones")
        .put("android", JSONObject().put("codigo", codigo).put("version", version).put("sha256", sha256))
}
