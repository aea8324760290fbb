/*
 * Helpers for the remote-host command line: they add options to the common remote-mode set, print
 * usage and return exit code 1, find the local host name and user name for SSH links, and print
 * the links inside a frame of stars. Failed lookups become IllegalStateException, so callers get
 * one exception type.
 */
@file:Suppress("DEPRECATION")

package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import java.net.InetAddress
import java.net.UnknownHostException
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

internal fun buildNoLobbyStarterCliOptions(): Options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions().apply {
  addOption(Option.builder().longOpt("sshLinkHost").hasArg().argName("host").desc("Host name in the SSH links").build())
  addOption(Option.builder().longOpt("sshLinkUser").hasArg().argName("user").desc("User name in the SSH links").build())
  addOption(Option.builder().longOpt("sshLinkPort").hasArg().argName("port").desc("SSH port in the links").build())
  addOption(Option.builder().longOpt("skipProjectOpening").desc("Start without opening the project").build())
  addOption(Option.builder().longOpt("help").desc("Print this help").build())
}

/**
 * Nothing exits the process here: code 1 with a null message is handed back as the CliResult for
 * the caller to return.
 */
internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  println(message)
  HelpFormatter().printHelp("${UnattendedHostStarter.canonicalCommandName} [options] [PROJECT_PATH [SOURCE_PATH]]", options)
  return CliResult(1, null)
}

internal fun getSshHostAddress(): String =
  try {
    InetAddress.getLocalHost().hostName
  }
  catch (e: UnknownHostException) {
    // A host name that cannot be resolved becomes an IllegalStateException that keeps the original
    // exception as its cause.
    throw IllegalStateException(e.message, e)
  }

/**
 * A blank property counts as missing, so an empty user name never reaches a link.
 */
internal fun getUserName(): String = System.getProperty("user.name")?.takeIf { it.isNotBlank() }
                                     ?: throw IllegalStateException("user.name is not set")

internal fun prettyPrintLinks(directLink: String, httpLink: String?, clientLink: String?, errors: List<String>) {
  // Null links are dropped, and error lines come after the links. The frame is 4 wider than the
  // longest line, so a 20-character line gives 24 stars.
  val lines = listOfNotNull("Join link: $directLink", httpLink?.let { "HTTP link: $it" }, clientLink?.let { "Client link: $it" }) + errors
  val frame = "*".repeat(lines.maxOf { it.length } + 4)
  println(frame)
  lines.forEach { println("* $it") }
  println(frame)
}
