// Stand-in for the host's backend: where the port to listen on comes from; port 0 is any free port.
package com.jetbrains.rdserver.ports

interface PortSource {
  val port: Int
}

class FixedPortSource(override val port: Int) : PortSource

enum class KnownPortSource(override val port: Int) : PortSource {
  UNATTENDED_HOST(6990),
}

object PortSources {
  val DEFAULT: PortSource = FixedPortSource(0)
}
