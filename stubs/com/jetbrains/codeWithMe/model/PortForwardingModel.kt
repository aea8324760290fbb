// Stand-in for the host: the port-forwarding part of the client protocol.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.core.Protocol

class PortForwardingModel {
  /** The client opens each URL fired here in its browser. */
  val openUrlInBrowser = Signal<String>()
}

val Protocol.portForwardingModel: PortForwardingModel get() = portForwarding
