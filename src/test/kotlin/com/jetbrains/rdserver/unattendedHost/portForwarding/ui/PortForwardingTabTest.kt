/*
 * Tests the tab model against the controller session's per-client manager: rows appear, update and
 * disappear on port events; the three lists are edited directly; ignored events leave the state
 * alone; typed ports are validated; status follows socket state; and link clicks reach the client.
 * The session and manager sit in the companion and are shared by all tests, so each test removes
 * the ports it adds. Each test instance creates its own tab state and updater and registers them
 * with the shared manager.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PortForwardingTabTest {
  companion object {
    /**
     * The session is registered before the next line reads controllerSession, which takes the
     * first controller session and throws when there is none.
     */
    private val session = ClientAppSession(isController = true).also {
      application.getService(ClientSessionsManager::class.java).addSession(it)
    }
    private val manager = PerClientPortForwardingManager.getInstance(application.controllerSession)
  }

  private val lifetime = Lifetime.eternal
  private val state = PortForwardingTabState()
  private val updater = PortForwardingTabStateUpdater(lifetime, state).also { manager.addListener(it) }

  /**
   * Renders only the given column, so the single cell returned is that column's control.
   */
  private fun ForwardedPortUiData.cell(column: PortForwardingBackendControlCenterColumns) =
    asLineInTable(lifetime, setOf(column)).single()

  private fun port(number: Int, configuration: PortConfiguration) = ForwardedPort(number, configuration).also { manager.addPort(it) }

  @Test
  fun `the tab follows the ports of the controller's manager`() {
    val direct = port(8080, PortConfiguration.PerClientTcpForwarding)
    val reverse = port(3000, PortConfiguration.PerClientReverseForwarding)
    val exposed = port(9000, PortConfiguration.UrlExposure("https://9000.example"))
    // A built-in port goes into the manager but gets no row. The expected list also shows the row
    // order: reverse, then direct, then exposed.
    manager.addPort(ForwardedPort(7000, PortConfiguration.PerClientTcpForwarding, isBuiltIn = true))
    assertEquals(listOf(3000, 8080, 9000), state.allForwardedPorts.map { it.forwardedPortProperty.value!!.targetPortNumber })
    assertTrue(state.reverseForwardPorts.single() is ForwardedReversePortUiData)
    assertTrue(state.exposedPorts.single() is ForwardedExposedPortUiData)

    val row = state.directForwardPorts.single()
    assertEquals("8080", row.targetPortValueProperty.value)
    manager.rename(direct, "web")
    // Assigning 18080 makes the row succeed and puts 18080 in the direct row's counterpart, the
    // local port.
    manager.setState(direct, ServerSocketPortState.Assigned(18080))
    assertEquals("web", row.name)
    assertEquals(PortForwardingStatus.Success, row.statusProperty.status.value)
    assertEquals("18080", row.counterpartPortValueProperty.value)
    manager.makeReadOnly(direct, "managed elsewhere")
    assertTrue(row.isReadOnly)
    // The read-only reason becomes the row's tooltip.
    assertEquals("managed elsewhere", row.tooltipProperty.value)

    listOf(direct, reverse, exposed).forEach { manager.removePort(it) }
    assertEquals(0, state.allForwardedPorts.size)
  }

  @Test
  fun `rows are added, removed and removed by index across the three lists`() {
    val reverse = ForwardedReversePortUiData(lifetime)
    val direct = ForwardedDirectPortUiData(lifetime)
    val exposed = ForwardedExposedPortUiData(lifetime)
    // Rows given in mixed order each land in the list for their kind, and allForwardedPorts joins
    // reverse, direct and exposed.
    state.addForwardedPorts(listOf(exposed, direct, reverse))
    assertEquals(listOf<ForwardedPortUiData>(reverse, direct, exposed), state.allForwardedPorts)
    // The index counts across the joined lists, so 2 reaches the exposed row. Once it is removed,
    // 2 is past the end and gives null instead of throwing.
    assertEquals(exposed, state.removeForwardedPortAt(2))
    assertNull(state.removeForwardedPortAt(2))
    state.removeForwardedPort(reverse)
    assertEquals(listOf<ForwardedPortUiData>(direct), state.allForwardedPorts)
  }

  @Test
  fun `events the tab ignores leave it unchanged`() {
    val unknown = ForwardedPort(4100, PortConfiguration.PerClientTcpForwarding)
    // Events for a port that has no row change nothing and raise no error.
    updater.portRemoved(session, unknown)
    updater.nameChanged(session, unknown, null, "x")
    updater.stateChanged(session, unknown, ServerSocketPortState.Assigned(1))
    updater.becameReadOnly(session, unknown, "x")
    // While isSaving is set, portAdded adds no row.
    state.isSaving = true
    updater.portAdded(session, unknown)
    state.isSaving = false
    // A built-in port gets no row even when isSaving is off.
    updater.portAdded(session, ForwardedPort(4101, PortConfiguration.PerClientTcpForwarding, isBuiltIn = true))
    assertEquals(0, state.allForwardedPorts.size)
    val known = ForwardedPort(4102, PortConfiguration.PerClientTcpForwarding)
    // Adding the same port twice keeps a single row.
    repeat(2) { updater.portAdded(session, known) }
    assertEquals(1, state.allForwardedPorts.size)
  }

  @Test
  fun `typed ports are checked against the range and the manager's ports`() {
    val forwarded = port(8181, PortConfiguration.PerClientTcpForwarding)
    val reverse = port(3131, PortConfiguration.PerClientReverseForwarding)
    val row = ForwardedDirectPortUiData(lifetime)
    // In a direct row the remote box is the target cell, and the local box sits inside the
    // counterpart grid.
    val remote = row.cell(TARGET_PORT_VALUE) as BeTextBox
    val local = (row.cell(COUNTERPART_PORT_VALUE) as BeGrid).element.value as BeTextBox
    // Setting the text triggers validation, whose result is read straight afterwards.
    fun type(box: BeTextBox, text: String) = box.text.set(text).let { box.validationResult.value }

    assertContains(type(remote, "abc").message!!, "must be a number")
    // hasError follows the latest validation result and clears once a valid port is typed.
    assertTrue(row.hasError.value)
    // 70000 is above 65535, the highest TCP port.
    assertContains(type(remote, "70000").message!!, "out of the range")
    assertContains(type(remote, "8181").message!!, "already forwarded")
    assertEquals(ValidationStates.validationPassed, type(remote, "8182").state)
    assertTrue(!row.hasError.value)
    // The local box is also checked against the reverse port 3131.
    assertContains(type(local, "3131").message!!, "already forwarded")
    // A blank local port passes validation.
    assertEquals(ValidationStates.validationPassed, type(local, " ").state)
    listOf(forwarded, reverse).forEach { manager.removePort(it) }
  }

  @Test
  fun `the status follows each socket state`() {
    val row = ForwardedDirectPortUiData(lifetime)
    row.updateStateDependentData(ServerSocketPortState.Assigned(5000))
    assertEquals(PortForwardingStatus.Success, row.statusProperty.status.value)
    assertEquals("5000", row.counterpartPortValueProperty.value)
    row.updateStateDependentData(ServerSocketPortState.FailedToAssign("busy"))
    assertEquals(PortForwardingStatus.Error("busy"), row.statusProperty.status.value)
    // NotAssigned puts the status back to Pending after an error.
    row.updateStateDependentData(ServerSocketPortState.NotAssigned)
    assertEquals(PortForwardingStatus.Pending, row.statusProperty.status.value)
  }

  @Test
  fun `the link of a forwarded reverse port asks the client to open it`() {
    val opened = mutableListOf<String>()
    session.protocol.portForwardingModel.openUrlInBrowser.advise(lifetime) { opened.add(it) }
    val reverse = port(3232, PortConfiguration.PerClientReverseForwarding)
    manager.setState(reverse, ServerSocketPortState.Assigned(13232))
    // In a reverse row the target cell is the local-port grid, which holds a link once the port is
    // assigned.
    val link = (state.reverseForwardPorts.single().cell(TARGET_PORT_VALUE) as BeGrid).element.value as BeLink
    link.action!!()
    // The URL ends in the target port 3232, not the assigned 13232.
    assertTrue(opened.single().endsWith(":3232"))
    manager.removePort(reverse)
  }
}
