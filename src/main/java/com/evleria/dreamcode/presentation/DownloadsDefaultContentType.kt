/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.evleria.dreamcode.presentation

internal object DownloadsDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(value: Any?): Void? = null
}
