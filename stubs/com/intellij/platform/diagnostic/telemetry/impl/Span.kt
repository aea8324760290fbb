// Stand-in for the host: runs a block inside a span of the host's tracer.
package com.intellij.platform.diagnostic.telemetry.impl

import com.intellij.platform.diagnostic.telemetry.TelemetryManager

inline fun <T> span(name: String, block: () -> T): T {
  val span = TelemetryManager.getTracer("ide").spanBuilder(name).startSpan()
  try {
    return span.makeCurrent().use { block() }
  }
  finally {
    span.end()
  }
}
