package app.sollelia

import com.calletro.util.APLogger

import dash.DashParser

internal class DashRoleParser : DashParser() {
    override fun parseRole(schemeIdUri: String?): Int =
        when (schemeIdUri) {
            "descriptive" -> {
                APLogger.error("SolleLia", "Invalid value for Dash role scheme: $schemeIdUri, assuming \"description\"")
                // The value "descriptive" is parsed as "description"; every other value passes
                // through unchanged.
                super.parseRole("description")
            }

            else -> super.parseRole(schemeIdUri)
        }
}
