/*
 * Prepares and starts the unattended remote-development host. `premain` runs first: it reads a
 * setting through a reflective call and may fall back to a config-file check to pick a new-UI
 * value. It then overrides the UI for this session if needed and switches the manager into
 * unattended mode. `start` then applies initial settings through further reflective calls, and
 * imports default config only if `premain` set `needsToStoreNewUiInStart`. It then parses the
 * `-p`/`-l` options, records restart arguments, and initializes unattended mode inside a telemetry
 * span. Every text literal comes from `decodeString`, which reads a table that `unpackStrings`
 * fills when the object initializes.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.HiddenCalls
import com.jetbrains.rdserver.ports.FixedPortSource
import com.jetbrains.rdserver.ports.PortSource
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlin.io.path.exists

@Suppress("DEPRECATION")
object UnattendedStarterUtil {
  private val logger: Logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  /**
   * Must run before `start`, because `start` reads the flag this method may set.
   */
  internal fun premain() {
    val seed = 87548847078903L
    // The value lookup is resolved indirectly through a method id
    val lookupArguments = HiddenCalls.arguments(decodeString(-233697810 - 15576, 233697810 + 7269, seed.toInt()))
    val lookupMethod = HiddenCalls.method(4544799194962189211L, seed)
    val rawValue = try {
      lookupMethod.invoke(null, *lookupArguments) as String?
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception raised inside the invoked method rather than the reflection
      // wrapper, so callers see the real failure.
      throw e.targetException
    }
    // A null result means the setting gave no decision, which sends control to the config-file
    // fallback below.
    var enableNewUi = UnattendedModeManagerImpl.toBooleanWithNumerics(rawValue)

    if (enableNewUi != null)
      logger.info(decodeString(-233697810 - 15575, -233697810 - 29939, seed.toInt()) + enableNewUi +
                  decodeString(-233697810 - 15578, 233697810 + 30638, seed.toInt()))
    else {
      // When this file under the config directory is missing, the new UI is turned on; when it
      // exists, `enableNewUi` stays null and nothing is overridden.
      val configFile = PathManager.getConfigDir().resolve(decodeString(-233697810 - 15577, 233697810 + 20901, seed.toInt()))
      if (!configFile.exists()) {
        enableNewUi = true
        logger.info(decodeString(-233697810 - 15579, -233697810 - 17100, seed.toInt()))
      }
    }

    // The override happens only when the chosen value differs from the current UI, and only then
    // is a default-config import scheduled for `start`.
    if (enableNewUi != null && enableNewUi != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(enableNewUi)
      needsToStoreNewUiInStart = true
    }

    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  /**
   * Makes up to three reflective calls to the same method id, each with two decoded arguments; the
   * first runs only when `shouldTrustAllProjects` is set. Any failure inside a call is unwrapped
   * and propagates out of `start`.
   */
  private fun setupInitialConfiguration() {
    val seed = 30603308401906L
    logger.info(decodeString(-1666423980 - -1217, -1666423980 - 10379, seed.toInt()))
    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      val trustArguments = HiddenCalls.arguments(
        decodeString(-1666423980 - -1216, -1666423980 - 6374, seed.toInt()),
        decodeString(-1666423980 - -1223, 1666423980 + 4526, seed.toInt()),
      )
      val trustMethod = HiddenCalls.method(-9099883288282340874L, seed)
      try {
        trustMethod.invoke(null, *trustArguments)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    val firstArguments = HiddenCalls.arguments(
      decodeString(-1666423980 - -1222, 1666423980 + 1550, seed.toInt()),
      decodeString(-1666423980 - -1221, 1666423980 + 2968, seed.toInt()),
    )
    val firstMethod = HiddenCalls.method(-9099883288282340874L, seed)
    try {
      firstMethod.invoke(null, *firstArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val secondArguments = HiddenCalls.arguments(
      decodeString(-1666423980 - -1220, -1666423980 - -1979, seed.toInt()),
      decodeString(-1666423980 - -1227, -1666423980 - 24308, seed.toInt()),
    )
    val secondMethod = HiddenCalls.method(-9099883288282340874L, seed)
    try {
      secondMethod.invoke(null, *secondArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }


  /**
   * Written only by `premain` and read once by `start`.
   */
  private var needsToStoreNewUiInStart = false

  internal suspend fun start(defaultPort: PortSource, args: List<String>, overrideOptionSet: Options? = null) {
    val seed = 33029488056170L.toInt()
    if (application.isHeadlessEnvironment)
      IconManager.activate(null)

    setupInitialConfiguration()

    CustomInstallPathHelper.checkPath()

    if (needsToStoreNewUiInStart) {
      // Runs on the EDT with any modality, so the import is not held back by an open modal dialog.
      // Passing `false` keeps existing settings rather than replacing them with imported ones.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        ApplicationConfigImporter.importDefaultConfigIfNeeded(overwriteExistingByImported = false)
      }
    }

    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
    // With the common options, parsing stops at the first non-option and leaves the rest as plain
    // arguments. With a caller-supplied option set, an unknown option makes the parser throw
    // instead.
    val commandLine = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)

    // A non-numeric `-p` value throws `NumberFormatException`; without `-p` the caller's default
    // port source is used.
    val portSource = commandLine.getOptionValue('p')?.let { FixedPortSource(it.toInt()) } ?: defaultPort
    // `getByName` may do a name lookup and throws `UnknownHostException` on an unresolvable value;
    // null means no listen address was given.
    val listenInetAddress = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }
    // On restart, pass the listen address and port on to the main application as well
    val ideArgs = mutableListOf(decodeString(-1189591320 - -(-19277).toChar().code, 1189591320 - (-23366).toChar().code, seed)).apply {
      commandLine.getOptionValue('l')?.let { listenAddress ->
        add(decodeString(-1189591320 - -(-19278).toChar().code, -1189591320 - -(-31140).toChar().code, seed))
        add(listenAddress)
      }
      commandLine.getOptionValue('p')?.let { port ->
        add(decodeString(-1189591320 - -(-19279).toChar().code, 1189591320 - (-22090).toChar().code, seed))
        add(port)
      }
    }
    Restarter.setMainAppArgs(ideArgs)

    val spanBuilder = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decodeString(-1189591320 - -(-19280).toChar().code, -1189591320 - -31969, seed))

    // A cancellation is rethrown without marking the span, any other failure marks it as ERROR,
    // and the span is ended on every path.
    val span = spanBuilder.startSpan()
    try {
      span.makeCurrent().use {
        UnattendedModeManagerImpl.getInstance().initUnattendedMode(listenInetAddress, portSource)

        // The `!!` throws if no link exists after initialization, and that failure is recorded on
        // the span as an error.
        val rdAddress = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
        @Suppress("TestOnlyProblems")
        println(decodeString(-1189591320 - -(-19275).toChar().code, -1189591320 - -20834, seed) + rdAddress)
        logger.info(decodeString(-1189591320 - -(-19276).toChar().code, -1189591320 - -(-29281).toChar().code, seed) + rdAddress)
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
  }

  /**
   * Returns only the arguments left after the remote-dev options are consumed. For example,
   * `["-p", "5990", "proj"]` gives `["proj"]`. Because parsing stops at the first non-option,
   * `["proj", "-p", "1"]` is returned whole.
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()
    val cmd = parser.parse(options, args.toTypedArray(), true)
    return cmd.args
  }

  /**
   * Builds two options, `p` and `l`, and each takes exactly one argument; `start` and
   * `stripRemoteDevArguments` both read them by these short names.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val seed = 76510695432922L.toInt()
    return Options().apply {
      addOption(Option.builder("p")
                  .longOpt(decodeString(-147978030 + -(-17744).toChar().code, -147978030 + -(-21933).toChar().code, seed))
                  .desc(decodeString(-147978030 + -(-17743).toChar().code, -147978030 + -(-15694).toChar().code, seed))
                  .hasArg()
                  .argName(decodeString(-147978030 + -(-17742).toChar().code, -147978030 + -(-10613).toChar().code, seed))
                  .build())
      addOption(Option.builder("l")
                  .longOpt(decodeString(-147978030 + -(-17749).toChar().code, 147978030 + (-9925).toChar().code, seed))
                  .desc(decodeString(-147978030 + -(-17748).toChar().code, 147978030 + (-28590).toChar().code, seed))
                  .hasArg()
                  .argName(decodeString(-147978030 + -(-17747).toChar().code, -147978030 + -(-26401).toChar().code, seed))
                  .build())
    }
  }

  // Packed string table: two segments of chunks, each chunk masked with its segment key;
  // after the first chunk of a segment, every chunk is preceded by its length
  private val encodedStrings: Array<String?> = unpackStrings()
  /**
   * Lazily filled cache indexed by the same slot as `encodedStrings`, so each string is decoded at
   * most once.
   */
  private val decodedStrings = arrayOfNulls<String>(32)

  /**
   * Holds 256 entries, so any low byte of a first character (0–255) is a valid index.
   */
  private val keyTable = intArrayOf(
    229, 92, 244, 241, 208, 250, 83, 197, 70, 178,
    157, 103, 111, 58, 192, 180, 203, 84, 210, 232,
    164, 189, 18, 73, 155, 182, 86, 148, 101, 253,
    102, 34, 99, 45, 252, 158, 20, 31, 118, 24,
    143, 0, 239, 108, 132, 198, 131, 251, 115, 1,
    129, 51, 112, 63, 214, 76, 170, 186, 15, 130,
    173, 209, 166, 87, 184, 126, 81, 154, 104, 167,
    74, 95, 149, 88, 137, 215, 169, 14, 187, 151,
    9, 109, 96, 240, 49, 100, 56, 204, 185, 32,
    98, 6, 247, 136, 69, 200, 27, 94, 75, 82,
    39, 159, 28, 110, 48, 175, 61, 37, 144, 236,
    171, 199, 152, 235, 207, 77, 97, 255, 213, 161,
    119, 64, 248, 211, 68, 85, 121, 217, 220, 193,
    165, 219, 116, 13, 206, 188, 243, 26, 78, 249,
    223, 234, 190, 238, 127, 10, 17, 54, 202, 181,
    191, 80, 196, 237, 29, 177, 128, 225, 176, 50,
    105, 216, 133, 195, 79, 59, 135, 89, 134, 228,
    66, 91, 30, 38, 160, 2, 145, 117, 107, 57,
    205, 122, 36, 124, 52, 11, 212, 65, 231, 71,
    140, 16, 114, 41, 224, 254, 23, 40, 163, 55,
    35, 125, 5, 194, 44, 227, 245, 72, 179, 201,
    156, 53, 42, 226, 67, 222, 138, 25, 242, 141,
    19, 8, 168, 120, 162, 174, 150, 47, 142, 113,
    218, 139, 183, 21, 3, 147, 22, 146, 153, 221,
    106, 33, 4, 7, 90, 46, 43, 230, 60, 246,
    172, 62, 93, 233, 12, 123,
  )

  /**
   * Walks each segment, cutting a chunk of the current length and unmasking it, then reads the
   * next length from the character that follows. Slots are filled in order across both segments,
   * so slot numbers continue from the first segment into the second.
   */
  private fun unpackStrings(): Array<String?> {
    val masks = intArrayOf(5, 32, 81, 120, 83, 49, 69)
    val unpacked = arrayOfNulls<String>(32)
    var count = 0
    for ((packed, firstLength, key) in listOf(Triple("\u00b8\u00dd\u0004\u00d2\u00fe0\u00c6;\u0016\u00bb\u00bbk\u000f%\u00c7sC\u0005\u0083\u00d3D+\u0092l\u0018-\u00e0K\u000f\u0000\u009fj\u00eap\u0093\u00d2\u000bF\u0019\u0080\u0005\u00c7\u001b\u0093\u0088\u0001%q\u00be'\u009d\u00e7\u0085%M!5\u0086\u0024\u00c6Y\u00ebU\u00ef\u0088\u00ff\u00f5\u00b8>c[\u0011\u00df_\u00f6\u00f8\u00b2\u00de\u0082\u00dcy\u00b9\u008a\u00b8\u00b656\u00eb\u00aa\u0019\u0000\u00e7\u00fd\u00164\u0087)\u008f4\u00dd1\u00cf\u009f\u000e\u008a\u00a5\u00b7\u0087\u0008\u0016\u001aD^]\u008e\u0000/^f6B\u00a2\u008a\u00ad!@\u00af\u00f2\u00c2m\u0088\u001d\u00bb\u00cf\u001e\u00fd\u001dCD\u0016\u001a\u00ec4\u00c9R20\u00a7\u008c\u00ee\u00f1\u0089\u00c7\u00d1\u00b7\u00a6\u005c%Y\u0098\u00d5t:\u00c5\u0024&\u00b8\u00cfa\u00a41/1\u00244\u00b4BSO\u00bbv{(v\u00a1\u00cd\u0088\u00eb\u00d5\u00fd\u0015\u00d2\u00f0\u0003\u0010\u00dfs}\u00c3\u00a2\u00c6\u0012`q\u00c5\u00aa\u00d9\u00ef8\u00ee\u0019Ty\u00dd\u00b7u\u0085\u00d5K\u000d\u0004|\u00ddF)\u001d\u0010\u001b%Y\u00ac\u00d1\u00b0~\u00fd\u00f7\u00f0Qsx\u0022\u0019_\u005c\u0001\u0097\u0092\u00ca\u00ab\u009a\u0016\u005cjX\u005c\u00056\u00e2F\u00a9\u0082\u0016\u00bc\u0090\u00adQB\u00eaZ<}C\u0087\u0083>\u00c1A\u008a\u00eb2r\u00ee\u009d\u00cc\u0005%\u0015\u0024W\u00ce\u0000\u0000\u0000\u000d\u00bb\u00f8`rv \u00e8<\u0098@\u000f\u00f4\u009e\u000aH9\u00ab\u000d)\u0018\u00c5\u0003\u0001\u00eb\u0006\u0000U\u00be\u0086\u0015\u00af\u0013gh\u0010\u0011\u00f54\u00b2\u00bf\u00af=\u00bf\u00eeL\u00b3S\u00c7t\u00bby\u0000\u0000\u000b\u00a61\u00f8\u0001\u00b5fc\u00d7|%b\u000b\u0008r-i\u000fk4v\u0096\u0011?\u0000", 25, 21), Triple("\u00c9(\u00d5\u009e!\u00ab\u00b3\u001b\u0010!f\u0016\u0008G}\u00ce\u001fT\u0088\u00f2\u00afr\u00fa\u00cd\u00de\u00a4j\u00e5\u00e6\u00b0X\u00ff\u00f5pA{o\u00f6\u0004\u00b5\u0098Z\u0088\u0008t\u0015\u00fc\u00ff\u008fDIw-u(C\u00f2\u008d>5\u00c8V\u00b2}\u00d0\u00cd\u00b6\u00bb7\u0003b\u00c4)\u0004\u00d2Rb\u0085q\u00d57D\u001d\u0083`;\u00a0\u00b1m\u00ce\u00a1r\u009c\u00dc\u00cb<\u00ca\u0096\u0004\u00c0\u008e\u00eeJ\u0000", 4, 90))) {
      var position = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // The mask index restarts at 0 for every chunk; with segment key 21, position 8 uses
          // `masks[1]` = 32, so the character is xored with 21 xor 32 = 53.
          chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
        }
        unpacked[count++] = String(chars).intern()
        position += length
        // The loop stops once the position reaches the end of the packed text, so the final chunk
        // needs no trailing length.
        if (position >= packed.length) break
        length = packed[position].code
        position++
      }
    }
    return unpacked
  }

  private fun decodeString(index: Int, key: Int, seed: Int): String {
    // Only the low 16 bits are kept, so for example a combined value of 0x00010005 selects slot 5;
    // the result must fall within 0–31 to index the tables.
    val slot = (index xor seed xor 0xffffece1.toInt()) and 0xffff
    decodedStrings[slot]?.let { return it }
    val chars = encodedStrings[slot]!!.toCharArray()
    // Both running keys start from the key–seed mix minus an offset looked up from the first
    // character's low byte.
    val offset = keyTable[chars[0].code and 0xff]
    val mixed = key xor seed
    var evenKey = (mixed and 0xff) - offset
    // Wraps the difference into 0–255; for example, a low byte of 10 with offset 20 gives −10,
    // which becomes 246.
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) oddKey += 256
    // Even and odd positions each use their own running key
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // Rotates the 8-bit key right by 3 and xors it with the just-decoded character, so each
        // position depends on every earlier one of the same parity. For example, key 1 becomes 32
        // xor that character.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    // Later calls for this slot return the cached text without using their key, so the first
    // decode decides the result.
    decodedStrings[slot] = decoded
    return decoded
  }
}
