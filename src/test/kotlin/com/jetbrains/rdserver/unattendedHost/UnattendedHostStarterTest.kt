/*
 * Tests the remoteDevHost starter: listening and printing the join link, opening the project with
 * its source path, later command lines, usage errors, exit codes for bad paths, postponing the
 * welcome frame, and SSH details in links. Fresh IDE folders are set once for the class. The
 * manager service is shared, so a socket bound by one test stays bound for the others.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.Restarter
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.net.Socket
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

class UnattendedHostStarterTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun dirs() = useFreshIdeDirs()
  }

  /**
   * JUnit makes a new instance for each test, so each test gets its own empty project folder.
   */
  private val project = Files.createTempDirectory("project").toString()
  private val starter = ApplicationStarter.findStarter("remoteDevHost") as UnattendedHostStarter
  private val manager get() = UnattendedModeManagerImpl.getInstance()

  private fun process(vararg args: String) = captureOut { starter.processExternalCommandLine(listOf("remoteDevHost", *args), null) }

  /**
   * Counts only lines inside the frame: the frame's own lines are all stars and never start with
   * "* ".
   */
  private fun framedLines(out: String) = out.lines().filter { it.startsWith("* ") }

  @Test
  fun `the host listens, prints the join link and opens the project with its source path`() {
    val (_, out) = captureOut {
      starter.premain(listOf("remoteDevHost"))
      starter.start(listOf("remoteDevHost", "--listenOn", "127.0.0.1", "--port", "0", project, "/sources"))
    }
    val link = manager.remoteDevDirectLink()!!
    assertContains(out, link)
    // Connecting to the port taken from the link, the digits between ':' and "#jt=", proves the
    // socket is listening.
    Socket("127.0.0.1", Regex(""":(\d+)#jt=""").find(link)!!.groupValues[1].toInt()).close()
    // The restart arguments keep the options but drop the project and source paths.
    assertEquals(listOf("remoteDevHost", "--listenOn", "127.0.0.1", "--port", "0"), Restarter.mainAppArgs)
    assertEquals(project, service<ProjectManager>().openProjects.last().basePath)
    assertEquals("/sources", service<ProjectManager>().openProjects.last().getUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY))
    // The start also wrote the config-import file.
    assertTrue(PathManager.getConfigDir().resolve("early-access-registry.txt").exists())
  }

  @Test
  fun `a later command line opens its project and keeps the listening port`() {
    val (first, _) = process("--port", "0")
    val linkBefore = manager.remoteDevDirectLink()
    val other = Files.createTempDirectory("other").toString()
    val (result, out) = captureOut { CommandLineProcessor.processExternalCommandLine(listOf("remoteDevHost", other), null).future.await() }
    assertEquals(0, first.exitCode)
    assertEquals(0, result.exitCode)
    assertContains(out, "Project opened: $other")
    // An unchanged link shows that the later command line reused the bound socket instead of
    // binding a new one.
    assertEquals(linkBefore, manager.remoteDevDirectLink())
  }

  @Test
  fun `help and unknown options print the usage and end with code 1`() {
    for (option in listOf("--help", "--bogus")) {
      val (result, out) = process(option)
      assertEquals(1, result.exitCode)
      assertContains(out, "usage: ")
    }
  }

  @Test
  fun `a missing project folder ends the start with code 3 and opens nothing`() {
    val opened = service<ProjectManager>().openProjects.size
    val (result, _) = process(project + "/missing")
    assertEquals(3, result.exitCode)
    assertContains(result.message!!, "does not exist")
    // The project count is unchanged, so the failed start opened nothing.
    assertEquals(opened, service<ProjectManager>().openProjects.size)
  }

  @Test
  fun `more than two paths are refused`() {
    // More than two paths make the call throw instead of returning a CliResult.
    assertFailsWith<IllegalStateException> { process("one", "two", "three") }
  }

  @Test
  fun `without a project path or with skipProjectOpening the welcome frame is postponed`() {
    // No path at all, and a path together with skipProjectOpening, both lead to the postponed
    // welcome frame.
    for (args in listOf(arrayOf(), arrayOf("--skipProjectOpening", project))) {
      val (result, out) = process(*args)
      assertEquals(0, result.exitCode)
      assertContains(out, "Welcome frame postponed")
      assertFalse(out.contains("Project opened"))
    }
  }

  @Test
  fun `links carry the given SSH details and a line for each one not given`() {
    val (_, given) = process("--sshLinkHost", "devbox", "--sshLinkUser", "dev", "--sshLinkPort", "2222", "--skipProjectOpening", project)
    assertContains(given, "host=devbox&port=2222&user=dev")
    // When all SSH details are given, the frame holds just the three links.
    assertEquals(3, framedLines(given).size)
    val (_, missing) = process("--skipProjectOpening", project)
    // Missing details fall back to port 22 and the user.name property.
    assertContains(missing, "port=22&user=${System.getProperty("user.name")}")
    // Three links plus one error line for each of the three SSH options not given.
    assertEquals(6, framedLines(missing).size)
  }

  @Test
  fun `settings read true, false and numbers`() {
    assertEquals(listOf(true, true, false, false, null, null),
                 listOf("true", "1", "FALSE", "0", "yes", null).map { UnattendedModeManagerImpl.toBooleanWithNumerics(it) })
  }
}
