/*
 * A single shared content-type function that returns null for every item, whatever its value.
 */
package dev.tormelio.android.ui

object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
