package com.quadarix.tecrisi.ui

/** Tipo de contenido del elemento en la posición indicada. */
class LicenciasAdminScreenLicenciasAdminScreenLambdaInlinedItemsDefaultClosure16x0x0x2x3(
    private val contentType: (item: Any?)->Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The same index rule as the key lookup applies, with the type taken from the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
