// Stand-in for the host's backend: the port numbers that may be forwarded.
package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  val validPortsRange = 1..65535
}
