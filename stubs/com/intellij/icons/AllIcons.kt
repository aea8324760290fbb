// Stand-in for the host's icons: each is a named, empty 16x16 icon.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(private val name: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}

object AllIcons {
  object General {
    val BalloonError: Icon = NamedIcon("error")
    val InspectionsOK: Icon = NamedIcon("ok")
  }

  object Process {
    val Step_1: Icon = NamedIcon("pending")
  }
}
