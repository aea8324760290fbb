/*
 * Holds the host's unattended-mode state: a flag, a server socket bound on first initialisation,
 * and the connection details (bound address, port and random join token) from which the direct
 * link is built. remoteDevDirectLink returns null until initUnattendedMode has succeeded.
 * openProject checks the folder before handing it to the project manager. The companion gives the
 * service instance, a project user-data key and a lenient boolean parser for environment settings.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rdserver.ports.PortSource
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import kotlin.io.path.isDirectory

/**
 * Keeps the host in unattended mode: a listening socket that clients join with the token of the direct link.
 */
class UnattendedModeManagerImpl {
  /**
   * Holds the address and port the socket actually bound, together with the token a client must
   * put in the link.
   */
  class DirectConnectionDetails(val address: Pair<InetAddress, Int>, val joinToken: String)

  private var unattendedMode = false
  /** The listening socket, open for as long as the host runs. */
  private var serverSocket: ServerSocket? = null
  /**
   * Null until initUnattendedMode first succeeds. Once set, later calls return it early.
   */
  private var connectionDetails: DirectConnectionDetails? = null

  fun setUnattendedMode(enabled: Boolean) {
    unattendedMode = enabled
    logger.info("Unattended mode: $enabled")
  }

  /** Binds the listening socket once (loopback when no address is given); later calls return the same details. */
  @Synchronized
  fun initUnattendedMode(listenAddress: InetAddress?, port: PortSource): DirectConnectionDetails {
    // The early return sits inside the synchronized method, so concurrent calls bind only one
    // socket.
    connectionDetails?.let { return it }
    // Backlog is 50. Port 0 lets the system choose, and the chosen port is read back through
    // localPort below. If binding throws, connectionDetails stays null and a later call tries
    // again.
    val socket = ServerSocket(port.port, 50, listenAddress ?: InetAddress.getLoopbackAddress())
    serverSocket = socket
    // 24 random bytes encode to 32 URL-safe Base64 characters with no padding, so the token fits
    // unescaped in the link fragment.
    val token = ByteArray(24).also { SecureRandom().nextBytes(it) }
    return DirectConnectionDetails(socket.inetAddress to socket.localPort, Base64.getUrlEncoder().withoutPadding().encodeToString(token))
      .also { connectionDetails = it }
  }

  fun remoteDevDirectLink(): String? = connectionDetails?.let {
    val host = it.address.first.hostAddress.let { address -> if (':' in address) "[$address]" else address }
    "tcp://$host:${it.address.second}#jt=${it.joinToken}"
  }

  fun openProject(path: String): Project {
    val projectDir = Path.of(path)
    // Throws before the project manager is touched, so a missing folder opens nothing.
    if (!projectDir.isDirectory()) throw NoSuchFileException(path, null, "the project folder does not exist")
    return service<ProjectManager>().loadAndOpenProject(projectDir)
  }

  companion object {
    private val logger = Logger.getInstance(UnattendedModeManagerImpl::class.java)

    /**
     * Project user-data key; the starter tests read the source-path argument back from the opened
     * project under it.
     */
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("UNATTENDED_HOST_PROJECT_LINK")

    /** Whether every project is trusted without asking, from the environment variable UNATTENDED_HOST_TRUST_ALL_PROJECTS. */
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getenv("UNATTENDED_HOST_TRUST_ALL_PROJECTS")) == true

    fun getInstance(): UnattendedModeManagerImpl = service()

    /**
     * Ignores case and surrounding whitespace: " TRUE " gives true, "0" gives false, and "yes" or
     * null gives null.
     */
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }
  }
}
