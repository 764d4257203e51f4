package model

import android.util.Pair

/**
 * A track the player offers; trackIndex is (group index, track index within that group).
 */
data class TrackOption(
    val id: String,
    val name: String,
    val language: String?,
    val mimeType: String?,
    val trackIndex: Pair<Int, Int>
)
