/*
 * Maps a list index to the key of the item at that position in the captured list.
 */
package dev.tormelio.android.ui

class ItemsKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
