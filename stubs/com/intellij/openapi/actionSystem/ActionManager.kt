// Stand-in for the host's action manager: reports each action it is asked to run.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.components.service

class ActionManager {
  /**
   * Takes an action id and runs nothing, where the host's tryToExecute takes the action object
   * itself and performs it.
   */
  fun tryToExecute(actionId: String) = println("Action run: $actionId")

  companion object {
    fun getInstance(): ActionManager = service()
  }
}
