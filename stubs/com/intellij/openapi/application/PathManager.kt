// Stand-in for the host: the IDE's home, config and system folders, from system properties.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  private val defaultRoot = Path.of(System.getProperty("user.home"), ".unattended-host")

  /**
   * Falls back to the working folder, where the host works out its home from the location of its
   * own classes.
   */
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")

  fun getConfigDir(): Path = System.getProperty("idea.config.path")?.let { Path.of(it) } ?: defaultRoot.resolve("config")

  fun getSystemDir(): Path = System.getProperty("idea.system.path")?.let { Path.of(it) } ?: defaultRoot.resolve("system")
}
