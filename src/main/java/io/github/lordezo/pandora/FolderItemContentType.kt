/*
 * Content-type function for folder grid items that returns null for any item it receives.
 */
package io.github.lordezo.pandora

private object FolderItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
