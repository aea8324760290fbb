// Stand-in for the host: message bundles read from properties files, and the host's common bundle.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val path: String) {
  /**
   * Always formats the text with MessageFormat, so a single quote is dropped even when no
   * parameters are given; the host's bundles format only when parameters are passed.
   */
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(path).getString(key), *params)
}

object CommonBundle : DynamicBundle("messages.CommonBundle")
