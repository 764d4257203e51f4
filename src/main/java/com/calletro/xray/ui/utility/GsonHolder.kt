/*
 * Builds one shared Gson on the first getGson call; it writes NaN and infinite numbers and leaves
 * HTML characters unescaped.
 */
package com.calletro.xray.ui.utility

import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal object GsonHolder {
    private val gsonLazy : Lazy<Gson> = lazy {
        GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .disableHtmlEscaping()
            .create()
    }

    fun getGson() = gsonLazy.value
}
