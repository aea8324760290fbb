/*
 * Mirrors the direct row by swapping target and counterpart: the local port property and grid
 * become the target, and the remote port becomes the counterpart. The inherited
 * portToForwardOrNull therefore parses the local port, because it reads the target property.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/** A port of the client forwarded to the host: the target is the local port, the counterpart the remote port. */
class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedDirectPortUiData(lifetime, forwardedPort) {
  override val targetPortPrefix: String get() = "local port"
  override val targetPortValueProperty: IProperty<String> get() = localPortValueProperty
  override val counterpartPortPrefix: String get() = "remote port"
  override val counterpartPortValueProperty: IProperty<String> get() = remotePortValueProperty

  /**
   * For a reverse port that has been assigned, this grid holds the link that asks the client to
   * open the port.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
}
