/*
 * Row model of a direct port. It binds the base row's abstract target and counterpart slots to the
 * remote and local port properties and controls: the remote text box is the target and the
 * local-port grid is the counterpart. Reverse and exposed rows subclass it and override only what
 * differs. The ports to forward are parsed from the typed text and are null when that text is not
 * a valid port.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/** A port of the host forwarded to the client: the target is the remote port, the counterpart the local port. */
open class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortPrefix: String get() = "remote port"
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val counterpartPortPrefix: String get() = "local port"
  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  /**
   * Reads through the overridable target property, so a subclass that swaps that property also
   * changes which box this parses.
   */
  override val portToForwardOrNull: Int? get() = getValidPortNumberOrNull(targetPortValueProperty.value)
  override val preferedServerSocketPortNumberOrNull: Int? get() = getValidPortNumberOrNull(counterpartPortValueProperty.value)

  /**
   * On reset, status and local port follow the port's socket state. For example, Assigned(18080)
   * gives Success and a local value of "18080".
   */
  override fun onReset(forwardedPort: ForwardedPort) = updateStateDependentData(forwardedPort.state)
}
