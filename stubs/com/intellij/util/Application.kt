// Stand-in for the host: the one application of this process, and the host's restart arguments.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.Logger

@get:JvmName("application")
val application: Application by lazy { Application() }

fun getApplication(): Application = application

object Restarter {
  var mainAppArgs: List<String> = emptyList()
    private set

  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
    Logger.getInstance(Restarter::class.java).info("Arguments for a restart: $args")
  }
}
