/*
 * Test helpers. captureOut swaps System.out for a buffer around a suspending block and restores it
 * even when the block throws. useFreshIdeDirs points the IDE config and system paths at new
 * temporary folders.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.util.getApplication
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlinx.coroutines.runBlocking

/** Runs the block, waits for what it left on the EDT, and returns its result with what it printed. */
fun <T> captureOut(block: suspend () -> T): Pair<T, String> {
  val saved = System.out
  val buffer = ByteArrayOutputStream()
  System.setOut(PrintStream(buffer, true))
  try {
    val result = runBlocking { block() }
    // The empty invokeAndWait lets work already queued on the EDT finish, so its output lands in
    // the buffer before the buffer is read.
    getApplication().invokeAndWait {}
    return result to buffer.toString()
  }
  finally {
    System.setOut(saved)
  }
}

fun useFreshIdeDirs() {
  for (kind in listOf("config", "system")) System.setProperty("idea.$kind.path", Files.createTempDirectory(kind).toString())
}
