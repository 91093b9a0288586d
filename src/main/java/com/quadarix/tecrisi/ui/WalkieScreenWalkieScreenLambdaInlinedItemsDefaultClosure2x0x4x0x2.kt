/*
 * Turns index i into key(items[i]); i must lie within items.
 */
package com.quadarix.tecrisi.ui

class WalkieScreenWalkieScreenLambdaInlinedItemsDefaultClosure2x0x4x0x2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
