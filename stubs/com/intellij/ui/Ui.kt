// Stand-in for the host's UI: the new-UI choice of this session, the icon manager and text attributes.
package com.intellij.ui

import com.intellij.openapi.diagnostic.Logger

object NewUiValue {
  internal var sessionValue: Boolean? = null

  fun overrideNewUiForOneRemDevSession(enabled: Boolean) {
    sessionValue = enabled
  }
}

object ExperimentalUI {
  /**
   * False unless a session override was made; the host otherwise follows the user's UI setting.
   */
  fun isNewUI(): Boolean = NewUiValue.sessionValue ?: false
}

object IconManager {
  /** There is nothing to paint here: icons stay plain named values. */
  fun activate(loader: Any?) = Logger.getInstance(IconManager::class.java).info("Icons activated")
}

class SimpleTextAttributes private constructor(val name: String) {
  companion object {
    val GRAY_ATTRIBUTES = SimpleTextAttributes("gray")
  }
}
