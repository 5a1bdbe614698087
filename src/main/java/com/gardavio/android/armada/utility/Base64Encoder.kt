/*
 * Encodes a string as standard Base64 text, using '+' and '/' and '=' padding. encode turns the
 * string into UTF-8 bytes. toBase64Bytes packs each group of three bytes into a 24-bit value,
 * writes one table character per 6 bits, and appends padding when the final group is short.
 */
package com.gardavio.android.armada.utility

import java.io.ByteArrayOutputStream

object Base64Encoder {

    fun encode(input: String): String {
        val bytes = input.toByteArray()
        val base64Bytes = toBase64Bytes(bytes)
        return String(base64Bytes)
    }

    private fun toBase64Bytes(value: ByteArray): ByteArray {
        val table: CharArray = ('A'..'Z').plus('a'..'z').plus('0'..'9').plus('+').plus('/').toCharArray()
        val output = ByteArrayOutputStream()
        var padding = 0
        run {
            var i = 0
            while (i < value.size) {
                var b32 = value[i].toInt() and 0xFF
                b32 = b32 shl 16 and 0xFFFFFF

                if (i + 1 < value.size) {
                    b32 = b32 or (value[i + 1].toInt() and 0xFF shl 8)
                } else {
                    padding++
                }

                if (i + 2 < value.size) {
                    b32 = b32 or (value[i + 2].toInt() and 0xFF)
                } else {
                    padding++
                }

                // A short final group writes fewer characters. For "Ma" (0x4D 0x61), b32 is
                // 0x4D6100 and padding is 1, so T, W and E are written and one '=' follows, giving
                // TWE=.
                for (j in 0 until 4 - padding) {
                    val c = b32 and 0xFC0000 shr 18
                    output.write(table[c].code)
                    b32 = b32 shl 6
                }
                i += 3
            }
        }
        while (padding-- > 0) {
            output.write('='.code)
        }
        return output.toByteArray()
    }
}
