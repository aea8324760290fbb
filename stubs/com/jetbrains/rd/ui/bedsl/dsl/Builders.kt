// Stand-in for the host's UI model: the builders of controls.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeValidationResult
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMargin
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import javax.swing.Icon

fun horizontalGrid(init: BeGrid.() -> Unit): BeGrid = BeGrid().apply(init)

fun BeGrid.setElement(control: BeControl) = element.set(control)

fun icon(lifetime: Lifetime, icon: IProperty<Icon>): BeIcon = BeIcon(icon)

fun label(text: String): BeLabel = BeLabel(text)

fun richText(text: String): BeLabel = BeLabel(text)

fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text)

fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin = margin }

/** Runs the rule on each change of the text, and keeps its result in the text box. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  var current = text.value
  text.advise(lifetime) { value ->
    if (value != current) rule(value).let { validationResult.set(BeValidationResult(it.states, it.message)) }
    current = value
  }
}
