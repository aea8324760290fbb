/*
 * Starts the IDE as a non-headless unattended host and turns its launch arguments into a running
 * host with printed connection links. `premain` and `start` run shared preparation first, then
 * `openProjectIfNeeded` sends the same arguments through `processExternalCommandLine`. That method
 * parses options, initializes unattended mode, logs and prints the links, and then either
 * postpones the welcome frame or opens a project. Any nonzero exit code makes the application exit
 * afterwards. Message texts and option names come from a companion table that is unpacked at class
 * initialization and decoded slot by slot on first use, so every companion property that calls
 * `decodeString` must be declared after the unpacking `init` block.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.getApplication
import com.jetbrains.codeWithMe.model.HiddenCalls
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.ConnectionLinksService
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.FixedPortSource
import com.jetbrains.rdserver.ports.PortSource
import com.jetbrains.rdserver.ports.PortSources
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException

open class UnattendedHostStarter : IdeStarter() {
  /**
   * Subclasses return a non-null name to have `start` log a warning that mentions it before
   * startup continues; the default `null` skips the warning.
   */
  protected open val legacyCommandName: String?
    get() = null

  /**
   * Port source used when no `p` option is given; it is also handed to
   * `UnattendedStarterUtil.start`.
   */
  open val defaultPort: PortSource
    get() = PortSources.DEFAULT

  /**
   * The shared unattended preparation runs before the base class's own `premain`.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  /**
   * Declared `final`, so no subclass can turn this starter into a headless one.
   */
  final override val isHeadless: Boolean
    get() = false

  /**
   * The order is fixed: the optional warning, then `UnattendedStarterUtil.start` with the shared
   * `cliOptions`, and only then the base class start.
   */
  override suspend fun start(args: List<String>) {
    // `toInt()` keeps the low 32 bits of this constant, and that value is passed as the key to
    // each `decodeString` call in the method.
    val key = 14727874738418L
    if (legacyCommandName != null) {
      // The two decoded pieces surround the legacy name inside one warning line.
      logger.warn(decodeString(431875650 - 21320, -431875650 - 2283, key.toInt()) + legacyCommandName +
                  decodeString(431875650 - 21321, -431875650 + 16879, key.toInt()))
    }
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  /**
   * Signals frame creation inside a telemetry span, starts the usage trigger on the given scope
   * without waiting for it, and then processes the launch arguments as an external command line
   * with no current directory.
   */
  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    val key = 111033600615962L
    span(decodeString(106035630 + 53865, 106035630 + 61186, key.toInt())) {
      publisher.appFrameCreated(args)
    }
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    // Returns 0 on success or 3 when startup throws, and the help path also returns through here.
    // Exceptions that escape the telemetry block propagate out of this call instead.
    val result = processExternalCommandLine(args, currentDirectory = null)

    // The direct link is read through `!!`, so it must already exist at this point. It is used
    // only for the success callback below.
    val tcpLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!

    // Connection is initialized
    if (result.exitCode == 0) {
      // The callback receives the application-wide lifetime, so anything bound to it lives until
      // the application shuts down.
      onConnectionInitialized(getApplication().getLifetime(), tcpLink)
    }

    result.message?.let { message ->
      logger.info(message)
      // The message goes both to the log and to standard output, so a launching script can read
      // it.
      println(message)
    }

    if (result.exitCode != 0) {
      // The exit is queued with `invokeLater` rather than called directly. The flags request a
      // forced exit that counts as already confirmed, with no restart.
      getApplication().invokeLater { getApplication().exit(true, true, false) }
    }
  }

  /**
   * Returning true lets the platform route external command lines to `processExternalCommandLine`.
   */
  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  /**
   * Pairs an option value, which is never null, with an optional message. `error` is set only when
   * the value had to be worked out because the option was absent. The caller collects these
   * messages into the list that `prettyPrintLinks` receives.
   */
  private class OptionWithError(
    val value: String,
    val error: String? = null,
  )

  /**
   * Runs in two phases. First it parses and validates options and initializes unattended mode
   * inside a telemetry span, printing the links. Then, after the span has ended, it applies the
   * optional dialog setting and either opens the project or postpones the welcome frame.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val key = 112839727749723L

    /**
     * Builds one message from the exception text and the full stack trace, prints it to stderr
     * between two banner lines, logs it, and returns exit code 3 with that message.
     */
    fun reportStartupException(e: Throwable): CliResult {
      val reportKey = 57012699410219L
      val message = decodeString(1303491150 + 37576, 1303491150 + 40219, reportKey.toInt()) + e.message +
                    decodeString(1303491150 + 37577, -1303491150 - 22631, reportKey.toInt()) + e.stackTraceToString()
      System.err.println(decodeString(1303491150 + 37574, 1303491150 + 37782, reportKey.toInt()))
      System.err.println(message)
      System.err.println(decodeString(1303491150 + 37575, 1303491150 + 50261, reportKey.toInt()))
      logStartupException(e)
      return CliResult(3, message)
    }

    /**
     * A `ParseException` is turned into a help-plus-error result instead of being thrown, so
     * unknown or malformed options end the run before any initialization.
     */
    val parser = DefaultParser()
    val cliResult: CommandLine =
      try {
        parser.parse(cliOptions, args.toTypedArray())
      }
      catch (e: ParseException) {
        return printHelpAndExitWithError(
          decodeString(-1947962340 - 33736, -1947962340 - 37356, key.toInt()),
          cliOptions
        )
      }

    /**
     * This flag also returns help straight away, so nothing after this point runs when it is
     * present.
     */
    @Suppress("SpellCheckingInspection")
    if (cliResult.hasOption(decodeString(-1947962340 - 33735, -1947962340 - 42873, key.toInt()))) {
      return printHelpAndExitWithError(
        decodeString(-1947962340 - 33730, 1947962340 + 46436, key.toInt()),
        cliOptions
      )
    }

    logger.info(decodeString(-1947962340 - 33729, 1947962340 + 57940, key.toInt()))

    val unattendedModeManager = UnattendedModeManagerImpl.getInstance()

    /**
     * The `p` value goes through `toInt()`. A non-numeric value throws `NumberFormatException`,
     * which is not caught in this method.
     */
    val remoteDevPort: PortSource = cliResult.getOptionValue('p')?.let { FixedPortSource(it.toInt()) } ?: defaultPort

    /**
     * `InetAddress.getByName` may resolve a host name here. When `l` is absent the address stays
     * null and is passed as-is to `initUnattendedMode`.
     */
    val listenAddress = cliResult.getOptionValue('l')?.let { InetAddress.getByName(it) }

    /**
     * Host and user always produce a value. Only when they were derived rather than given does
     * their message land in `errorList`.
     */
    val host = getSshLinkHost(cliResult)
    val errorList: MutableList<String> = mutableListOf()
    if (host.error != null) {
      errorList.add(host.error)
    }

    val user = getSshLinkUser(cliResult)
    if (user.error != null) {
      errorList.add(user.error)
    }

    /**
     * When the option is absent, the port falls back to 22 and a message is added to `errorList`.
     * For example, with no such option the SSH link uses port 22 and the printed links carry one
     * extra note. A non-numeric value throws from `toInt()`.
     */
    val port = if (cliResult.getOptionValue(decodeString(-1947962340 - 33732, -1947962340 - 44668, key.toInt()))?.toInt() == null) {
      val message = decodeString(-1947962340 - 33731, 1947962340 + 32926, key.toInt())
      logger.trace(message)
      errorList.add(message)
      22
    }
    else {
      cliResult.getOptionValue(decodeString(-1947962340 - 33726, -1947962340 - 37676, key.toInt()))?.toInt()!!
    }

    // Projects are not opened when the option is given or no project path argument follows the command
    val skipProjectOpening = cliResult.hasOption(decodeString(-1947962340 - 33725, 1947962340 + 59297, key.toInt())) ||
                             cliResult.args.size <= 1

    /**
     * Position 0 is the command itself, position 1 the project path and position 2 the source
     * path. For example, `[cmd, proj]` gives projectPath `<cwd>/proj` and sourcePath null, and
     * `skipProjectOpening` is false because the size is 2. Four or more entries throw.
     */
    val positionalArgs = cliResult.args
    if (positionalArgs.size > 3) throw IllegalStateException(decodeString(-1947962340 - 33728, 1947962340 + 53600, key.toInt()))
    /**
     * Relative paths are made absolute against the process working directory; an absent argument
     * stays null.
     */
    val projectPath = positionalArgs.getOrNull(1).ensureAbsolutePath()
    val sourcePath = positionalArgs.getOrNull(2).ensureAbsolutePath()

    /**
     * The span is started by hand so the `finally` below can end it on every path and the `catch`
     * can mark failures.
     */
    val startTelemetrySpan = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decodeString(-1947962340 - 33753, 1947962340 + 53723, key.toInt()))
      .startSpan()

    try {
      // `use` closes the context scope when the block ends, including on the early `return` below.
      startTelemetrySpan.makeCurrent().use {
        val directConnectionDetails =
          try {
            unattendedModeManager.initUnattendedMode(listenAddress, remoteDevPort)
          }
          catch (e: Throwable) {
            // This early return yields exit code 3 without marking the span as an error; `finally`
            // still ends it.
            return reportStartupException(e)
          }

        // The process id goes to standard output as well as to the log.
        val pid = ProcessHandle.current().pid()
        println(decodeString(-1947962340 - 33750, -1947962340 - 60132, key.toInt()) + pid)
        logger.info(decodeString(-1947962340 - 33749, 1947962340 + 37619, key.toInt()) + pid)
        // Only the `second` component of the returned address pair is logged.
        logger.info(decodeString(-1947962340 - 33752, -1947962340 - 42141, key.toInt()) + directConnectionDetails.address.second)
        // The join token is a credential and is not written to the log
        logger.info(decodeString(-1947962340 - 33751, -1947962340 - 58747, key.toInt()) + "***")
        // The direct link must be non-null once `initUnattendedMode` has returned, or `!!` throws.
        val remoteDevDirectLink = unattendedModeManager.remoteDevDirectLink()!!
        logger.info(decodeString(-1947962340 - 33746, -1947962340 - 36657, key.toInt()) + remoteDevDirectLink)
        val homeDirectory = PathManager.getHomePath()
        logger.info(decodeString(-1947962340 - 33748, 1947962340 + 45169, key.toInt()) + homeDirectory)
        if (projectPath == null) {
          logger.info(decodeString(-1947962340 - 33744, -1947962340 - 51354, key.toInt()))

          // With no project path, only the direct link is printed, along with any collected
          // errors.
          prettyPrintLinks(remoteDevDirectLink, null, null, errorList)
        }
        else {
          logger.info(decodeString(-1947962340 - 33747, -1947962340 - 60437, key.toInt()) + projectPath)

          // Both URLs are built from the same parameter set, so they always point at the same
          // home, project, host, port and user.
          val sshLinkConnectionDetails = SshLinkConnectionDetails(
            homeDirectory, projectPath, host.value, port, user.value
          )
          val link = RemoteDevProtocolUtil.createHttpUrl(sshLinkConnectionDetails.toParams())
          logger.info(decodeString(-1947962340 - 33742, 1947962340 + 39073, key.toInt()) + link)
          val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(sshLinkConnectionDetails.toParams())
          logger.info(decodeString(-1947962340 - 33741, -1947962340 - 42606, key.toInt()) + gatewayLink)

          // The links are published before they are printed.
          ConnectionLinksService.getInstance().publishLinks(link, gatewayLink)

          prettyPrintLinks(remoteDevDirectLink, link, gatewayLink, errorList)
        }
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without setting an error status, so it is not recorded as a
      // failed span.
      throw e
    }
    catch (e: Throwable) {
      // Any other failure marks the span as `ERROR` and propagates out of this method rather than
      // becoming exit code 3.
      startTelemetrySpan.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      startTelemetrySpan.end()
    }

    /**
     * Every throwable in this second phase becomes exit code 3 through `reportStartupException`.
     */
    try {
      // Reads a text setting through a reflective call and shows a notice when it is enabled
      val flagArguments = HiddenCalls.arguments(decodeString(-1947962340 - 33743, 1947962340 + 46335, key.toInt()))
      // The resolved method is invoked with a null receiver, so it has to be static.
      val flagReader = HiddenCalls.method(-7440377827834299337L, key)
      val flagValue =
        try {
          flagReader.invoke(null, *flagArguments) as String?
        }
        catch (e: InvocationTargetException) {
          // Unwrapping passes the method's own exception, not the reflection wrapper, to the outer
          // catch.
          throw e.targetException
        }
      // Only an explicit `true` shows the dialog; `false` and `null` skip it. `invokeAndWait`
      // blocks this coroutine until the dialog is dismissed.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(flagValue) == true) {
        getApplication().invokeAndWait {
          val dialogKey = 63447346759441L
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = decodeString(2089911150 - 54861, -2089911150 + 50390, dialogKey.toInt()),
            title = decodeString(2089911150 - 54860, 2089911150 - 37644, dialogKey.toInt()),
            options = arrayOf(decodeString(2089911150 - 54862, -2089911150 + 60886, dialogKey.toInt())),
            icon = null,
            doNotAskOption = null,
          )
        }
      }

      if (skipProjectOpening || projectPath == null) {
        // With no project to open, the welcome frame is postponed on the UI thread and the method
        // still returns OK.
        getApplication().invokeLater { LuxHostService.getInstance().postponeWelcomeFrameShowing() }
      }
      else {
        // Status renewal starts before the project is opened.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = unattendedModeManager.openProject(projectPath)
        // The source path is stored on the opened project even when it is null.
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, sourcePath)
        logger.info(decodeString(-1947962340 - 33706, 1947962340 + 55679, key.toInt()) + projectPath +
                    decodeString(-1947962340 - 33705, 1947962340 + 48064, key.toInt()) + project.basePath)
      }
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }

    return CliResult.OK
  }

  /**
   * Subclass hook with an empty default. It is called only after an exit code of 0, with the
   * application lifetime and the direct link.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {
  }

  /**
   * An explicit option wins and has no error. Otherwise the detected address is used, and a note
   * saying it was inferred is kept as the error. If detection throws, it is logged (a warning for
   * `IllegalStateException`, an error otherwise), no error text is kept, and a decoded default
   * address is returned.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val key = 132374364232590L
    var hostAddress: String? = cliResult.getOptionValue(decodeString(-822726390 - 49000, -822857460 + 65381, key.toInt()))
    if (hostAddress != null) {
      return OptionWithError(hostAddress)
    }
    var error: String? = null
    try {
      hostAddress = getSshHostAddress()
      error = decodeString(-822726390 - 49001, 822726390 + 50326, key.toInt()) + hostAddress +
              decodeString(-822726390 - 49002, 822857460 - 53251, key.toInt())
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decodeString(-822726390 - 48987, 822857460 - 55784, key.toInt()) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decodeString(-822726390 - 48988, 822726390 + 50145, key.toInt()), e)
    }
    return OptionWithError(hostAddress ?: decodeString(-822726390 - 48989, 822726390 + 58057, key.toInt()), error)
  }

  /**
   * Mirrors `getSshLinkHost` for the user name. The option value wins; otherwise the detected name
   * comes with a note, or a decoded default comes with no note when detection throws.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val key = 37741560657373L
    var userName: String? = cliResult.getOptionValue(decodeString(1683069870 - 64431, 1683069870 - 57093, key.toInt()))
    if (userName != null) {
      return OptionWithError(userName)
    }
    var error: String? = null
    try {
      userName = getUserName()
      error = decodeString(1683069870 - 64438, -1683069870 + 54168, key.toInt()) + userName +
              decodeString(1683069870 - 64437, -1683069870 + 46558, key.toInt())
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decodeString(1683069870 - 64436, 1683069870 - 43557, key.toInt()) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decodeString(1683069870 - 64435, -1682938800 - 64352, key.toInt()), e)
    }
    return OptionWithError(userName ?: decodeString(1683069870 - 64458, -1683069870 + 41785, key.toInt()), error)
  }

  /**
   * The branches are tried in order and the first match wins. The two control-flow cases are
   * logged with a fixed message and no throwable, while any other exception is logged together
   * with its stack trace.
   */
  private fun logStartupException(t: Throwable) {
    val key = 4591757350373L
    when (t) {
      is ProcessCanceledException -> logger.error(decodeString(437249520 + 55789, -437249520 - 56015, key.toInt()))
      is ControlFlowException -> logger.error(decodeString(437249520 + 55790, 437380590 - 60849, key.toInt()))
      else -> logger.error(decodeString(437249520 + 55791, 437249520 + 42921, key.toInt()), t)
    }
  }

  companion object {
    // Encoded string table, unpacked once when the class is initialized
    private val encodedStrings: Array<String?>
    /**
     * A lazy cache that parallels the 62-slot encoded table. A slot is filled the first time
     * `decodeString` hits it and reused afterwards.
     */
    private val decodedStrings = arrayOfNulls<String>(62)

    /**
     * The two packed texts fill one 62-entry table: the first starts at slot 0 with mask 23, and
     * the second continues at the returned count with mask 27. More entries than slots would
     * throw.
     */
    init {
      val table = arrayOfNulls<String>(62)
      val count = unpackStrings("XV(o\u000dW\u00a3\u000e\u000dX\u00db;\u00f6T/\u009fU\u0008,\u000b\u005c1\u00e0qT=p\u008eJ\u00b2\u00d2\u001c \u007fsx\u008ek^\u0002B\u0084\u0014\u00fd\u0017:W\u009b\u00d4\u0096'6\u00e7b\u00a1\u0004d\u00f6\u00888;\u00feX\u0000\u000f\u00ba\u00de5\u00df\u0099%0\u00ee\u00179\u0090I\u009eS/\u0000!?\u0001\u0003Y\u00f9Q\u000f\u00a7\u00d2\u0005O\u0010\u005c\u001df\u0010\u0010\u0094t\u00c2\u00ff\u00f6\u00ba#\u00f3\u0016A)\u000f\u00bb\u0080\u0012Z\u00044\u008e\u00d0T\u000e\u000an3H\u00944\u0081\u00a9\u001ePW\u0084\u00a3\u005c,\u0014\u00adC^be\u008ac\u0005\u00bfuD\u00d4\u00cc\u000e,D\u00b4\u00ed\u00b6\u00b0S\u00f8\u008fW\u00b1\u00f8\u00e7\u0082\u0022\u0090=\u008b\u00ddA6\u001b7vV{\u00d5\u0082\u0009\u000b\u0003\u00f6J\u00b3v\u00ec\u00b3\u000c\u008d\u00f6{", 4, 23, table, 0)
      unpackStrings("'kG\u00c5gO?\u00f0\u00e4_z1\u0080\u00b2(\u00ebJ\u0081\u000a\u00adH\u00bf\u0095\u00ffH|[\u001d\u000b\u0093c\u00e5\u00baW68`\u009e\u00b1\u009b\u0096d+\u000b\u00fe>x'\u00bd\u00f3Gb\u009e\u00b6\u0094\u0012.\u00dac\u009c\u00c6#2\u00dd\u00be-\u00db[MwVQ\u00d5\u00b8=\u0006D\u00a3\u009b%\u008a\u00d5\u008a&\u00b4#\u0002\u0091yc\u009e\u0003\u00b2\u001e\u00d7\u0004I&\u00e9h>\u00db\u0086}FyD\u00c7%q\u00acu\u00fa0k\u00ff\u00b85\u00d2p\u00a1\u0099\u000be\u008a\u008d\u00c8hW\u0009l\u00e1+\u00ab\u00de\u00ee\u0000\u0000\u0019.9\u00adA2\u000b\u000d#x:?~i\u00e6\u009cV\u0007\u0094\u00ff\u0080\u0009\u0010\u00bf{g\u0000\u0000\u0015\u0018BO.n\u00e6\u0086\u009e\u0009\u008dy\u008f\u00d88\u0002%8x\u00a7\u00e9\u00c7\u0005\u0083\u0093\u00bc\u0099\u00c5\u0013U2\u00ce\u00c7\u001f\u00d0\u009c8\u00afV\u00a0>\u000a\u00cb\u00e5j\u0098\u00faw\u000c\u00e7\u00f9DbR'\u00de\u009a#\u00e9&\u0000\u000b\u00aa\u00c8\u00edDg\u00fb~\u001f\u00ff\u00a8h\u0000\u0010\u00bd3I0w\u0017|\u0097\u00b1\u007f:1s\u0002\u0087)\u000e\u00b8\u00c5\u00f0_G\u0013\u008a\u00a2\u00c4\u00c3#\u00e3\u0018\u00e6\u000b\u00a7\u00ca3f&FV\u00a8\u00fa^\u00c8\u000d=\u00e57\u0089r0\u0012\u007f\u0010\u00b2\u009cq\u0009\u0019(\u00f3\u00e2\u0099\u0005\u00cb\u00c2\u00b9\u00cd\u00a0\u0002\u008f&\u0022|?.\u001d\u00ac\u00bd\u00d7\u0015\u0018Qd\u001bK'\u0005\u0086#\u00f7+\u00b8\u00b8M\u0014\u0093\u00c5\u00bf\u00a5\u008e\u00eb\u009c\u00b59\u0090;\u00f6f\u0080\u00ef\u0089\u000f!T5+\u00b4\u001e\u00a0\u00b4]UL\u00f3q\u001c\u00ee\u0010\u00a1\u00c1\u00abd\u00e7\u00ea\u0024\u00f7\u00c6\u0004T\u0087s%\u00a4a\u0000\u0000\u0000\u000b;\u00de\u00c0;\u00aap\u00a5\u000a\u00c2\u00a1\u001f\u001ey\u00f2\u008c\u00f6\u0006)\u0009<\u0003\u00c6\u0086\u0002\u001f\u00d4\u00db'4\u0018\u00c5\u009e\u00b1\u00d9\u00aa5\u00b3\u00aa\u00b9\u00a9[\u0083\u000e\u00a8\u0001\u00c8\u00db\u00c3\u0010\u00ebr'9\u0018\u0016\u0090\u00cd&\u0022\u00f8q\u008f\u00b1\u00c8\u0000jTE\u00ddW\u009b\u0099\u0014\u0088\u0005\u000e?\u00fe\u0085|0\u0018\u0016\u00f6h\u00f7\u00dfzi\u00d7\u0009\u00cb\u00b1,\u000ej\u001aV0*A\u00c6\u000fG'm\u00bbSs\u00eb\u00c0\u00d9\u0089\u0000w\u00c8\u00a9\u00de\u009f\u0007\u0000p;\u0004\u001a\u0095\u0083\u00f1\u000b\u00a4\u008e31\u00d41j?'\u00af:\u001eM\u00a3\u000a\u00dc\u00cbp\u0018\u008e\u00f5VX\u0010\u00c4\u0096\u00a0o[\u0011(\u00bf\u000c\u00fd\u001d\u00b1E:g\u00bb\u0080\u00c1\u000e\u00e1\u00fc\u00e1d\u00e6\u00e7O\u008c\u00b3\u00e6\u008a\u00ed\u00c2\u00b2 \u001c\u007f\u0014}\u00f0\u00c4c\u00e92s[Xs\u0081/\u000e\u00b4\u00cdd\u009a\u0016\u0000\u008al\u008f\u00da\u001f\u00c1\u00c2\u000fp\u00b9\u0017i\u00cee\u0007\u00fb\u000e\u00e5\u00e0\u008b.e0\u009e0\u00cboPD\u00f1\u00f7\u00c00\u0082\u0004\u00a4\u0017\u00fc8\u0014\u00bfO}\u00d0(\u00efP\u00e9\u001c\u00aa\u00d8\u0086\u00d9J\u00b5x\u00a2\u00ddF\u0082\u0017\u008f\u000c{\u00b8\u00e8\u00e2HH\u001f\u009e\u00b8\u0000\u00df\u0095\u0024k\u00deg,\u001c\u00f5w?\u000e\u00db\u00c9\u00f1\u0000\u00b9\u00f5b\u00aaK\u00c2\u001b\u00c7\u00fe\u00a2%F\u0009\u00a1\u00d56L\u00a3\u00b1R{o|\u0097\u00dc\u00f4\u0004\u0007'\u00a8eV\u0006\u00163R]\u001f\u00e8G\u00d8\u00cb\u00fa\u00bbk\u0091\u0084\u00f7\u0001M)\u00b1KC\u007fq\u00e9>\u0098F\u0016@\u00e3 \u000e-R\u009e{&\u00c5\u00edj+\u00cf\u00a8\u00cf\u0090ow\u0009'\u00c6\u00e17\u00ad\u00ab\u00ab\u00bec\u00cew\u0024*\u000c0\u0097\u001f\u00f4\u00e3;\u00ea6k:sF\u00cdH.\u0002+\u00802\u00c6\u0010\u0080H\u00b5\u00e3\u00d2\u00c0\u000bh\u00d1\u00aa!-l\u0005\u0018\u00ea\u0095~\u00ebV\u0091\u00b3W\u00d10\u00d2\u00b9\u0090\u00c4_x\u0007\u001b\u00bc\u00f0\u00df\u00a16\u00c0\u0017\u0011G\u0087\u00edx\u009c'\u00e1\u00cd\u00af\u0082\u00c4\u00a52\u009d\u008ev\u0017/8\u00c8\u0099\u0095\u0095\u00da]\u008aF\u00dc\u0092NM[\u0094+\u0001v4\u00f5\u00e0L?\u0013\u00ad8\u00f5\u008f=\u00d40\u0013\u009d\u009a\u00bfn\u00d5_\u00ce\u00d3y\u00aa}/\u00b0\u00b7u\u000fa\u008f`\u0097\u008b\u00d1:x\u009eQ\u008b4\u0086k\u00c9\u0000\u0009*5\u00c6\u00b1\u00d2m;\u00ee\u00c2\u000d8c\u0084{\u009a42\u00c5\u00e3\u00eb\u001a\u00f1\u0009", 43, 27, table, count)
      encodedStrings = table
    }

    /**
     * Computed during companion initialization, which is valid only because the unpacking `init`
     * block above has already run.
     */
    @JvmField
    val cliPrefix: String = decodeString(-692517283, 692508345, 56009976015976L.toInt())

    @JvmField
    val canonicalCommandName: String = decodeString(-692517284, 692509594, 56009976015976L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Built once and shared by both `start` and the parser in `processExternalCommandLine`.
     */
    @Suppress("SpellCheckingInspection")
    val cliOptions: Options

    init {
      cliOptions = buildNoLobbyStarterCliOptions()
    }

    /**
     * Null stays null; otherwise the path is resolved against the working directory, so `proj` run
     * in `/home/u` becomes `/home/u/proj`.
     */
    private fun String?.ensureAbsolutePath(): String? {
      return this?.let { Paths.get(it).toAbsolutePath().toString() }
    }

    // Reads length-prefixed entries from a packed text and unmasks each character
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, table: Array<String?>, start: Int): Int {
      // Each entry's characters are XORed with `mask xor entryMask(i % 7)`. With mask 23, position
      // 0 uses 23 xor 63 = 40 and position 1 uses 23 xor 46 = 57. After each entry, the next
      // character gives the length of the following entry. The function returns the next free
      // slot.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (mask xor entryMask(index % 7))).toChar()
        }
        table[count++] = String(chars).intern()
        offset += length
        // Stops once the offset reaches the end of the text. A length character that points past
        // the end makes `substring` throw.
        if (offset >= packed.length) {
          return count
        }
        length = packed[offset].code
        offset++
      }
    }

    /**
     * Per-position masks that repeat with a period of 7.
     */
    private fun entryMask(position: Int): Int = when (position) {
      0 -> 63; 1 -> 46; 2 -> 77; 3 -> 12; 4 -> 111; 5 -> 69
      else -> 74
    }

    // Looks up a table entry and decodes it with a rolling key, caching the result
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0x6a09) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The shift is taken from the still-encoded first character, before that character is
        // changed below.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = seed xor key
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        for (position in chars.indices) {
          // Even and odd positions use separate running bytes. After each character, its byte is
          // rotated right by 3 within 8 bits and XORed with the decoded character, so each output
          // character depends on all the earlier ones at the same parity.
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor low).toChar()
            low = ((low ushr 3 or (low shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor high).toChar()
            high = ((high ushr 3 or (high shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps a byte to the starting shift. The caller masks to 0..255, so 255 is the only input that
     * reaches the `else` branch, which yields 208.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 71; 1 -> 7; 2 -> 181; 3 -> 137; 4 -> 145; 5 -> 238; 6 -> 66; 7 -> 255
      8 -> 20; 9 -> 45; 10 -> 101; 11 -> 222; 12 -> 125; 13 -> 160; 14 -> 85; 15 -> 239
      16 -> 139; 17 -> 46; 18 -> 97; 19 -> 24; 20 -> 245; 21 -> 154; 22 -> 1; 23 -> 40
      24 -> 214; 25 -> 155; 26 -> 118; 27 -> 128; 28 -> 132; 29 -> 81; 30 -> 134; 31 -> 147
      32 -> 108; 33 -> 0; 34 -> 169; 35 -> 94; 36 -> 223; 37 -> 228; 38 -> 17; 39 -> 171
      40 -> 193; 41 -> 117; 42 -> 42; 43 -> 163; 44 -> 226; 45 -> 157; 46 -> 199; 47 -> 140
      48 -> 59; 49 -> 230; 50 -> 127; 51 -> 98; 52 -> 150; 53 -> 168; 54 -> 60; 55 -> 122
      56 -> 217; 57 -> 23; 58 -> 165; 59 -> 247; 60 -> 250; 61 -> 119; 62 -> 187; 63 -> 70
      64 -> 158; 65 -> 221; 66 -> 194; 67 -> 105; 68 -> 16; 69 -> 99; 70 -> 116; 71 -> 210
      72 -> 64; 73 -> 251; 74 -> 141; 75 -> 14; 76 -> 153; 77 -> 21; 78 -> 237; 79 -> 189
      80 -> 38; 81 -> 201; 82 -> 72; 83 -> 47; 84 -> 164; 85 -> 43; 86 -> 184; 87 -> 15
      88 -> 234; 89 -> 219; 90 -> 63; 91 -> 27; 92 -> 241; 93 -> 244; 94 -> 33; 95 -> 37
      96 -> 179; 97 -> 88; 98 -> 12; 99 -> 30; 100 -> 123; 101 -> 28; 102 -> 18; 103 -> 68
      104 -> 107; 105 -> 253; 106 -> 195; 107 -> 200; 108 -> 75; 109 -> 138; 110 -> 186; 111 -> 126
      112 -> 148; 113 -> 231; 114 -> 31; 115 -> 131; 116 -> 206; 117 -> 192; 118 -> 9; 119 -> 79
      120 -> 133; 121 -> 78; 122 -> 196; 123 -> 32; 124 -> 25; 125 -> 191; 126 -> 109; 127 -> 246
      128 -> 129; 129 -> 103; 130 -> 249; 131 -> 19; 132 -> 10; 133 -> 90; 134 -> 35; 135 -> 232
      136 -> 252; 137 -> 114; 138 -> 120; 139 -> 51; 140 -> 209; 141 -> 76; 142 -> 236; 143 -> 93
      144 -> 89; 145 -> 146; 146 -> 183; 147 -> 156; 148 -> 188; 149 -> 39; 150 -> 13; 151 -> 8
      152 -> 136; 153 -> 61; 154 -> 161; 155 -> 220; 156 -> 144; 157 -> 102; 158 -> 86; 159 -> 243
      160 -> 69; 161 -> 202; 162 -> 41; 163 -> 106; 164 -> 248; 165 -> 49; 166 -> 142; 167 -> 149
      168 -> 53; 169 -> 3; 170 -> 242; 171 -> 224; 172 -> 73; 173 -> 172; 174 -> 11; 175 -> 205
      176 -> 185; 177 -> 229; 178 -> 233; 179 -> 54; 180 -> 162; 181 -> 152; 182 -> 110; 183 -> 174
      184 -> 4; 185 -> 5; 186 -> 143; 187 -> 111; 188 -> 87; 189 -> 204; 190 -> 207; 191 -> 92
      192 -> 26; 193 -> 190; 194 -> 48; 195 -> 113; 196 -> 115; 197 -> 6; 198 -> 80; 199 -> 55
      200 -> 124; 201 -> 180; 202 -> 170; 203 -> 182; 204 -> 62; 205 -> 91; 206 -> 50; 207 -> 130
      208 -> 166; 209 -> 95; 210 -> 29; 211 -> 177; 212 -> 216; 213 -> 84; 214 -> 112; 215 -> 240
      216 -> 178; 217 -> 151; 218 -> 2; 219 -> 197; 220 -> 203; 221 -> 65; 222 -> 100; 223 -> 34
      224 -> 227; 225 -> 56; 226 -> 104; 227 -> 83; 228 -> 36; 229 -> 213; 230 -> 212; 231 -> 96
      232 -> 176; 233 -> 74; 234 -> 235; 235 -> 22; 236 -> 218; 237 -> 211; 238 -> 254; 239 -> 175
      240 -> 52; 241 -> 159; 242 -> 58; 243 -> 77; 244 -> 225; 245 -> 173; 246 -> 121; 247 -> 198
      248 -> 135; 249 -> 44; 250 -> 67; 251 -> 167; 252 -> 57; 253 -> 82; 254 -> 215
      else -> 208
    }
  }
}
