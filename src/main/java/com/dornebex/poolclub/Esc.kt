/*
 * Builds an ESC/POS byte stream for a receipt printer of a given column width. Each method appends
 * command bytes or ASCII text to one buffer and returns this for chaining. bytes returns
 * everything written so far.
 */
package com.dornebex.poolclub

import java.io.ByteArrayOutputStream

/**
 * Minimal ESC/POS command builder. Text is sent as ASCII —
 * rupee signs become "Rs." and other non-ASCII characters become '?'.
 */
class Esc(private val cols: Int) {
    private val out = ByteArrayOutputStream()
    private fun raw(vararg b: Int) { for (x in b) out.write(x) }

    private fun clean(s: String): String = s
        .replace("\u20B9", "Rs.")
        .map { if (it.code in 32..126 || it == '\n') it else '?' }
        .joinToString("")

    fun init() = apply { raw(0x1B, 0x40) }                       // reset
    fun align(a: Int) = apply { raw(0x1B, 0x61, a) }             // 0 left,1 center,2 right
    fun bold(on: Boolean) = apply { raw(0x1B, 0x45, if (on) 1 else 0) }
    /**
     * Width and height share one byte; for example, size(2, 1) writes (1 shl 4) or 0 = 16.
     */
    fun size(w: Int, h: Int) = apply { raw(0x1D, 0x21, ((w - 1) shl 4) or (h - 1)) }
    fun text(s: String) = apply { out.write(clean(s).toByteArray(Charsets.US_ASCII)) }
    fun line(s: String = "") = text(s + "\n")
    fun rule() = line("-".repeat(cols))
    fun feed(n: Int) = apply { raw(0x1B, 0x64, n) }
    fun cut() = apply { raw(0x1D, 0x56, 0x42, 0x00) }            // feed + partial cut

    /** Left/right justified on one line. */
    fun lr(left: String, right: String): Esc {
        // Pads between the two strings to fill cols, with at least one space; with cols 32, a
        // 5-char left and a 5-char right give 22 spaces.
        val space = (cols - left.length - right.length).coerceAtLeast(1)
        return line(left + " ".repeat(space) + right)
    }

    fun bytes(): ByteArray = out.toByteArray()
}
