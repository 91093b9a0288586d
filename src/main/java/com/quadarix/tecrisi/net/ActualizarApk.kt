/*
 * Downloads an update APK into the cache and verifies it before handing it back. descargar streams
 * from direccion on the IO dispatcher under a size cap, then validar checks the file's SHA-256,
 * package name, version code and signer certificates against the metadata and the installed app.
 * Any failure deletes the file and rethrows, so callers get either a verified file or an
 * exception.
 */
package com.quadarix.tecrisi.net

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import java.io.File
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object ActualizarApk {
    /** Dirección del APK publicado; las pruebas la apuntan al servidor de reemplazo. */
    var direccion: String = "https://descargas.example/apps/android"

    private fun hash(archivo: File): String {
        val sha = MessageDigest.getInstance("SHA-256")
        archivo.inputStream().use { flujo ->
            val bloque = ByteArray(8_192)
            while (true) {
                val leido = flujo.read(bloque)
                if (leido < 0) break
                sha.update(bloque, 0, leido)
            }
        }
        // Each digest byte becomes two lowercase hex digits, so a SHA-256 digest yields 64
        // characters.
        return sha.digest().joinToString("") { "%02x".format(it) }
    }

    private fun firmas(info: PackageInfo): Set<String> {
        // From API 28 the current signers come from signingInfo; older versions use the deprecated
        // signatures array, and a null source gives an empty set.
        val signers = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                info.signingInfo?.apkContentsSigners.orEmpty()
            else -> @Suppress("DEPRECATION") info.signatures.orEmpty()
        }
        return signers.map { firma ->
            MessageDigest.getInstance("SHA-256").digest(firma.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    fun validar(c: Context, f: File, meta: JSONObject) {
        // A missing or malformed sha256 fails the format check, and because of the && the file is
        // then never hashed.
        require(meta.optString("sha256").matches(Regex("[a-fA-F0-9]{64}"))
            && hash(f).equals(meta.getString("sha256"), ignoreCase = true)) {
            "La descarga no coincide con la versión publicada"
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val nueva = checkNotNull(c.packageManager.getPackageArchiveInfo(f.absolutePath, flags)) {
            "La descarga no es una app válida"
        }
        val actual = c.packageManager.getPackageInfo(c.packageName, flags)
        require(nueva.packageName == c.packageName) { "La actualización no pertenece a SinisterAPP" }
        val codigo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            nueva.longVersionCode else @Suppress("DEPRECATION") nueva.versionCode.toLong()
        // The archive's version code must equal meta's codigo and also be above 22.
        require(codigo == meta.getInt("codigo").toLong() && codigo > 22) { "Número de actualización incorrecto" }
        // The set must not be empty, so two packages with no readable signers cannot match as
        // equal empty sets.
        require(firmas(actual).isNotEmpty() && firmas(actual) == firmas(nueva)) { "La firma no coincide con la app instalada" }
    }

    suspend fun descargar(c: Context, meta: JSONObject): File = withContext(Dispatchers.IO) {
        val carpeta = File(c.cacheDir, "actualizaciones").apply { mkdirs() }
        // The name comes from meta's codigo, so downloading the same code again overwrites the
        // earlier file.
        val archivo = File(carpeta, "tecrisi-${meta.getInt("codigo")}.apk")
        val conexion = URL(direccion)
            .openConnection().apply {
            connectTimeout = 15_000
            readTimeout = 45_000
            setRequestProperty("User-Agent", "TecrisiAndroid/1.8.2")
        }
        try {
            conexion.inputStream.use { entrada ->
                archivo.outputStream().use { salida ->
                    val buffer = ByteArray(8_192)
                    var total = 0L
                    while (true) {
                        val leido = entrada.read(buffer)
                        if (leido < 0) break
                        total += leido
                        // The running total is checked before each write, so a chunk that takes it
                        // past 104,857,600 bytes throws without being written.
                        require(total <= 100L * 1024 * 1024) { "Archivo de actualización demasiado grande" }
                        salida.write(buffer, 0, leido)
                    }
                }
            }
            validar(c, archivo, meta)
            archivo
        } catch (e: Exception) {
            // This also removes a fully downloaded file that validar rejected.
            archivo.delete()
            throw e
        }
    }
}
