package model

/**
 * The tracks of each type and the index of the selected one in each list, -1 for none.
 */
data class TrackSelectionState(
    val audioTracks: List<TrackOption>,
    val textTracks: List<TrackOption>,
    val videoTracks: List<TrackOption>,
    val selectedAudioIndex: Int,
    val selectedTextIndex: Int,
    val selectedVideoIndex: Int
)
