// Stand-in for the host's settings dialogs: each reports what it was asked to show.
package com.intellij.openapi.options

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class ShowSettingsUtil {
  fun showSettingsDialog(project: Project, vararg groups: String) = println("Settings dialog of ${project.name}: ${groups.toList()}")

  /**
   * Always returns true; the host returns true only when the dialog was confirmed.
   */
  fun editConfigurable(project: Project, configurable: Any): Boolean {
    println("Settings page of ${project.name}: $configurable")
    return true
  }

  companion object {
    fun getInstance(): ShowSettingsUtil = service()
  }
}
