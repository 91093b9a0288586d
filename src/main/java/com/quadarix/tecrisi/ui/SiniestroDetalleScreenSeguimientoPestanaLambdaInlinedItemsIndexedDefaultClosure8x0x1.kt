/*
 * Builds an item key for an index by passing that index and the item at it to key.
 */
package com.quadarix.tecrisi.ui

class SiniestroDetalleScreenSeguimientoPestanaLambdaInlinedItemsIndexedDefaultClosure8x0x1(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
