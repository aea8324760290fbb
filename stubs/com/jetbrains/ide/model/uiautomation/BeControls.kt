// Stand-in for the host's UI model: controls that a client would draw, each printable as text.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

enum class ValidationStates { validationPassed, validationError }

data class BeValidationResult(val state: ValidationStates, val message: String?)

abstract class BeControl {
  val enabled = Property(true)
  val tooltip = Property<String?>(null)
  var margin: Any? = null

  protected abstract fun text(): String
  override fun toString() = text() + if (enabled.value) "" else " (disabled)"
}

class BeLabel(private val label: String) : BeControl() {
  override fun text() = label
}

class BeIcon(val icon: IProperty<Icon>) : BeControl() {
  override fun text() = "(${icon.value}" + (tooltip.value?.let { ": $it" } ?: "") + ")"
}

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult = Property(BeValidationResult(ValidationStates.validationPassed, null))
  override fun text() = "[${text.value}]"
}

class BeLink(private val label: String, val url: String?, val action: (() -> Unit)?) : BeControl() {
  override fun text() = "<$label" + (url?.let { " -> $it" } ?: "") + ">"
}

class BeGrid : BeControl() {
  val element = Property<BeControl?>(null)
  override fun text() = element.value?.toString() ?: ""
}
