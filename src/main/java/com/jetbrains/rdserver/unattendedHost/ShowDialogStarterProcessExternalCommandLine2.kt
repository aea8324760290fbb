/*
 * Maps a dialog name passed in from the command line to an IDE action and reports the outcome as a
 * CliResult. execute first switches on the name's hash code, then confirms with an exact string
 * match. A match either opens a settings view for the default project or asks the starter to
 * invoke a named action. Anything else shows an error dialog and returns exit code 1. All literal
 * strings come from a table that the companion's init builds once, and decryptString decodes and
 * caches them on first use.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.getApplication

/**
 * requestedDialog may be null; starter is used only to invoke actions by identifier.
 */
internal class ShowDialogStarterProcessExternalCommandLine2(private val requestedDialog: String?, private val starter: ShowDialogStarter) {

  @Suppress("IncorrectDispatcher")
  suspend fun execute(): CliResult {
    // toInt keeps only the low 32 bits of the Long constant, and every decryptString call in this
    // class passes that same value.
    val key = STRING_KEY.toInt()
    // The safe call makes a null name produce a null subject, so no branch matches and control
    // reaches the error dialog.
    when (requestedDialog?.hashCode()) {
      // The equality check guards against a different string that shares this hash code; if it
      // fails, the when ends without returning.
      1434631203 -> if (requestedDialog == decryptString(-1563047371, 1563062610, key)) {
        val project = getApplication().serviceAsync<ProjectManager>().defaultProject
        // The true argument is passed to getConfigurableGroups, and the resulting groups are
        // spread as varargs into the settings dialog for the default project.
        ShowSettingsUtil.getInstance().showSettingsDialog(
          project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
        return CliResult.OK
      }

      335852236 -> if (requestedDialog == decryptString(-1563047369, -1563049299, key)) {
        // The argument decoded here is an action identifier, and it differs from the dialog name
        // compared on the line above.
        starter.invokeAction(decryptString(-1563047364, 1563046216, key))
        return CliResult.OK
      }

      -475629664 -> if (requestedDialog == decryptString(-1563047372, 1563058089, key)) {
        val project = getApplication().serviceAsync<ProjectManager>().defaultProject
        // A fresh configurable is created for each request, so its UI resources belong to this
        // call alone.
        val pluginManagerConfigurable = PluginManagerConfigurable()
        try {
          // The finally block releases the configurable's UI resources even when editConfigurable
          // throws.
          ShowSettingsUtil.getInstance().editConfigurable(project, pluginManagerConfigurable)
        }
        finally {
          pluginManagerConfigurable.disposeUIResources()
        }
        return CliResult.OK
      }

      285418841 -> if (requestedDialog == decryptString(-1563047370, 1563051419, key)) {
        starter.invokeAction(decryptString(-1563047361, -1563051392, key))
        return CliResult.OK
      }

      -506137233 -> if (requestedDialog == decryptString(-1563047375, 1563056790, key)) {
        starter.invokeAction(decryptString(-1563047362, -1563036631, key))
        return CliResult.OK
      }
    }

    // When requestedDialog is null, a second decoded string is substituted as the message
    // argument.
    val message = CodeWithMeUnattendedHostBundle.message(
      decryptString(-1563047367, -1563062623, key), requestedDialog ?: decryptString(-1563047368, 1563052036, key))
    Messages.showErrorDialog(
      message,
      CommonBundle.message(decryptString(-1563047365, 1563052854, key))
    )
    // The same message is shown to the user and carried in the result, with exit code 1.
    return CliResult(1, message)
  }
  companion object {
    /**
     * Only the low 32 bits matter, because execute truncates this value with toInt.
     */
    private const val STRING_KEY = 27202759808485L

    // Decodes one entry of the encrypted string table and caches the result.
    private fun decryptString(code: Int, mix: Int, key: Int): String {
      // Infix operators here bind left to right, so this is ((code xor key) xor 0x1FD0) and
      // 0xFFFF. The slot must fall in 0..16, or the array access throws.
      val slot = (code xor key xor 0x1FD0 and 0xFFFF)
      // The first call for a slot decodes and stores the string, and later calls return the cached
      // instance.
      if (decryptedStrings[slot] == null) {
        // The !! throws if the slot was never filled by init.
        val cs = encryptedStrings[slot]!!.toCharArray()
        // The shift is chosen by the low byte of the first encoded character, and any value not
        // listed maps to the else branch.
        val shift = when (cs[0].code and 0xFF) {
          0 -> 170
          1 -> 208
          2 -> 238
          3 -> 192
          4 -> 69
          5 -> 8
          6 -> 249
          7 -> 99
          8 -> 83
          9 -> 113
          10 -> 136
          11 -> 243
          12 -> 127
          13 -> 11
          14 -> 183
          15 -> 236
          16 -> 90
          17 -> 102
          18 -> 172
          19 -> 1
          20 -> 75
          21 -> 118
          22 -> 60
          23 -> 54
          24 -> 250
          25 -> 149
          26 -> 204
          27 -> 128
          28 -> 4
          29 -> 245
          30 -> 138
          31 -> 59
          32 -> 255
          33 -> 41
          34 -> 239
          35 -> 36
          36 -> 181
          37 -> 185
          38 -> 2
          39 -> 202
          40 -> 23
          41 -> 78
          42 -> 163
          43 -> 56
          44 -> 103
          45 -> 203
          46 -> 241
          47 -> 27
          48 -> 71
          49 -> 151
          50 -> 164
          51 -> 146
          52 -> 142
          53 -> 130
          54 -> 100
          55 -> 116
          56 -> 223
          57 -> 179
          58 -> 64
          59 -> 186
          60 -> 248
          61 -> 20
          62 -> 150
          63 -> 25
          64 -> 228
          65 -> 195
          66 -> 205
          67 -> 66
          68 -> 95
          69 -> 65
          70 -> 29
          71 -> 134
          72 -> 190
          73 -> 155
          74 -> 227
          75 -> 93
          76 -> 168
          77 -> 191
          78 -> 16
          79 -> 15
          80 -> 73
          81 -> 53
          82 -> 39
          83 -> 18
          84 -> 112
          85 -> 12
          86 -> 35
          87 -> 166
          88 -> 72
          89 -> 233
          90 -> 101
          91 -> 68
          92 -> 9
          93 -> 137
          94 -> 57
          95 -> 51
          96 -> 145
          97 -> 232
          98 -> 237
          99 -> 209
          100 -> 211
          101 -> 141
          102 -> 159
          103 -> 174
          104 -> 147
          105 -> 240
          106 -> 197
          107 -> 196
          108 -> 148
          109 -> 22
          110 -> 199
          111 -> 198
          112 -> 226
          113 -> 3
          114 -> 70
          115 -> 235
          116 -> 135
          117 -> 219
          118 -> 58
          119 -> 13
          120 -> 125
          121 -> 160
          122 -> 34
          123 -> 222
          124 -> 38
          125 -> 111
          126 -> 247
          127 -> 76
          128 -> 19
          129 -> 129
          130 -> 193
          131 -> 33
          132 -> 189
          133 -> 46
          134 -> 175
          135 -> 104
          136 -> 48
          137 -> 84
          138 -> 121
          139 -> 207
          140 -> 50
          141 -> 52
          142 -> 119
          143 -> 221
          144 -> 216
          145 -> 30
          146 -> 14
          147 -> 169
          148 -> 177
          149 -> 26
          150 -> 144
          151 -> 94
          152 -> 82
          153 -> 87
          154 -> 242
          155 -> 161
          156 -> 217
          157 -> 180
          158 -> 156
          159 -> 224
          160 -> 126
          161 -> 80
          162 -> 120
          163 -> 157
          164 -> 109
          165 -> 165
          166 -> 234
          167 -> 45
          168 -> 171
          169 -> 62
          170 -> 230
          171 -> 182
          172 -> 252
          173 -> 162
          174 -> 244
          175 -> 28
          176 -> 167
          177 -> 31
          178 -> 253
          179 -> 215
          180 -> 61
          181 -> 140
          182 -> 63
          183 -> 79
          184 -> 158
          185 -> 210
          186 -> 86
          187 -> 153
          188 -> 43
          189 -> 114
          190 -> 123
          191 -> 97
          192 -> 88
          193 -> 254
          194 -> 213
          195 -> 6
          196 -> 152
          197 -> 251
          198 -> 67
          199 -> 32
          200 -> 124
          201 -> 0
          202 -> 77
          203 -> 194
          204 -> 37
          205 -> 246
          206 -> 47
          207 -> 24
          208 -> 81
          209 -> 206
          210 -> 40
          211 -> 96
          212 -> 92
          213 -> 10
          214 -> 85
          215 -> 220
          216 -> 74
          217 -> 200
          218 -> 188
          219 -> 49
          220 -> 187
          221 -> 131
          222 -> 89
          223 -> 218
          224 -> 139
          225 -> 42
          226 -> 201
          227 -> 105
          228 -> 154
          229 -> 108
          230 -> 176
          231 -> 91
          232 -> 21
          233 -> 122
          234 -> 115
          235 -> 98
          236 -> 214
          237 -> 106
          238 -> 133
          239 -> 132
          240 -> 107
          241 -> 225
          242 -> 229
          243 -> 110
          244 -> 173
          245 -> 212
          246 -> 178
          247 -> 117
          248 -> 17
          249 -> 5
          250 -> 44
          251 -> 184
          252 -> 7
          253 -> 55
          254 -> 231
          else -> 143
        }
        // The low byte of the seed drives even positions and the next byte drives odd ones. For
        // example, a low byte of 16 with shift 170 gives 16 - 170 = -154, which becomes 102 after
        // adding 256.
        val seed = mix xor key
        var evenKey = (seed and 0xFF) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xFFFF) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Decoding must run front to back, because each key update mixes in the character just
        // decoded.
        for (index in cs.indices) {
          val c = cs[index]
          when (index % 2) {
            0 -> {
              cs[index] = (c.code xor evenKey).toChar()
              // This rotates the 8-bit key right by 3, xors in the decoded character code and
              // masks back to 0..255.
              evenKey = (evenKey ushr 3 or (evenKey shl 5) xor cs[index].code) and 0xFF
            }

            else -> {
              cs[index] = (c.code xor oddKey).toChar()
              oddKey = (oddKey ushr 3 or (oddKey shl 5) xor cs[index].code) and 0xFF
            }
          }
        }
        // The interned result is stored so the slot is decoded only once.
        decryptedStrings[slot] = String(cs).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * This holds the 17 encoded entries produced by init, indexed by the slot that decryptString
     * computes.
     */
    private lateinit var encryptedStrings: Array<String?>
    /**
     * This parallel cache has the same size, and a null entry marks a slot that has not been
     * decoded yet.
     */
    private lateinit var decryptedStrings: Array<String?>

    // Splits the packed data into length-prefixed chunks and unmasks each one.
    init {
      val decoded = arrayOfNulls<String>(17)
      // count is the next free index in decoded and advances once per chunk across both passes.
      var count = 0
      var data = "A\u0009\u008b0\u00ed\u00c5\u0000\u0097\u0007\u00d8\u00e9\u00da\u0017\u00e6Pu\u000bR\u0013K\u0082\u0013I\u00fat\u00037:\u000a\u000f\u009d\u00ff\u0086\u001b\u00b2\u00abN\u000d\u00be\u000bM]\u0084\u0017\u0006dk%\u00b6*\u00c7\u0000\u0000\u0000\u0000\u000c\u000c\u0091\u000f\u0011\u0009\u0090\u0004\u000c\u00ed\u009f\u00b2\u0013\u000a\u00a1\u00ef\u000e\u00c8%{lw\u00f5\u0099\u000b\u00da\u00d9R\u0087\u00dcv0g\u00ddb\u00aa\u001e\u001d\u0092\u00d3)L\u00ed\u0083\u00ef\u008a\u00bb\u001a\u00f8\u0090\u0097\u001b\u00fd7\u0091`M\u00b0\u00d0\u0086.\u00f9z\u00a5\u00b8\u009f\u00c7"
      var dataLength = data.length
      var chunkLength = 8
      // It starts at -1 because each loop iteration increments before reading, so the first chunk
      // begins at index 0.
      var position = -1
      var mask = 65
      var secondPass = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        while (index < chars.size) {
          // Each character is xored with the pass mask combined with a value that cycles every 7
          // positions.
          chars[index] = (chars[index].code xor (mask xor when (index % 7) {
            0 -> 93
            1 -> 54
            2 -> 8
            3 -> 3
            4 -> 103
            5 -> 94
            else -> 27
          })).toChar()
          index++
        }
        decoded[count++] = String(chars).intern()
        // Afterwards the position points at the length character for the next chunk, and the
        // increment at the top of the loop skips past it. For example, the first 8-character chunk
        // covers indices 0 to 7, and index 8 holds the next length.
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // The loop stops when the second data string is used up.
        if (secondPass) {
          break
        }
        // The second pass restarts with its own data, a first chunk of 2 characters and a
        // different mask.
        data = "\u000b\u009c\u000b\u00cft+\u009cc\u009d\u00c8C\u0008gu\u0000\u0000"
        dataLength = data.length
        chunkLength = 2
        position = -1
        mask = 85
        secondPass = true
      }
      encryptedStrings = decoded
      // The cache starts empty, so decoding happens lazily in decryptString.
      decryptedStrings = arrayOfNulls<String>(17)
    }
  }
}
