/*
 * Default content-type lambda: it gives every item a null type.
 */
package com.quadarix.tecrisi.ui

object WalkieScreenWalkieScreenLambdaInlinedItemsDefaultClosure2x0x4x0x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
