/*
 * Turns index i into contentType(items[i]) so that rows can be looked up by position.
 */
package com.quadarix.tecrisi.ui

class WalkieScreenWalkieScreenLambdaInlinedItemsDefaultClosure2x0x4x0x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
