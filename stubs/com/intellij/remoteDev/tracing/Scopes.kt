// Stand-in for the host: the tracing scope of remote development.
package com.intellij.remoteDev.tracing

const val RDCT = "rdct"
