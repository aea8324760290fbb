// Stand-in for the host's backend: finds the forwarded ports that already use a port of the host (backend) or of
// the client (frontend). A direct port uses its target on the host and its server socket on the client; a
// reverse port the other way round; an exposed port uses only its target on the host.
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState

object ForwardedPortsFilter {
  private val ForwardedPort.socketPort get() = (state as? ServerSocketPortState.Assigned)?.port

  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { (if (it.configuration.isPerClientReversedForwardedPort()) it.socketPort else it.targetPortNumber) == port }

  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> = ports.filter {
    when (it.configuration) {
      is PortConfiguration.PerClientReverseForwarding -> it.targetPortNumber == port
      is PortConfiguration.PerClientTcpForwarding -> it.socketPort == port
      is PortConfiguration.UrlExposure -> false
    }
  }
}
