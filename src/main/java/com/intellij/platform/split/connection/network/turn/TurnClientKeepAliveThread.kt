/*
 * Keeps a TURN allocation and its channel bindings fresh for as long as a lifetime lives. run
 * raises the client's keep-alive flag, then loops: it waits refreshDelay, fetches the active
 * allocation, skips the round when there is none or its own lifetime has ended, refreshes the
 * allocation when it asks for it, and rebinds over UDP each peer channel that is due. Log messages
 * come from an encoded table in the companion object, built once in its init block and decoded
 * entry by entry on first use by decryptString.
 */
package com.intellij.platform.split.connection.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

private class TurnClientKeepAliveThread(
    private val turnClient: TurnClient,
    private val lifetime: Lifetime,
    private val refreshDelay: Duration
) {
    suspend fun run() {
        turnClient.isKeepAliveThreadRunning.set(true)
        TurnClient.logger.info(decryptString(-1369091443, 1369097746, STRING_KEY.toInt()))

        try {
            // The lifetime is checked only between rounds, so a round already past this check
            // finishes even if the lifetime ends during it.
            while (lifetime.isAlive) {
                // The wait comes first, so the first refresh happens one refreshDelay after run
                // starts; cancellation during the wait leaves the loop through the
                // CancellationException handler below.
                delay(refreshDelay)

                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug(decryptString(-1369091444, -1369090436, STRING_KEY.toInt()), null)
                }

                val allocation = turnClient.getActiveAllocationOrNull()
                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug(
                        decryptString(-1369091441, -1369095040, STRING_KEY.toInt()) + allocation?.relayedAddress,
                        null
                    )
                }
                // A missing allocation is not an error: the round is skipped and the loop waits
                // again.
                if (allocation == null) {
                    TurnClient.logger.info(decryptString(-1369091442, 1369082144, STRING_KEY.toInt()))
                    continue
                }

                // An allocation whose own lifetime has ended is skipped too, while the loop goes
                // on as long as the outer lifetime lives.
                if (allocation.lifetime.isNotAlive) {
                    TurnClient.logger.info(decryptString(-1369091447, -1369089816, STRING_KEY.toInt()))
                    continue
                }

                // Failures within one round are caught here, so a failed refresh or bind is logged
                // and the loop carries on to the next round; TurnError gets its own log message.
                try {
                    if (allocation.isRefreshRequired) {
                        turnClient.refreshAllocation()
                    }

                    if (TurnClient.logger.isDebugEnabled) {
                        TurnClient.logger.debug(decryptString(-1369091448, 1369103894, STRING_KEY.toInt()), null)
                    }

                    // Channels are checked even when the allocation needed no refresh; each
                    // channel due for a refresh is bound again with its own channel number and
                    // peer address, always over UDP.
                    for (channel in turnClient.socket.peersByChannel.values) {
                        if (channel.isRefreshRequired) {
                            val address = TransportAddress(channel.peerAddress, Transport.UDP)
                            turnClient.channelBind(channel.channelNumber, address)
                        }
                    }
                } catch (e: TurnError) {
                    TurnClient.logger.error(decryptString(-1369091446, 1369095501, STRING_KEY.toInt()) + e.message, e)
                } catch (e: Throwable) {
                    TurnClient.logger.error(decryptString(-1369091451, -1369105189, STRING_KEY.toInt()) + e.message, e)
                }
            }
            // Reached only when the lifetime stopped being alive between rounds.
            TurnClient.logger.info(decryptString(-1369091452, 1369080815, STRING_KEY.toInt()))
        } catch (e: InterruptedException) {
            TurnClient.logger.info(decryptString(-1369091449, -1369104098, STRING_KEY.toInt()))
        } catch (e: CancellationException) {
            TurnClient.logger.info(decryptString(-1369091450, -1369094274, STRING_KEY.toInt()))
        } catch (e: Throwable) {
            TurnClient.logger.error(decryptString(-1369091455, -1369087389, STRING_KEY.toInt()) + e.message, e)
        }
    }

    private companion object {
        private const val STRING_KEY = 123975600083247L

        /**
         * Encoded entries and their decoded forms share one index; the decoded array starts empty
         * and fills as decryptString is called.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // Builds the obfuscated string table from its two encoded blocks
        init {
            val strings = arrayOfNulls<String>(14)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '8'.code
            var position = -1
            var xorKey = 101
            var lastBlock = false
            // Each entry is a run of chunkLength characters, each XORed with xorKey XOR a mask
            // that repeats every seven characters; the character after a run gives the next run's
            // length, and when the first block runs out the second is read with its own starting
            // length and XOR key, after which the loop stops.
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    val mask = when (index % 7) {
                        0 -> 80; 1 -> 86; 2 -> 118; 3 -> 66; 4 -> 24; 5 -> 58; else -> 40
                    }
                    chars[index] = (chars[index].code xor (xorKey xor mask)).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastBlock) break
                data = ""
                dataLength = data.length
                chunkLength = '='.code
                position = -1
                xorKey = 64
                lastBlock = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(14)
        }

        // Decodes an entry of the string table once and caches it
        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of id XOR key XOR the constant are kept, and the result must
            // fall below 14 to index the arrays.
            val index = (id xor key xor 0xffffc3a2.toInt()) and 0xffff
            // Each entry is decoded at most once; later calls return the cached interned string.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val offset = stringOffset(chars[0].code and 0xff)
                val mixed = seed xor key
                // The low byte of seed XOR key gives the key for even positions and the next byte
                // the key for odd ones, each reduced by the offset taken from the first character
                // and wrapped into 0..255; a byte of 10 with an offset of 30 gives 10 - 30 + 256 =
                // 236.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each character its key is rotated right by three bits within a
                        // byte and XORed with the decoded character, so a key of 1 becomes 32
                        // before that XOR; each character thus depends on all earlier ones of the
                        // same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }

        /**
         * The argument is already masked to one byte, so 0..254 each have their own branch and 255
         * falls to else.
         */
        private fun stringOffset(value: Int): Int = when (value) {
            0 -> 219; 1 -> 125; 2 -> 185; 3 -> 34; 4 -> 82; 5 -> 101; 6 -> 75; 7 -> 91
            8 -> 132; 9 -> 136; 10 -> 162; 11 -> 235; 12 -> 228; 13 -> 118; 14 -> 63; 15 -> 236
            16 -> 211; 17 -> 218; 18 -> 115; 19 -> 155; 20 -> 206; 21 -> 90; 22 -> 17; 23 -> 187
            24 -> 212; 25 -> 64; 26 -> 244; 27 -> 173; 28 -> 159; 29 -> 1; 30 -> 133; 31 -> 7
            32 -> 123; 33 -> 253; 34 -> 221; 35 -> 197; 36 -> 146; 37 -> 174; 38 -> 4; 39 -> 254
            40 -> 243; 41 -> 240; 42 -> 232; 43 -> 247; 44 -> 245; 45 -> 50; 46 -> 186; 47 -> 183
            48 -> 96; 49 -> 25; 50 -> 112; 51 -> 207; 52 -> 153; 53 -> 181; 54 -> 13; 55 -> 223
            56 -> 193; 57 -> 134; 58 -> 199; 59 -> 216; 60 -> 39; 61 -> 40; 62 -> 241; 63 -> 158
            64 -> 246; 65 -> 121; 66 -> 10; 67 -> 191; 68 -> 213; 69 -> 176; 70 -> 172; 71 -> 23
            72 -> 70; 73 -> 119; 74 -> 145; 75 -> 105; 76 -> 62; 77 -> 204; 78 -> 208; 79 -> 196
            80 -> 147; 81 -> 43; 82 -> 52; 83 -> 29; 84 -> 11; 85 -> 148; 86 -> 201; 87 -> 97
            88 -> 192; 89 -> 54; 90 -> 48; 91 -> 234; 92 -> 128; 93 -> 3; 94 -> 95; 95 -> 131
            96 -> 56; 97 -> 161; 98 -> 251; 99 -> 190; 100 -> 27; 101 -> 149; 102 -> 252; 103 -> 65
            104 -> 20; 105 -> 202; 106 -> 57; 107 -> 86; 108 -> 143; 109 -> 8; 110 -> 166; 111 -> 55
            112 -> 79; 113 -> 122; 114 -> 26; 115 -> 42; 116 -> 35; 117 -> 16; 118 -> 182; 119 -> 98
            120 -> 209; 121 -> 47; 122 -> 150; 123 -> 89; 124 -> 237; 125 -> 248; 126 -> 226; 127 -> 130
            128 -> 5; 129 -> 170; 130 -> 102; 131 -> 139; 132 -> 214; 133 -> 14; 134 -> 24; 135 -> 194
            136 -> 2; 137 -> 198; 138 -> 33; 139 -> 138; 140 -> 229; 141 -> 60; 142 -> 127; 143 -> 152
            144 -> 233; 145 -> 140; 146 -> 200; 147 -> 180; 148 -> 184; 149 -> 110; 150 -> 142; 151 -> 113
            152 -> 51; 153 -> 9; 154 -> 74; 155 -> 210; 156 -> 164; 157 -> 157; 158 -> 83; 159 -> 129
            160 -> 188; 161 -> 88; 162 -> 71; 163 -> 92; 164 -> 220; 165 -> 203; 166 -> 126; 167 -> 45
            168 -> 239; 169 -> 151; 170 -> 85; 171 -> 67; 172 -> 94; 173 -> 36; 174 -> 49; 175 -> 163
            176 -> 22; 177 -> 44; 178 -> 178; 179 -> 99; 180 -> 59; 181 -> 120; 182 -> 249; 183 -> 217
            184 -> 15; 185 -> 104; 186 -> 6; 187 -> 114; 188 -> 81; 189 -> 169; 190 -> 179; 191 -> 78
            192 -> 100; 193 -> 165; 194 -> 116; 195 -> 73; 196 -> 137; 197 -> 231; 198 -> 171; 199 -> 80
            200 -> 69; 201 -> 227; 202 -> 144; 203 -> 177; 204 -> 222; 205 -> 46; 206 -> 76; 207 -> 37
            208 -> 255; 209 -> 215; 210 -> 108; 211 -> 156; 212 -> 124; 213 -> 103; 214 -> 224; 215 -> 77
            216 -> 109; 217 -> 107; 218 -> 117; 219 -> 167; 220 -> 53; 221 -> 41; 222 -> 19; 223 -> 106
            224 -> 230; 225 -> 225; 226 -> 18; 227 -> 12; 228 -> 21; 229 -> 61; 230 -> 72; 231 -> 238
            232 -> 58; 233 -> 93; 234 -> 160; 235 -> 32; 236 -> 68; 237 -> 141; 238 -> 168; 239 -> 195
            240 -> 242; 241 -> 189; 242 -> 38; 243 -> 205; 244 -> 84; 245 -> 111; 246 -> 250; 247 -> 154
            248 -> 30; 249 -> 31; 250 -> 0; 251 -> 87; 252 -> 175; 253 -> 135; 254 -> 66; else -> 28
        }
    }
}
