package com.quadarix.tecrisi.ui

/**
 * Tipo de contenido de cada item de la lista: aplica contentType al elemento en la posición dada.
 */
class RutasScreenListaRutasLambdaInlinedItemsDefaultClosure14x0x0x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items; an out-of-range index throws IndexOutOfBoundsException instead
     * of returning a default content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
