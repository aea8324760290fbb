// Stand-in for the host's backend: the protocol that links a client session to its client.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.PortForwardingModel

class Protocol {
  internal val portForwarding = PortForwardingModel()
}

val ClientAppSession.protocol: Protocol get() = sessionProtocol
