package com.ixleto.thundervpn.util

object Crypter {

    /** The request sign: the md5 hex digest of the joined parts. */
    fun encrypt(value: String): String = HashUtils.md5(value)
}
