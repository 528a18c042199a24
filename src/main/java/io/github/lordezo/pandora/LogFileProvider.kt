/*
 * Empty FileProvider subclass, so all its behaviour comes from FileProvider.
 */
package io.github.lordezo.pandora

import androidx.core.content.FileProvider

class LogFileProvider : FileProvider()
