/*
 * Keeps the port forwarding tab's rows in step with per-client port events by implementing
 * PerClientPortListener. Each callback first drops built-in ports via
 * ForwardedPortUtil.isNonUserTcpPort, then looks up the matching row with
 * findForwardedPortUiDataForPort. portAdded and portRemoved add or remove whole rows in the shared
 * PortForwardingTabState. The other callbacks only change properties on a row that already exists
 * and do nothing when no row is found. The lifetime is only handed to the factory that builds new
 * rows.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * Updates [PortForwardingTabState] from per-client port events.
 */
class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState
) : PerClientPortListener {
  /**
   * A new row is built by ForwardPortUiDataFactory only when no existing row matches the port's
   * target number, so repeated add events for one port give a single row.
   */
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return // to filter out built-in ports
    // While the state reports it is saving, added ports are ignored and get no row from this
    // listener.
    if (state.isSaving) return
    if (findForwardedPortUiDataForPort(port) != null) return
    state.addForwardedPort(ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port))
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return // to filter out built-in ports
    // A missing row here is logged and the event is otherwise ignored.
    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: run {
      logger.info("Active port not found in forwarded port list. This is unexpected.")
      return
    }
    state.removeForwardedPort(forwardedPortUiData)
  }

  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return // to filter out built-in ports
    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: run {
      return
    }
    // A null name is shown as an empty string rather than cleared to null.
    forwardedPortUiData.nameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return // to filter out built-in ports
    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: run {
      return
    }
    forwardedPortUiData.descriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return // to filter out built-in ports
    // A null new icon leaves the current icon in place.
    if (newIcon == null) return
    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: run {
      return
    }
    forwardedPortUiData.statusProperty.icon.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return // to filter out built-in ports
    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: run {
      return
    }
    // Unlike name and description, a null tooltip is stored as null.
    forwardedPortUiData.tooltipProperty.set(newTooltip)
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return // to filter out built-in ports
    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: run {
      logger.info("Active port not found in forwarded port list. This is unexpected.")
      return
    }

    forwardedPortUiData.isReadOnlyProperty.set(true)
    // The reason replaces any earlier tooltip, even when the reason is null.
    forwardedPortUiData.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return // to filter out built-in ports
    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: run {
      return
    }
    // The exposed URL is shown in the local port column of the row.
    forwardedPortUiData.localPortValueProperty.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return // to filter out built-in ports
    val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
    forwardedPortUiData.updateStateDependentData(newState)
  }

  /**
   * Chooses the list by configuration, checking per-client reversed before exposed, and otherwise
   * uses direct ports. It then returns the first row whose stored port or remote port text has the
   * same target number. For example, a row with remote text "8080" and no stored port matches
   * target 8080, while non-numeric text never matches.
   */
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    return when {
      port.configuration.isPerClientReversedForwardedPort() -> state.reverseForwardPorts
      port.configuration.isExposedPort() -> state.exposedPorts
      else -> state.directForwardPorts
    }.find {
      it.forwardedPortProperty.value?.targetPortNumber == port.targetPortNumber
      || it.remotePortValueProperty.value?.toIntOrNull() == port.targetPortNumber
    }.also {
      // Logs every lookup, including misses, where the name shows as null.
      logger.info("Found forwarding entity. [name=${it?.name}, port backend=${it?.forwardedPortProperty?.value}]")
    }
  }

  companion object {
    private val logger: Logger = thisLogger()
  }
}
