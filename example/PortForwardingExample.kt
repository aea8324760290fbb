// Example of the port-forwarding tab model, doing the host's part: a controller session with its port manager,
// the tab state kept in sync by the updater, and the rows printed as text. Ports are given as KIND:PORT
// (direct, reverse, exposed); any other argument is typed into the remote and local port boxes of a new row.
package example

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabStateUpdater
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

/**
 * Every column of the tab, so each printed row shows all of its cells.
 */
private val allColumns = PortForwardingBackendControlCenterColumns.entries.toSet()

/**
 * The eternal lifetime means the rendered controls are never torn down, which suits a single run.
 */
private fun ForwardedPortUiData.line() = asLineInTable(Lifetime.eternal, allColumns)

/**
 * Prints each list's target port numbers and then one line per row across all lists; a row with no
 * port yet prints null.
 */
private fun printTab(title: String, state: PortForwardingTabState) {
  println("== $title")
  val numbers = { rows: List<ForwardedPortUiData> -> rows.map { it.forwardedPortProperty.value?.targetPortNumber } }
  println("reverse ${numbers(state.reverseForwardPorts)}, direct ${numbers(state.directForwardPorts)}, " +
          "exposed ${numbers(state.exposedPorts)}")
  state.allForwardedPorts.forEach { println("  " + it.line().joinToString(" | ")) }
}

fun main(args: Array<String>) {
  val session = ClientAppSession(isController = true)
  application.getService(ClientSessionsManager::class.java).addSession(session)
  session.protocol.portForwardingModel.openUrlInBrowser.advise(Lifetime.eternal) { println("The client opens $it") }
  val manager = PerClientPortForwardingManager.getInstance(session)
  val state = PortForwardingTabState()
  manager.addListener(PortForwardingTabStateUpdater(Lifetime.eternal, state))

  // Arguments containing a colon are port specs and the rest are texts to type, so "direct:8080
  // abc" gives one direct port and the text "abc".
  val (portArgs, typedTexts) = args.partition { ':' in it }
  val ports = portArgs.map { arg ->
    val (kind, number) = arg.split(':', limit = 2)
    // A port part that is not a number makes toInt throw.
    val port = number.toInt()
    ForwardedPort(port, when (kind) {
      "direct" -> PortConfiguration.PerClientTcpForwarding
      "reverse" -> PortConfiguration.PerClientReverseForwarding
      "exposed" -> PortConfiguration.UrlExposure("https://$port.ports.example")
      else -> error("Unknown kind of port: $kind")
    })
  }
  // The updater was added before any port, so each addPort reaches the tab state through it.
  ports.forEach { manager.addPort(it) }
  printTab("ports added", state)
  // The steps below use ports.first() and ports.last(), which throw on an empty list.
  if (ports.isEmpty()) return

  ports.forEachIndexed { i, port -> manager.rename(port, "service-${i + 1}") }
  // Each assigned port is the target plus 10000, so 8080 becomes 18080.
  ports.forEach { manager.setState(it, ServerSocketPortState.Assigned(it.targetPortNumber + 10000)) }
  printTab("ports renamed and assigned", state)
  // Clicks every link inside a grid cell; the handler advised on the session prints each URL the
  // client is asked to open.
  state.allForwardedPorts.flatMap { it.line() }.filterIsInstance<BeGrid>().mapNotNull { it.element.value as? BeLink }
    .forEach { link -> link.action?.invoke() }

  manager.setState(ports.first(), ServerSocketPortState.FailedToAssign("the port is busy"))
  printTab("first port failed", state)

  manager.makeReadOnly(ports.last(), "managed by the client")
  printTab("last port made read-only", state)

  // A row with no port behind it, like the tab's new-entry row. Its cells follow column order, so
  // an ordinal indexes them.
  val newRow = ForwardedDirectPortUiData(Lifetime.eternal)
  val cells = newRow.line()
  val remoteBox = cells[PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE.ordinal] as BeTextBox
  // In a direct row the local port is a text box inside a grid, unlike the plain remote box.
  val localBox = (cells[PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE.ordinal] as BeGrid).element.value as BeTextBox
  for (text in typedTexts) {
    for ((boxName, box) in listOf("remote" to remoteBox, "local" to localBox)) {
      // Setting the text runs validation, and the result is read straight afterwards.
      box.text.set(text)
      val result = box.validationResult.value
      println("typed \"$text\" into the $boxName port box: ${result.state}" + (result.message?.let { ": $it" } ?: ""))
    }
  }

  manager.removePort(ports.first())
  printTab("first port removed", state)
}
