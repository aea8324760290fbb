/*
 * Handles the dialog command both at launch and for a command line sent to a running IDE. Both
 * paths pass the second argument, or null when there is none, to the same executor. invokeAction
 * runs an action by its id through the action manager.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ModernApplicationStarter

/** Shows the dialog named by the second argument: `showDialog NAME`. */
class ShowDialogStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    ShowDialogStarterProcessExternalCommandLine2(args.getOrNull(1), this).execute()
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    ShowDialogStarterProcessExternalCommandLine2(args.getOrNull(1), this).execute()

  fun invokeAction(actionId: String) {
    ActionManager.getInstance().tryToExecute(actionId)
  }
}
