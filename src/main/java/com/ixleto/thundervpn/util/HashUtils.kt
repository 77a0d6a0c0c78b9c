/*
 * Stateless helpers for a random character string and an MD5 hex digest. md5 returns an empty
 * string if the platform has no MD5 algorithm.
 */
package com.ixleto.thundervpn.util

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

class HashUtils {

    companion object {
        fun randomString(size: Int): String {
            val random = SecureRandom()
            val sb = StringBuilder()
            for (i in 0 until size) {
                // nextInt(96) gives 0..95, and shifting it gives character codes 32..127.
                val r = (random.nextInt(128 - 32)) + 32
                sb.append(r.toChar())
            }
            return sb.toString()
        }

        fun md5(string: String): String {
            var ret = ""
            try {
                val digest = MessageDigest.getInstance("MD5")
                // Kotlin's toByteArray encodes the string as UTF-8.
                digest.update(string.toByteArray())
                val messageDigest = digest.digest()

                // Create Hex String
                val hexString = StringBuilder()
                for (aMessageDigest in messageDigest) {
                    // Masking with 0xFF drops sign extension, and the padding keeps two digits per
                    // byte, so byte -1 gives "ff" and byte 10 gives "0a".
                    var h = Integer.toHexString(aMessageDigest.toInt() and 0xFF)
                    while (h.length < 2)
                        h = "0$h"
                    hexString.append(h)
                }
                ret = hexString.toString()

            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            return ret
        }
    }

}
