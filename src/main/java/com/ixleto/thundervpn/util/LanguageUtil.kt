package com.ixleto.thundervpn.util

import java.util.Locale

object LanguageUtil {

    /** True when the device language is Chinese. */
    @JvmStatic
    val isChinese: Boolean
        get() = Locale.getDefault().language == "zh"

    /** The device's language code, sent as an order's language. */
    @JvmStatic
    fun getLanguage(): String = Locale.getDefault().language
}
