/*
 * Returns null for every index in range, whether or not the item there is null.
 */
package com.quadarix.tecrisi.ui

class SiniestroDetalleScreenSeguimientoPestanaLambdaInlinedItemsIndexedDefaultClosure8x0x2(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
