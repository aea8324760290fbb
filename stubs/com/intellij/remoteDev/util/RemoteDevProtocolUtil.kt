// Stand-in for the host: the links that a client follows to join this host over SSH.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("idePath" to idePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://remote-dev.example/connect#" + encode(params)

  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev-client://connect#" + encode(params)

  private fun encode(params: Map<String, String>) =
    params.entries.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
}
