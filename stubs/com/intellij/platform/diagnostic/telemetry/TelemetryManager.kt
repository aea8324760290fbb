// Stand-in for the host: its tracers, from OpenTelemetry's global instance.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer

object TelemetryManager {
  fun getTracer(scope: String): Tracer = GlobalOpenTelemetry.getTracer(scope)
}
