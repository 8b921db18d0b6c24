/*
 * Turns a per-item content-type lambda into a lookup by index over the captured list.
 */
package dev.tormelio.android.ui

class ItemsContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
