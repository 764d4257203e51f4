/*
 * Extends the DashManifestParser so that a role scheme value of "descriptive" is logged as invalid
 * and parsed as "description". Every other value, including null, gets the default parsing.
 */
package app.sollelia

import com.calletro.util.APLogger

import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser

internal class DashRoleParser : DashManifestParser() {
    override fun parseRoleFlagsFromDashRoleScheme(schemeIdUri: String?): Int =
        when (schemeIdUri) {
            "descriptive" -> {
                APLogger.error("SolleLia", "Invalid value for Dash role scheme: $schemeIdUri, assuming \"description\"")
                super.parseRoleFlagsFromDashRoleScheme("description")
            }

            else -> super.parseRoleFlagsFromDashRoleScheme(schemeIdUri)
        }
}
