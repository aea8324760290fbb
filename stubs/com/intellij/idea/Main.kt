// Stand-in for the host: the IDE's main. Finds the starter named by the first argument, runs its premain and
// start, then hands each line read from standard input to the running IDE as an external command line.
package com.intellij.idea

import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.getApplication
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val arguments = args.toList()
  val starter = arguments.firstOrNull()?.let { ApplicationStarter.findStarter(it) } ?: run {
    System.err.println("No starter named ${arguments.firstOrNull()}")
    exitProcess(2)
  }
  runBlocking {
    try {
      starter.premain(arguments)
      // Runs main on the runBlocking thread whatever requiredModality says, where the host runs it
      // on or off the EDT as requiredModality asks.
      if (starter is ModernApplicationStarter) starter.start(arguments) else starter.main(arguments)
    }
    catch (e: Exception) {
      System.err.println("The IDE failed to start: $e")
      exitProcess(1)
    }
    while (true) {
      val words = readlnOrNull()?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: break
      if (words.isEmpty()) continue
      val result = CommandLineProcessor.processExternalCommandLine(words, System.getProperty("user.dir")).future.await()
      println("Exit code: ${result.exitCode}" + (result.message?.let { ", message: $it" } ?: ""))
    }
  }
  getApplication().exit(true, true, false)
}
