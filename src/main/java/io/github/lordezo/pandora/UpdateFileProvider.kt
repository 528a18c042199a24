/*
 * Declares a FileProvider subclass under the app's own class name.
 */
package io.github.lordezo.pandora

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
