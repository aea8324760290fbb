/*
 * When called, logs a warning if the IDE home path is not an existing directory; it never throws
 * and never stops the start.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path
import kotlin.io.path.isDirectory

object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  fun checkPath() {
    val homePath = PathManager.getHomePath()
    if (!Path.of(homePath).isDirectory()) logger.warn("The IDE home path is not an existing folder: $homePath")
  }
}
