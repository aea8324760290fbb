/*
 * Writes new.ui=true or false into early-access-registry.txt in the config folder, creating the
 * folder first, and keeps an existing file unless overwriting is requested.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.ui.ExperimentalUI
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText

object ApplicationConfigImporter {
  /** Stores the new-UI choice of this session in the config file that the next start reads. */
  fun importDefaultConfigIfNeeded(overwriteExistingByImported: Boolean) {
    val configFile = PathManager.getConfigDir().createDirectories().resolve("early-access-registry.txt")
    if (configFile.exists() && !overwriteExistingByImported) return
    configFile.writeText("new.ui=${ExperimentalUI.isNewUI()}\n")
  }
}
