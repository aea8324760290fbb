// Stand-in for the host: the groups of the settings dialog.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  /**
   * Returns fixed names, where the host builds its configurable groups from the registered
   * settings pages.
   */
  fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<String> =
    if (withIdeSettings) arrayOf("IDE settings", "Project settings") else arrayOf("Project settings")
}
