package com.quadarix.tecrisi.obd

/** Comprueba si un dispositivo (nombre, MAC) coincide con el adaptador buscado. */
internal class ObdConectarClosure4(private val buscado: String) : (String?, String) -> Boolean {
    /**
     * Delegates matching to Obd.coincide; the name may be null while the MAC is always given.
     */
    override fun invoke(nombre: String?, mac: String): Boolean = Obd.coincide(buscado, nombre, mac)
}
