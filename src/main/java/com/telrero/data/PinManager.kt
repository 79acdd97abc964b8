/*
 * Hashes a PIN with PBKDF2-HMAC-SHA256 and checks a PIN against a stored hash. hashPin draws a new
 * random salt and returns the hash and salt, both as Base64. Both must be stored, because
 * verifyPin decodes the stored salt, derives the hash again with the same settings and compares
 * the Base64 text.
 */
package com.telrero.data

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PinManager {
    private const val ALGORITHM = "PBKDF2WithHmacSHA256"
    private const val ITERATIONS = 100_000
    private const val KEY_LENGTH = 256
    private const val SALT_BYTES = 32

    /**
     * Returns Pair(base64PinHash, base64Salt).
     */
    fun hashPin(pin: String): Pair<String, String> {
        // A new 32-byte salt is drawn on every call, so hashing the same PIN twice gives two
        // different pairs.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = deriveKey(pin, salt)
        return Pair(
            Base64.getEncoder().encodeToString(hash),
            Base64.getEncoder().encodeToString(salt)
        )
    }

    fun verifyPin(pin: String, storedHash: String, storedSalt: String): Boolean {
        val salt = Base64.getDecoder().decode(storedSalt)
        val hash = deriveKey(pin, salt)
        val computed = Base64.getEncoder().encodeToString(hash)
        // The Base64 strings are compared, not the raw bytes. A 256-bit key always encodes to 44
        // characters, so a well-formed stored hash passes the length check.
        return constantTimeEquals(computed, storedHash)
    }

    private fun deriveKey(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_LENGTH)
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
    }

    /** Constant-time string comparison to prevent timing attacks. */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) {
            // OR-ing each XOR collects every differing bit, and the loop has no early exit. Its
            // running time therefore depends on the length alone, not on where the first mismatch
            // falls.
            diff = diff or (a[i].code xor b[i].code)
        }
        return diff == 0
    }
}
