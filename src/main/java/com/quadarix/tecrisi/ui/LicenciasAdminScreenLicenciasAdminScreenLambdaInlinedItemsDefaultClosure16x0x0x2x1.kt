package com.quadarix.tecrisi.ui

/** Tipo de contenido por defecto de los elementos: siempre null. */
object LicenciasAdminScreenLicenciasAdminScreenLambdaInlinedItemsDefaultClosure16x0x0x2x1 : Function1<Any?, Nothing?> {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
