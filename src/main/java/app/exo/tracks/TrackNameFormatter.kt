/*
 * Extends ExoPlayer's default track naming: a track whose role flags include describes-video but
 * no bit of KNOWN_ROLES gets the supplementary role label, joined to the base name or used alone.
 */
package app.exo.tracks

import android.annotation.SuppressLint
import android.content.res.Resources
import android.text.TextUtils

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.android.exoplayer2.ui.R

/**
 * Track name provider that adds the supplementary role label to tracks flagged with
 * [C.ROLE_FLAG_DESCRIBES_VIDEO] and none of the [KNOWN_ROLES].
 */
class TrackNameFormatter(private val resources: Resources) : DefaultTrackNameProvider(resources) {
    /**
     * Suppresses the private-resource lint check, since both strings come from the ExoPlayer UI R
     * class.
     */
    @SuppressLint("PrivateResource")
    override fun getTrackName(format: Format): String {
        val trackName = super.getTrackName(format)

        val roleFlags = format.roleFlags

        // Any bit shared with the KNOWN_ROLES mask skips the label, even when describes-video is
        // set.
        if ((roleFlags and KNOWN_ROLES) == 0 && (roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) {
            val role = resources.getString(R.string.exo_track_role_supplementary)

            // An empty base name yields the label alone; otherwise both go into the item-list
            // format string.
            return if (TextUtils.isEmpty(trackName)) role else resources.getString(
                    R.string.exo_item_list,
                    trackName,
                    role
            )
        }

        return trackName
    }

    companion object {
        const val KNOWN_ROLES = 0x44e
    }
}
