/*
 * Decodes a hex string by turning each digit pair into a byte, XORing it with the key byte at its
 * index modulo the key length, and reading the result as UTF-8.
 */
package com.melvenia.app.data

import kotlin.text.Charsets

/**
 * Decodifica cadenas hexadecimales (Base16) cifradas con XOR y clave rotativa.
 */
object XorHexDecoder {
    private val KEY = "XOR_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)

    fun decode(hex: String): String {
        // For an odd-length input, the trailing digit is ignored.
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            out[i] = (((((hi shl 4) or lo)) xor KEY[i % KEY.size].toInt()) and 0xFF).toByte()
        }
        return String(out, Charsets.UTF_8)
    }
}
