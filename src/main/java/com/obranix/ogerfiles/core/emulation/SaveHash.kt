package com.obranix.ogerfiles.core.emulation

object SaveHash {
    /** Durable fingerprint both devices can recompute: 64-bit FNV-1a + byte length, hex-joined. */
    fun of(data: ByteArray): String {
        var h = -0x340d631b7bdddcdbL // FNV-1a 64-bit offset basis, bit-exact as a signed Long.
        for (b in data) {
            // Masking turns a negative byte into 0..255, as FNV-1a expects.
            h = h xor (b.toLong() and 0xFF)
            h *= 0x100000001b3L // FNV-1a 64-bit prime.
        }
        // Unsigned hex has no minus sign, and padding to 16 digits keeps the width fixed.
        return "${h.toULong().toString(16).padStart(16, '0')}-${data.size}"
    }
}
