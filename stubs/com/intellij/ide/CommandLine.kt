// Stand-in for the host: the result of a command line, and the processor that hands an external command line
// to the starter named by its first word.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    val OK = CliResult(0, null)
  }
}

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val starter = args.firstOrNull()?.let { ApplicationStarter.findStarter(it) }
    val result = if (starter != null && starter.canProcessExternalCommandLine())
      starter.processExternalCommandLine(args, currentDirectory)
    else CliResult(1, "No starter processes the command line $args")
    return CommandLineProcessorResult(CompletableDeferred(result))
  }
}
