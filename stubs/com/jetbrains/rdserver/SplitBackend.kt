// Stand-in for the host's backend: its message bundles and rich text.
package com.jetbrains.rdserver

import com.intellij.DynamicBundle
import com.intellij.ui.SimpleTextAttributes

object SplitBackendBundle : DynamicBundle("messages.SplitBackendBundle")

/** Text with its attributes; here only the text is kept. */
fun String.toRichText(attributes: SimpleTextAttributes): String = this
