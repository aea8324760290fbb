// Stand-in for the host's backend: tells the ports that the host forwards for itself from the user's.
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortUtil {
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.isBuiltIn
}
