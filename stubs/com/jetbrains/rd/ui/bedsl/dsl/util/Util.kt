// Stand-in for the host's UI model: margins and the result of a validation rule.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

object BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int) = BeMargin(left, top, right, bottom)
}

class ValidationCheckResult(val message: String? = null, validationState: ValidationStates) {
  val states: ValidationStates = validationState
}
