package com.evleria.dreamcode.presentation

/** نوع محتوای پیش‌فرض */
object DefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
