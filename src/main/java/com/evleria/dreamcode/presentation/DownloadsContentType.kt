/*
 * Adapts a per-item content-type function to the index-based form that a lazy list asks for.
 */
package com.evleria.dreamcode.presentation

internal class DownloadsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
