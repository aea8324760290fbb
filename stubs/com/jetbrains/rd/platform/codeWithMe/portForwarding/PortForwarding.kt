// Stand-in for the host: forwarded ports of a client session, and the per-client manager that keeps them and
// tells its listeners of each change.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

sealed class PortConfiguration {
  /** A port of the host, forwarded to the client. */
  object PerClientTcpForwarding : PortConfiguration()
  /** A port of the client, forwarded to the host. */
  object PerClientReverseForwarding : PortConfiguration()
  /** A port of the host, exposed at a URL. */
  data class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure

fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = this is PortConfiguration.PerClientReverseForwarding

class PortPresentation(var name: String? = null, var description: String? = null, var icon: Icon? = null,
                       var tooltip: String? = null)

/** [isBuiltIn] marks a port that the host forwards for itself. */
class ForwardedPort(val targetPortNumber: Int, val configuration: PortConfiguration, val isBuiltIn: Boolean = false) {
  val presentation = PortPresentation()
  var state: ServerSocketPortState = ServerSocketPortState.NotAssigned
    internal set

  override fun toString() = "$targetPortNumber ($configuration)"
}

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}

class PerClientPortForwardingManager private constructor(private val session: ClientAppSession) {
  private val ports = CopyOnWriteArrayList<ForwardedPort>()
  private val listeners = CopyOnWriteArrayList<PerClientPortListener>()

  fun getPorts(): List<ForwardedPort> = ports.toList()

  fun addListener(listener: PerClientPortListener) = listeners.add(listener)

  fun addPort(port: ForwardedPort) {
    ports.add(port)
    listeners.forEach { it.portAdded(session, port) }
  }

  fun removePort(port: ForwardedPort) {
    if (ports.remove(port)) listeners.forEach { it.portRemoved(session, port) }
  }

  fun setState(port: ForwardedPort, state: ServerSocketPortState) {
    port.state = state
    listeners.forEach { it.stateChanged(session, port, state) }
  }

  fun rename(port: ForwardedPort, name: String?) {
    val oldName = port.presentation.name
    port.presentation.name = name
    listeners.forEach { it.nameChanged(session, port, oldName, name) }
  }

  fun makeReadOnly(port: ForwardedPort, reason: String?) = listeners.forEach { it.becameReadOnly(session, port, reason) }

  companion object {
    private val managers = ConcurrentHashMap<ClientAppSession, PerClientPortForwardingManager>()

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      managers.computeIfAbsent(session) { PerClientPortForwardingManager(it) }
  }
}
