/*
 * Gives every item a null content type, whatever the item is.
 */
package com.obranix.ogerfiles.feature.ogerfiles

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
