// Stand-in for the host: the session of a connected client, and the sessions of this host.
package com.intellij.openapi.client

import com.jetbrains.rdserver.core.Protocol
import java.util.concurrent.CopyOnWriteArrayList

class ClientAppSession(val isController: Boolean) {
  internal val sessionProtocol = Protocol()
}

class ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()

  fun addSession(session: ClientAppSession) = sessions.add(session)

  fun getAppSessions(): List<ClientAppSession> = sessions
}
