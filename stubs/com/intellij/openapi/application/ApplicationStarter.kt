// Stand-in for the host: application starters, found by id among the appStarter entries of META-INF/plugin.xml.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

interface ApplicationStarter {
  val isHeadless: Boolean get() = true

  /** 1 runs [main] on the EDT, 2 on the EDT in any modality, 3 off the EDT. */
  val requiredModality: Int get() = 1

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    CliResult(1, "The command line cannot be processed: $args")

  companion object {
    private val starters = ConcurrentHashMap<String, ApplicationStarter>()

    // Reads every META-INF/plugin.xml on the class path and builds the matching starter through
    // its no-argument constructor, unlike the platform, which takes starters from its appStarter
    // extension point.
    fun findStarter(id: String): ApplicationStarter? = starters[id] ?: run {
      val loader = ApplicationStarter::class.java.classLoader
      for (url in loader.getResources("META-INF/plugin.xml")) {
        val entries = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
          .getElementsByTagName("appStarter")
        for (i in 0 until entries.length) {
          val entry = entries.item(i) as Element
          if (entry.getAttribute("id") == id) {
            val starter = loader.loadClass(entry.getAttribute("implementation")).getDeclaredConstructor().newInstance()
            return starters.putIfAbsent(id, starter as ApplicationStarter) ?: starter
          }
        }
      }
      null
    }
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  final override fun main(args: List<String>) = throw UnsupportedOperationException("Use start")

  abstract suspend fun start(args: List<String>)
}
