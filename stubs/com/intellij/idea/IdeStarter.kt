// Stand-in for the host: the plain IDE starter, whose start opens the projects of the command line.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.getApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

open class IdeStarter : ModernApplicationStarter() {
  override val isHeadless: Boolean get() = false

  override suspend fun start(args: List<String>) = coroutineScope {
    openProjectIfNeeded(args, getApplication(), this, object : AppLifecycleListener {})
  }

  protected open suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope,
                                                 publisher: AppLifecycleListener) {
    // Opens nothing and only calls the listener and prints, where the host opens the command-line
    // projects or shows its welcome frame.
    publisher.appFrameCreated(args)
    println("IDE started with $args")
  }
}
