// Stand-in for the host's backend: keeps the join links it is given for the clients that ask for them.
package com.jetbrains.rdserver.links

import com.intellij.openapi.components.service

class ConnectionLinksService {
  var links: List<String> = emptyList()
    private set

  fun publishLinks(vararg links: String) {
    this.links = links.toList()
  }

  companion object {
    fun getInstance(): ConnectionLinksService = service()
  }
}
