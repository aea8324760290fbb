/*
 * Runs the showDialog and universal starters through the real command-line processor and checks
 * exit codes and printed output. Fresh config and system folders are set once before all tests.
 * captureOut collects the printed output, including output from work left on the EDT.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.ApplicationStarter
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

class ShowDialogAndUniversalStarterTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun dirs() = useFreshIdeDirs()
  }

  private fun commandLine(vararg args: String) =
    captureOut { CommandLineProcessor.processExternalCommandLine(args.toList(), null).future.await() }

  /**
   * The cast runs when each test instance is built, so a different starter registered under this
   * name fails every test.
   */
  private val universal = ApplicationStarter.findStarter("remoteDevHostUniversal") as UnattendedHostUniversalStarter

  @Test
  fun `showDialog opens the settings for its name`() {
    val (result, out) = commandLine("showDialog", "settings")
    assertEquals(0, result.exitCode)
    assertContains(out, "Settings dialog of Default")
  }

  @Test
  fun `each other dialog name reaches its own host call`() {
    val (plugins, pluginsOut) = commandLine("showDialog", "plugins")
    assertEquals(0, plugins.exitCode)
    assertContains(pluginsOut, "Settings page of Default: Plugins")
    val actions = listOf("vcsCheckout", "newProject", "openProject").map { name ->
      val (result, out) = commandLine("showDialog", name)
      assertEquals(0, result.exitCode)
      out.lines().single { it.startsWith("Action run: ") }
    }
    // Three distinct "Action run" lines show that each dialog name maps to its own action.
    assertEquals(3, actions.toSet().size)
  }

  @Test
  fun `an unknown or missing dialog name shows the error and ends with code 1`() {
    // A missing name takes the same error path as an unknown one.
    for (args in listOf(arrayOf("showDialog", "nope"), arrayOf("showDialog"))) {
      val (result, out) = commandLine(*args)
      assertEquals(1, result.exitCode)
      assertTrue(result.message!!.startsWith("Unknown dialog: "))
      assertContains(out, "Error dialog")
    }
    // The message names the unknown dialog.
    assertEquals("Unknown dialog: nope", commandLine("showDialog", "nope").first.message)
  }

  @Test
  fun `the universal starter prints the join link and starts the named starter`() {
    val args = listOf("remoteDevHostUniversal", "--port", "0", "showDialog", "settings")
    val (_, out) = captureOut {
      universal.premain(args)
      universal.start(args)
    }
    // The link is read from the manager afterwards, so it must be the one printed during the
    // captured calls.
    assertContains(out, UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!)
    assertContains(out, "Settings dialog of Default")
  }

  @Test
  fun `without a starter name the universal starter starts the plain IDE`() {
    val (_, out) = captureOut { universal.start(listOf("remoteDevHostUniversal", "--port", "0")) }
    assertContains(out, "IDE started with []")
  }

  @Test
  fun `a later universal command line is stripped and handed on`() {
    // The universal options are dropped and "showDialog bad" is handled, so that error message
    // comes back.
    val (result, _) = commandLine("remoteDevHostUniversal", "--port", "5", "showDialog", "bad")
    assertEquals("Unknown dialog: bad", result.message)
  }
}
