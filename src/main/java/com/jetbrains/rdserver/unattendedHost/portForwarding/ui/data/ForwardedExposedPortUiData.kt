/*
 * Same as a direct row except that the counterpart prefix reads "url"; the counterpart cell is
 * still the local-port grid and property.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

/** A port of the host exposed at a URL: the target is the remote port, the counterpart the URL. */
class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedDirectPortUiData(lifetime, forwardedPort) {
  override val counterpartPortPrefix: String get() = "url"
}
