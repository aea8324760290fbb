/*
 * Starts the IDE as an unattended remote-development host and then hands the remaining command
 * line to another application starter. Arguments are cleaned by dropping the first one and
 * stripping remote-dev options, and the new first argument names the delegate, with IdeStarter as
 * the fallback. Both premain and start run the host setup from UnattendedStarterUtil before
 * delegating.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.KnownPortSource
import com.jetbrains.rdserver.ports.PortSource
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {

  open val defaultPort : PortSource = KnownPortSource.UNATTENDED_HOST
  private fun getCleanedArguments(args: List<String>): List<String> {
    // The first argument is dropped, so after stripping, the delegate's name sits at index 0.
    return UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()
  }

  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    val delegateStarterName = args.getOrNull(0)
    // An empty list, or a name that findStarter does not resolve, falls back to IdeStarter.
    val delegateStarter = if (delegateStarterName != null) ApplicationStarter.findStarter(delegateStarterName) else null
    return delegateStarter ?: IdeStarter()
  }

  override val isHeadless: Boolean get() = false

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanedArguments = getCleanedArguments(args)
    getDelegateStarter(cleanedArguments).premain(cleanedArguments)
  }

  open suspend fun beforeDelegatingInStart(args: List<String>) {
  }

  override suspend fun start(args: List<String>) {
    // Host setup gets the arguments before remote-dev options are stripped, so it can still read
    // them.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val cleanedArguments = getCleanedArguments(args)
    // Subclass hook that runs after host setup and before the delegate is chosen.
    beforeDelegatingInStart(cleanedArguments)
    val delegateStarter = getDelegateStarter(cleanedArguments)
    if (delegateStarter is ModernApplicationStarter) {
      delegateStarter.start(cleanedArguments)
    } else {
      // 2 runs on the EDT in any modality, 3 keeps the caller's context, everything else runs on the EDT
      val dispatcher = when (delegateStarter.requiredModality) {
        3 -> {
          EmptyCoroutineContext
        }
        2 -> {
          Dispatchers.EDT + ModalityState.any().asContextElement()
        }
        else -> {
          Dispatchers.EDT
        }
      }
      // Older starters expose only a blocking main, so it runs inside the context chosen above.
      withContext(dispatcher) {
        delegateStarter.main(cleanedArguments)
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val cleanedArguments = getCleanedArguments(args)
    // Waits for the command's future, so the returned CliResult is the finished outcome.
    return CommandLineProcessor.processExternalCommandLine(cleanedArguments, currentDirectory).future.await()
  }
}
