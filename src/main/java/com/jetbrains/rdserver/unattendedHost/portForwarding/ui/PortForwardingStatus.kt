/*
 * Models a row's forwarding status as an error with an optional reason, pending, or success, and
 * pairs it with a holder of reactive status and icon properties. Pending carries its default icon
 * and a message that depends on whether a port is known yet.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

sealed class PortForwardingStatus {
  data class Error(val reason: String?) : PortForwardingStatus()

  object Pending : PortForwardingStatus() {
    val defaultIcon: Icon = AllIcons.Process.Step_1

    fun getMessage(port: ForwardedPort?): String =
      if (port == null) "Enter a port to forward" else "Waiting for port ${port.targetPortNumber} to be forwarded"
  }

  object Success : PortForwardingStatus()
}

/** The status of a row and the icon that shows it; a new row is pending. */
class PortForwardingStatusProperty {
  val status: IProperty<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: IProperty<Icon> = Property(PortForwardingStatus.Pending.defaultIcon)
}
