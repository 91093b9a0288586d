package com.quadarix.tecrisi.ui

/** Clave del elemento en la posición indicada. */
class LicenciasAdminScreenLicenciasAdminScreenLambdaInlinedItemsDefaultClosure16x0x0x2x2(
    private val key: (item: Any?)->Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * The index must be within items, and the key comes from the item rather than its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
