/*
 * A content-type function that ignores its argument and always returns null.
 */
package io.github.lordezo.pandora

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
