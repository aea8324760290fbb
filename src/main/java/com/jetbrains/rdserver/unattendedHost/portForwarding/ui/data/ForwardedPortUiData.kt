/*
 * Holds the editable UI state for one forwarded-port row and builds that row's table controls from
 * reactive properties. When a ForwardedPort is in forwardedPortProperty, reset copies it into the
 * name, description and target-port properties, and edits to name and description are written back
 * to the port's presentation. updateStateDependentData turns socket state into a
 * PortForwardingStatus. Each status change re-runs reset and swaps the element inside the
 * local-port grid between an error label, an editable text box and a link, and the status icon and
 * tooltip follow. Validators check port text against validPortsRange and against ports already
 * forwarded for the controller session, and a failed check sets hasError.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import javax.swing.Icon
import org.jetbrains.annotations.Nls

/**
 * Subclasses supply the prefixes, the port properties and the two port controls. Subscriptions
 * made by the constructor and by reset hang off lifetime, while those made in asLineInTable use
 * the row lifetime passed in.
 */
abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {

  /**
   * Shared by all rows: two lookup tables, the packed string pools with their decode caches, the
   * logger, the icons and the port-range check.
   */
  companion object {
    /**
     * Has 256 entries, one for each value of a character's low byte. decodeEntry reads the entry
     * for the first encoded character to get the shift it subtracts from both rolling keys for the
     * 40-entry pool.
     */
    private val stringKeyTable = intArrayOf(
      136, 44, 249, 130, 20, 232, 86, 64, 228, 254, 83, 147, 248, 55, 184, 138,
      121, 74, 192, 143, 148, 170, 113, 30, 115, 49, 1, 243, 34, 47, 185, 6,
      227, 238, 222, 61, 151, 220, 103, 54, 123, 209, 212, 8, 210, 165, 118, 219,
      109, 33, 43, 126, 27, 17, 18, 9, 116, 206, 132, 80, 75, 186, 36, 182,
      234, 77, 207, 159, 128, 155, 53, 167, 171, 152, 180, 150, 251, 204, 176, 98,
      127, 229, 69, 174, 46, 146, 183, 99, 85, 71, 142, 187, 137, 101, 195, 105,
      102, 40, 72, 114, 166, 48, 197, 240, 92, 70, 58, 139, 65, 129, 177, 208,
      76, 178, 239, 154, 164, 29, 199, 78, 198, 21, 3, 56, 35, 90, 235, 156,
      157, 39, 52, 110, 22, 250, 0, 246, 216, 88, 153, 97, 32, 122, 95, 5,
      189, 25, 107, 2, 144, 223, 38, 124, 202, 217, 203, 79, 106, 140, 50, 84,
      11, 63, 125, 172, 162, 62, 67, 163, 81, 66, 215, 82, 179, 91, 57, 73,
      161, 218, 23, 120, 175, 205, 87, 168, 7, 89, 253, 100, 255, 224, 231, 26,
      236, 200, 51, 149, 233, 145, 237, 158, 94, 190, 10, 252, 117, 108, 193, 188,
      194, 19, 211, 244, 24, 60, 104, 242, 68, 96, 13, 93, 141, 226, 42, 225,
      14, 4, 12, 230, 241, 135, 247, 160, 191, 28, 59, 15, 112, 133, 173, 245,
      221, 31, 213, 196, 134, 41, 181, 111, 131, 45, 119, 169, 16, 214, 201, 37
    )

    /**
     * Same role as stringKeyTable, but for the three entries decoded by decodeCompanionString.
     */
    private val companionKeyTable = intArrayOf(
      83, 112, 36, 142, 124, 222, 220, 186, 1, 178, 60, 125, 5, 210, 227, 130,
      34, 3, 182, 93, 105, 137, 235, 139, 219, 72, 52, 238, 237, 249, 213, 194,
      70, 199, 253, 158, 33, 42, 43, 126, 61, 196, 138, 77, 49, 166, 141, 251,
      71, 136, 84, 163, 111, 44, 191, 225, 127, 35, 21, 80, 132, 173, 149, 204,
      255, 55, 23, 123, 254, 226, 68, 200, 209, 100, 85, 27, 15, 134, 159, 174,
      40, 244, 108, 117, 231, 217, 63, 96, 113, 51, 187, 12, 65, 239, 38, 162,
      202, 4, 122, 148, 245, 17, 203, 31, 144, 179, 39, 58, 121, 19, 59, 241,
      32, 230, 157, 0, 94, 192, 75, 243, 165, 37, 156, 164, 129, 25, 47, 143,
      7, 89, 62, 146, 252, 66, 214, 56, 206, 110, 133, 167, 197, 150, 190, 53,
      79, 20, 198, 24, 106, 181, 229, 180, 170, 104, 205, 76, 10, 6, 152, 116,
      91, 46, 11, 207, 8, 41, 14, 232, 169, 201, 155, 247, 81, 189, 168, 240,
      95, 67, 188, 172, 2, 153, 114, 185, 216, 118, 107, 242, 102, 28, 13, 183,
      154, 224, 103, 88, 228, 29, 64, 171, 45, 120, 145, 151, 69, 161, 223, 109,
      250, 140, 147, 101, 246, 90, 234, 184, 195, 175, 215, 98, 208, 236, 128, 115,
      135, 50, 30, 78, 99, 16, 57, 221, 212, 86, 22, 233, 176, 26, 73, 18,
      119, 9, 248, 131, 160, 218, 54, 92, 87, 211, 74, 177, 97, 193, 48, 82
    )

    /**
     * Filled once when the class loads. The first unpackStrings call stores its segments from slot
     * 0 and returns the next free slot, and the second call starts there, so the two literals
     * together fill consecutive slots.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(40).also { strings ->
      val next = unpackStrings("^-C \u001exmH\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u000dv\u0094S(\u001c7W\u00c5\u001a\u00a8S\u008c\u00d0", 8, 20, intArrayOf(56, 92, 36, 81, 120, 26, 28), strings, 0)
      unpackStrings("h\u00d1\u00edr\u00eaJCI\u008b\u00cc\u009d\u008f\u0005;\u00d3\u005cf[\u000b\u00a5\u000b\u00f0\u00ef\u00b9\u00b8\u00c0xrbl\u000c\u00ca\u000d\u00bao\u001e\u0089x1\u00ec\u00c3qn\u0011\u000e\u00ac\u00c3\u00f5t\u00ef\u00ff\u0010\u00b5\u0093\u00bf\u00dd\u00d2\u0016\u0007\u00db\u00d4\u0000\u0000\u0000)4\u00ab\u00d8\u00b9\u00bd_9-P2\u00ec|\u008f0>1!\u0091\u0003\u001b\u0016\u00ae\u000eK\u00d0!\u0016\u00f1\u009bE\u00e4\u0095\u00fc)yM^t\u0098\u00e7O!\u000e\u0004\u00de\u009c\u0005\u000f\u0007r\u00fa\u0000^\u00e5\u009e\u0019\u00bbA\u009fF3>W\u0019\u009b\u00c6l\u0081\u0000\u00bf\u0093\u00923\u0092l\u0000\u0000\u0000\u0000\u0000\u0011\u0014\u00e6\u0080\u00bc\u001c\u00c6\u00f25\u00147\u008bIT\u0084\u00d7\u0089\u00ce\u0000\u0000\u0000\u0000\u0000/#\u00f2:\u0092\u00e1:\u00b2\u0081!\u00a7\u00c2\u00ceJf\u0086\u00fb6\u00c8\u00e10J\u00cb\u0085\u00e7\u00bd\u00b45V\u008eFS\u00a6\u00aa\u0022d\u009b\u00e7\u00b7\u00ba\u00a1\u00924\u0087\u00a7Z\u00bb\u00db4\u008dH\u00ef\u00c5[\u00d0\u00e5\u00dc\u00cb\u000c\u009f\u00bb\u00e1\u00c8\u00f3.\u0098r4g\u00f0!\u00d2\u00baW\u001fh#%\u00e8&s\u0004\u0098\u00b1\u00c3^T\u00a5\u001b\u0019t\u00aeQB\u0018q^\u00e6\u00a9j\u00aa5J\u0002\u0017\u008cD\u00f9\u0006\u00f9\u00b7\u00a8\u0010/\u0010Z\u00cd|_8\u00cc.\u00ef\u00081\u009f5\u00b1\u00f7\u00b3\u0001~\u00e7\u009c\u00b4\u009fC\u00aa\u001c\u00c1Vp\u0097\u0080\u008d9\u0092IF\u00dc\u00b6;\u0010-d\u0000\u0000\u0000\u0000", 12, 91, intArrayOf(56, 92, 36, 81, 120, 26, 28), strings, next)
    }
    /**
     * Decode cache parallel to encodedStrings; a null slot means that entry has not been decoded
     * yet.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    /**
     * A single packed literal, unpacked from slot 0 with its own key and mask.
     */
    private val companionEncodedStrings: Array<String?> = arrayOfNulls<String>(3).also { strings ->
      unpackStrings("'\u00b1#\u0086\u0081\u00ea\u0015\u00fa.Q_S\u00ab~\u00db\u0003\u0004\u00ab\u00e4\u000eAm\u001f\u00aa\u008dE\u009f\u00ae\u00e1HC\u00f6c\u0019\u000a\u00ff\u00dd\u00ffGk#^\u001d\u0091\u0085\u00fb\u00b5L\u001do`\u00cb\u0006rJ3>\u0099d0\u0009\u0085\u00e6\u00009:\u0002\u00e0\u00cc\u0012\u0003; s\u00aa\u00a2*\u009f!\u0088\u00f9\u00bd\u0008\u00b0o\u0006\u00c3\u00c6jE2WM-\u00cfye/Pr\u00dc\u001eD\u008a\u00e9\u00ee\u00eb\u00030W\u000a-\u00f1@\u0004-')\u00ea\u00bf\u0024\u00b7\u0090X\u00det\u0010\u00eay\u0080\u0083'w\u008a\u00fe\u007f\u00d9\u00fd\u00a6\u00c0+\u0013\u00a2\u0004\u0088\u001c\u0011\u007f\u00a13\u00e1\u00e1K1zG\u00c7", 59, 126, intArrayOf(90, 66, 112, 111, 48, 14, 63), strings, 0)
    }
    /**
     * Decode cache parallel to companionEncodedStrings.
     */
    private val companionDecodedStrings = arrayOfNulls<String>(3)

    private val logger: Logger = Logger.getInstance(Companion::class.java)
    private val errorIcon: Icon = AllIcons.General.BalloonError
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK
    /**
     * These custom getters rebuild the bundle message on every read; only the decoded key is
     * cached, by decodeEntry.
     */
    private val errorTooltipMessage: String
      get() = SplitBackendBundle.message(decodeCompanionString(206042040 + 38591, 206042040 + 52924, 126856360147099L.toInt()))

    private val forwardedStateTooltipMessage: String
      get() = SplitBackendBundle.message(decodeCompanionString(2107867740 - 6347, 2107867740 - 23763, 110112184425340L.toInt()))

    private val readOnlyTooltipText: String
      get() = SplitBackendBundle.message(decodeCompanionString(783929670 - 63028, 783798600 + 60837, 108878204824060L.toInt()))

    /**
     * Inclusive on both ends, so validPortsRange.first and validPortsRange.last themselves pass.
     */
    private fun isPortNumberValid(portNumber: Int): Boolean {
      val validPortRange = PortForwardingConfiguration.validPortsRange
      return portNumber >= validPortRange.first && portNumber <= validPortRange.last
    }

    // Splits a packed string into segments, each prefixed by its length, and unmasks every segment into the target.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, mask: IntArray, target: Array<String?>, start: Int): Int {
      // position is the next target slot to fill; the value returned is the slot after the last
      // one written.
      var position = start
      var length = firstLength
      // Starting at -1 lets the increment at the loop head land on index 0 the first time. On
      // later passes the same increment steps over the length character read at the bottom.
      var offset = -1
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with key combined with a seven-entry mask cycled by position,
          // so character 7 reuses mask[0].
          chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
        }
        target[position++] = String(chars).intern()
        offset += length
        // If the packed string ends right after a segment, the loop stops here. Otherwise the
        // character at offset gives the next segment's length.
        if (offset >= packed.length) return position
        length = packed[offset].code
      }
    }

    // Decodes a table entry on first use and caches the result.
    private fun decodeEntry(encoded: Array<String?>, decoded: Array<String?>, table: IntArray, indexMask: Int,
                            slot: Int, seed: Int, key: Int): String {
      // The slot argument becomes an array index by XORing it with key and the pool's fixed
      // indexMask and keeping 16 bits. The result must fall inside the pool or the lookup throws.
      val index = (slot xor key xor indexMask) and 0xffff
      // On a cache hit, the interned string stored by an earlier call is returned without
      // decoding.
      decoded[index]?.let { return it }
      val chars = encoded[index]!!.toCharArray()
      // Only the low byte of the first encoded character selects the table entry, so the table
      // index is always 0..255.
      val shift = table[chars[0].code and 0xff]
      val mixed = seed xor key
      // The even and odd keys start from the low and high byte of seed XOR key, minus the shift,
      // wrapped into 0..255. For example, a low byte of 30 with a shift of 200 gives -170 + 256 =
      // 86.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate rolling keys. After each character, its key is rotated
      // right by three bits within a byte and XORed with the decoded character. Every decoded
      // character therefore changes the key for the next character of the same parity, so decoding
      // must run front to back.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decoded[index] = result
      return result
    }

    /**
     * Callers pass slot, seed and key as arithmetic expressions; only their evaluated values
     * matter to decodeEntry.
     */
    private fun decodeString(slot: Int, seed: Int, key: Int): String =
      decodeEntry(encodedStrings, decodedStrings, stringKeyTable, 0x352e, slot, seed, key)

    private fun decodeCompanionString(slot: Int, seed: Int, key: Int): String =
      decodeEntry(companionEncodedStrings, companionDecodedStrings, companionKeyTable, 0x32ec, slot, seed, key)
  }

  /**
   * Holds the port this row shows, or null for a row with no port yet. Replacing a non-null port
   * triggers reset from init.
   */
  val forwardedPortProperty = Property(forwardedPort)
  /**
   * Its status drives the grid updates in createLocalPortWithUrl, and its icon is what the STATUS
   * column renders.
   */
  val statusProperty = PortForwardingStatusProperty()

  abstract val name: String
  abstract val targetPortPrefix: String
  /**
   * Written by reset from the port's targetPortNumber.
   */
  abstract val targetPortValueProperty: IProperty<String>
  abstract val counterpartPortPrefix: String
  /**
   * Written by updateStateDependentData when the socket is assigned a port.
   */
  abstract val counterpartPortValueProperty: IProperty<String>
  abstract val isReadOnly: Boolean

  /**
   * Both hooks receive the same grid and text box instances, so each subclass decides which
   * control appears in the target column and which in the counterpart column.
   */
  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  abstract val portToForwardOrNull: Int?
  abstract val preferedServerSocketPortNumberOrNull: Int?

  internal val remotePortValueProperty = Property("")

  /**
   * Shown in the Pending text box and as link text; updateRowAsExposed overwrites it with the
   * exposed URL.
   */
  @Nls
  internal val localPortValueProperty = Property("")
  val nameProperty: IProperty<String> = Property("")
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)
  val descriptionProperty: IProperty<String> = Property("")
  /**
   * Each reset calls next(), which ends the previous write-back subscription before a new one
   * starts, so edits reach only the current port's presentation.
   */
  private val nameLifetimes = SequentialLifetimes(lifetime)
  private val descriptionLifetimes = SequentialLifetimes(lifetime)
  /**
   * Set by updatePortStatus and updateRowAsReadonly, and streamed into the status icon's tooltip
   * by asLineInTable.
   */
  val tooltipProperty: Property<String?> = Property("")

  /**
   * Read-only view over myHasError. It starts false and is overwritten by whichever validated text
   * box reported last.
   */
  val hasError: IOptPropertyView<Boolean> get() = myHasError
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)

  init {
    // prev carries no value on the first notification and holds null when no port was set. Reset
    // therefore runs here only when a previously set port is replaced, and does nothing if the new
    // value is null.
    forwardedPortProperty.adviseWithPrev(lifetime) { prev, _ ->
      if (prev.asNullable != null) reset()
    }
  }

  abstract fun onReset(forwardedPort: ForwardedPort)
  /**
   * Copies the current port into the UI properties and re-binds the name and description
   * write-backs; a null port leaves every property untouched. onReset runs last, so subclasses see
   * the refreshed common properties.
   */
  fun reset() {
    forwardedPortProperty.value?.let { forwardedPort ->
      updateTargetPortValueProperty(forwardedPort)
      updateNameProperty(forwardedPort)
      updateDescriptionProperty(forwardedPort)
      onReset(forwardedPort)
    }
  }

  /**
   * Builds fresh controls on every call, tied to the given row lifetime, and returns only those
   * named in columns, in the set's iteration order. With null columns it returns an empty list,
   * but the controls and their subscriptions are still created.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    val statusIconControl = icon(lifetime, statusProperty.icon)
    // Tooltip changes made after this call reach the icon for as long as the row lifetime lives.
    tooltipProperty.flowInto(lifetime, statusIconControl.tooltip)


    val namePortControl = textBox(nameProperty, lifetime)

    // After lowercasing, only the first character is capitalized, so a prefix such as "LOCAL PORT"
    // reads "Local port". The counterpart prefix below stays fully lowercase.
    val targetPortTextControl = richText(targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
      .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

    val counterpartPortTextControl = richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
      .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val arrowControl = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))

    // The remote text box is created before createLocalPortWithUrl because that method disables it
    // on success, exposure and read-only.
    val remotePortTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
    val localPortUrlGrid = createLocalPortWithUrl(lifetime, remotePortTextBox, namePortControl)

    val targetPortControl = getTargetPortControl(localPortUrlGrid, remotePortTextBox)
    val counterpartPortControl = getCounterpartPortControl(localPortUrlGrid, remotePortTextBox)

    // The when covers every enum value, so adding a column value requires a branch here.
    return columns?.map { column ->
      when (column) {
        PortForwardingBackendControlCenterColumns.STATUS -> statusIconControl
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortTextControl
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortControl
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowControl
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortTextControl
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortControl
        PortForwardingBackendControlCenterColumns.NAME -> namePortControl
      }
    } ?: emptyList()
  }

  /**
   * For Assigned, the bound port is written into the counterpart property before status is set, so
   * status listeners already see that port. Setting status then re-runs reset and updatePortStatus
   * through the subscription in createLocalPortWithUrl.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val status = when (newState) {
      is ServerSocketPortState.Assigned -> {
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
      is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
    }

    statusProperty.status.set(status)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }


  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    // next() ends the subscription from the previous reset before the new one is made.
    val nameLifetime = nameLifetimes.next()
    // A null presentation name shows as an empty string.
    nameProperty.set(forwardedPort.presentation.name ?: "")
    // Edits flow back into this port's presentation until the next reset or the end of lifetime.
    nameProperty.advise(nameLifetime) { newName ->
      forwardedPort.presentation.name = newName
    }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    val descriptionLifetime = descriptionLifetimes.next()
    descriptionProperty.set(forwardedPort.presentation.description ?: "")
    descriptionProperty.advise(descriptionLifetime) { newDescription ->
      forwardedPort.presentation.description = newDescription
    }
  }

  /**
   * Mirrors sourcePortProperty into portToUpdateProperty, passing on only text that parses to a
   * port inside validPortsRange. Anything else, such as "abc" or a number outside the range,
   * clears the target to an empty string.
   */
  protected fun advisePortValueUpdate(lifetime: Lifetime, sourcePortProperty: IProperty<String>, portToUpdateProperty: IProperty<String>) =
    sourcePortProperty.advise(lifetime) { portString ->
      val resultPortValue = portString.toIntOrNull()?.let { portNumber ->
        if (isPortNumberValid(portNumber)) portString else ""
      } ?: ""
      portToUpdateProperty.set(resultPortValue)
    }

  /**
   * Returns the parsed port only when the text is an integer inside validPortsRange, and null
   * otherwise. The debug lambdas build their text only when debug logging is enabled.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val portNumber = portString.toIntOrNull()
    logger.debug { decodeString(-1517790600 - 29778, -1517790600 - 51165, 57143022048003L.toInt()) + portNumber }
    if (portNumber == null) {
      logger.debug { decodeString(-1517790600 - 29783, -1517790600 - 47773, 57143022048003L.toInt()) + portString }
      return null
    }
    val isPortValid = isPortNumberValid(portNumber)
    logger.debug {
      decodeString(-1517790600 - 29784, -1517790600 - 38682, 57143022048003L.toInt()) + portString +
      decodeString(-1517790600 - 29781, -1517790600 - 55464, 57143022048003L.toInt()) + isPortValid
    }
    if (!isPortValid) return null
    logger.debug { decodeString(-1517790600 - 29782, 1517790600 + 55482, 57143022048003L.toInt()) + portNumber }
    return portNumber
  }

  /**
   * Per-client reversed ports open through the controller session and are keyed by the local port;
   * every other configuration gets a link built from the remote port.
   */
  private fun createLocalUrlLink(lifetime: Lifetime, forwardedPort: ForwardedPort, localPortValue: String, remotePortValue: String): BeLink {
    if (forwardedPort.configuration.isPerClientReversedForwardedPort())
      return createReversePortLocalUrlLink(lifetime, localPortValue)

    return createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
  }


  /**
   * The link shows the local port as its text, but its target is a decoded prefix followed by the
   * remote port.
   */
  private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink =
    link(localPortValue, lifetime, decodeString(-611441550 - 65173, -611441550 - 46093, 140363214688483L.toInt()) + remotePortValue)

  /**
   * Instead of a URL, this link fires openUrlInBrowser on the controller session's port-forwarding
   * model, sending a decoded prefix followed by the local port.
   */
  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink =
    link(localPortValue, lifetime, action = {
      application.controllerSession.protocol.portForwardingModel.openUrlInBrowser
        .fire(decodeString(-1059569880 - 6902, 1059569880 + 12690, 31176108019975L.toInt()) + localPortValue)
    })

  /**
   * Each validation result updates myHasError, so any state other than passed marks the row as
   * having an error.
   */
  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox =
    textBox(portProperty, lifetime).withValidationRule(lifetime, getRemotePortTextBoxValidator()).also { remotePortTextBox ->
      remotePortTextBox.validationResult.advise(lifetime) { v -> myHasError.set(v.state != ValidationStates.validationPassed) }
    }

  /**
   * Returns a grid that starts empty and whose single element is replaced as status, port and
   * read-only flag change. The remote text box and name box are only disabled here, never
   * re-enabled.
   */
  protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {
    val portUrlGrid = horizontalGrid {

    }

    // Each status change first refreshes the port properties through reset, then rebuilds the grid
    // element, icon and tooltip from the new status.
    statusProperty.status.advise(lifetime) { newStatus ->
      reset()
      updatePortStatus(newStatus, remotePortValueTextBox, portUrlGrid)
    }
    // Exposed ports show their URL instead of a status-dependent element; any other port, or no
    // port, re-renders the current status.
    forwardedPortProperty.advise(lifetime) { forwardedPort ->
      if (forwardedPort != null && forwardedPort.configuration.isExposedPort()) {
        // The cast requires that isExposedPort() holds only for UrlExposure configurations; any
        // other type reaching here throws ClassCastException.
        updateRowAsExposed((forwardedPort.configuration as PortConfiguration.UrlExposure), remotePortValueTextBox, portUrlGrid)
      } else {
        updatePortStatus(statusProperty.status.value, remotePortValueTextBox, portUrlGrid)
      }
    }
    // Runs each time the flag becomes true within lifetime; clearing the flag does not re-enable
    // the controls.
    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, portUrlGrid, nameTextBox)
    }

    return portUrlGrid
  }

  /**
   * Non-numeric text and out-of-range numbers fail with different messages. The range message is
   * formatted with the value and the range's string form.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val portValue = portString.toIntOrNull()
    if (portValue == null) {
      return ValidationCheckResult(
        SplitBackendBundle.message(decodeString(-1429187280 + 42517, -1429187280 + 43447, 53415079104127L.toInt())),
        validationState = ValidationStates.validationError
      )
    }

    if (!isPortNumberValid(portValue)) {
      return ValidationCheckResult(
        PlatformSplitBundle.message(decodeString(-1429187280 + 42516, 1429187280 - 34543, 53415079104127L.toInt()),
                                    portValue, PortForwardingConfiguration.validPortsRange.toString()),
        validationState = ValidationStates.validationError
      )
    }
    return ValidationCheckResult(validationState = ValidationStates.validationPassed)
  }

  /**
   * Blank text passes, so the local port is optional. Otherwise the port must pass the range
   * checks and must not already be forwarded on the frontend side for this session.
   */
  open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult = { newValue: String ->
    if (newValue.isBlank()) {
      ValidationCheckResult(validationState = ValidationStates.validationPassed)
    } else {
      val result = validatePortString(newValue)
      if (result.states == ValidationStates.validationPassed) {
        val portValue = newValue.toIntOrNull()
        if (portValue == null) {
          ValidationCheckResult(
            SplitBackendBundle.message(decodeString(1288287030 + 4330, 1288287030 - 9235, 37066856067375L.toInt())),
            validationState = ValidationStates.validationError
          )
        } else {
          if (isFrontendPortAlreadyForwarded(portValue)) {
            ValidationCheckResult(
              SplitBackendBundle.message(decodeString(1288287030 + 4333, -1288287030 - 8884, 37066856067375L.toInt())),
              validationState = ValidationStates.validationError
            )
          } else {
            ValidationCheckResult(validationState = ValidationStates.validationPassed)
          }
        }
      }
      else result
    }
  }

  /**
   * Unlike the local validator, blank text fails here because it does not parse as a number.
   */
  open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult = { newValue: String ->
    val result = validatePortString(newValue)

    if (result.states == ValidationStates.validationPassed) {
      // toInt cannot throw here, because validatePortString has already parsed the same text
      // successfully.
      if (isBackendPortAlreadyForwarded(newValue.toInt())) {
        ValidationCheckResult(
          SplitBackendBundle.message(decodeString(826527420 + 21370, 826527420 + 21355, 533402490683L.toInt())),
          validationState = ValidationStates.validationError
        )
      } else {
        ValidationCheckResult(validationState = ValidationStates.validationPassed)
      }
    }
    else result
  }

  /**
   * Fetches the controller session's current ports on every validation call; any match from the
   * backend filter counts as a duplicate.
   */
  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    val existingForwardedPorts = PerClientPortForwardingManager.getInstance(application.controllerSession).getPorts()
    val matchingPairs = ForwardedPortsFilter.filterBackendForwardedPorts(existingForwardedPorts, port)
    return matchingPairs.isNotEmpty()
  }

  /**
   * Same lookup as isBackendPortAlreadyForwarded, but filtered on the frontend side of each
   * forwarded pair.
   */
  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    val existingForwardedPorts = PerClientPortForwardingManager.getInstance(application.controllerSession).getPorts()
    val matchingPairs = ForwardedPortsFilter.filterFrontendForwardedPorts(existingForwardedPorts, port)
    return matchingPairs.isNotEmpty()
  }

  /**
   * Chooses the grid element, icon and tooltip for a status, then publishes the tooltip and icon,
   * which the status column renders. Error shows a label, Pending an editable local-port text box,
   * and Success a link when a port is present.
   */
  private fun updatePortStatus(status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    var icon: Icon = errorIcon
    var tooltip: String = errorTooltipMessage
    val forwardedPort = forwardedPortProperty.value
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value
    when (status) {
      is PortForwardingStatus.Error -> {
        icon = errorIcon
        tooltip = errorTooltipMessage
        localPortWithUrlGrid.setElement(label(errorTooltipMessage))
      }

      is PortForwardingStatus.Pending -> {
        // The pending tooltip depends on the current port, which may be null.
        icon = status.defaultIcon
        tooltip = status.getMessage(forwardedPort)

        // This text box and its validation subscription are bound to the object's lifetime, not
        // the row lifetime passed to asLineInTable.
        localPortWithUrlGrid.setElement(textBox(localPortValueProperty, lifetime).withValidationRule(lifetime, getLocalPortTextBoxValidator()).also {
          it.validationResult.advise(lifetime) { v ->
            myHasError.set(v.state != ValidationStates.validationPassed)
          }
        })
      }

      is PortForwardingStatus.Success -> {
        // Once forwarding succeeds the remote port can no longer be edited, and no branch of this
        // method enables it again.
        remotePortValueTextBox.enabled.set(false)

        if (forwardedPort != null) {
          localPortWithUrlGrid.setElement(createLocalUrlLink(this.lifetime, forwardedPort, localPortValue, remotePortValue))

          // The port's presentation icon and tooltip take priority over the default forwarded icon
          // and message.
          icon = forwardedPort.presentation.icon ?: forwardedIcon
          tooltip = forwardedPort.presentation.tooltip ?: forwardedStateTooltipMessage
        }
      }
    }
    tooltipProperty.set(tooltip)

    statusProperty.icon.set(icon)
  }

  private fun updateRowAsReadonly(
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
    nameTextBox: BeTextBox,
  ) {
    // Read-only rows get the fixed read-only tooltip; the status icon is left as it was.
    tooltipProperty.set(readOnlyTooltipText)
    val forwardedPort = forwardedPortProperty.value
    if (forwardedPort != null)
      localPortWithUrlGrid.setElement(createLocalUrlLink(this.lifetime, forwardedPort, localPortValueProperty.value, remotePortValueProperty.value))

    // Disables the remote port box, the local grid and the name box, so none of the row's editable
    // fields accept input.
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  private fun updateRowAsExposed(
    portConfiguration: PortConfiguration.UrlExposure,
    remotePortValueTextBox: BeTextBox,
    localPortUrlGrid: BeGrid,
  ) {
    // The exposed URL becomes both the local port text and the link target.
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl))

    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }
}
