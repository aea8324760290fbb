/*
 * Starts, at most once per process, a daemon timer that writes a status file named after the
 * process id into the system folder. The file records the pid, the current direct link and the
 * time of the write. The link is re-read on every tick, so one that appears after the start shows
 * up in the next write.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.timer
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** Keeps a status file of this host in the system folder, renewed every minute, for tools that look for running hosts. */
object UnattendedHostRecentTrackingHelper {
  private val started = AtomicBoolean(false)

  fun startCommonStatusRenewal() {
    // compareAndSet makes repeated or concurrent calls return without starting a second timer.
    if (!started.compareAndSet(false, true)) return
    val pid = ProcessHandle.current().pid()
    val statusFile = PathManager.getSystemDir().resolve("unattended-host").createDirectories().resolve("$pid.status")
    // The first write happens at once and then every 60000 ms. Daemon threads do not keep the JVM
    // alive.
    timer("UnattendedHostStatusRenewal", daemon = true, period = 60_000) {
      val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()
      // Before the unattended mode is initialised, the link is written as "null".
      statusFile.writeText("pid=$pid\nlink=$link\ntime=${Instant.now()}\n")
    }
  }
}
