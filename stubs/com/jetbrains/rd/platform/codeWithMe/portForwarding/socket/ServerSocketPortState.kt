// Stand-in for the host: the state of the server socket that a forwarded port listens on.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  data class Assigned(val port: Int) : ServerSocketPortState()
  data class FailedToAssign(val reason: String?) : ServerSocketPortState()
  object NotAssigned : ServerSocketPortState()
}
