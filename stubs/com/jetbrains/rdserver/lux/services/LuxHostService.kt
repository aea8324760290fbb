// Stand-in for the host's backend: the welcome frame, which a client would see while no project is open.
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.components.service

class LuxHostService {
  fun postponeWelcomeFrameShowing() = println("Welcome frame postponed")

  companion object {
    fun getInstance(): LuxHostService = service()
  }
}
