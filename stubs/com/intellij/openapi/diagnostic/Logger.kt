// Stand-in for the host: its logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)

  fun trace(message: String) = delegate.finer(message)
  fun debug(message: String) = delegate.fine(message)
  fun info(message: String) = delegate.info(message)
  fun warn(message: String) = delegate.warning(message)
  fun error(message: String, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)

  companion object {
    init {
      if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4\$s %3\$s: %5\$s%6\$s%n")
    }

    // Uses the bare class name as the logger name, unlike the platform, which prefixes it with #.
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

interface ControlFlowException
