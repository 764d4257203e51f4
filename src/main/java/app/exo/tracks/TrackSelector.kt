/*
 * Wraps a DefaultTrackSelector, keeps separate lists of selectable audio, video and text tracks,
 * and reports them with the current selection to the player field. Construction sets the initial
 * language parameters from TrackHelpers. attachTo must register the instance as a player listener
 * before onTracksChanged fires. Each non-ad track change rebuilds the three lists from
 * Tracks.groups, records which entries ExoPlayer has selected, and passes a TrackSelectionState to
 * player.onTracksChanged. Selecting by index or id turns an entry's stored (group index, track
 * index) pair into a TrackSelectionOverride that replaces earlier overrides of that type. That
 * pair is resolved against the group snapshot from the latest rebuild.
 */
package app.exo.tracks

import android.content.Context
import android.os.SystemClock
import android.util.Pair
import com.calletro.quickbrickplayerplugin.sollelia.SolleLia
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.trackselection.TrackSelector.InvalidationListener
import com.google.android.exoplayer2.ui.TrackNameProvider
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.common.collect.ImmutableList
import model.TrackOption
import model.TrackSelectionState

class TrackSelector(
    private val player: SolleLia,
    private val context: Context,
    private var bandwidthMeter: BandwidthMeter
) : Player.Listener, InvalidationListener {
    /**
     * This is declared above trackSelector, so it already holds true when the initializer reads
     * it. setUseDeviceLocale changes it later.
     */
    private var useDeviceLocale: Boolean = true

    /**
     * init registers this instance as the selector's invalidation listener.
     */
    val trackSelector: DefaultTrackSelector = DefaultTrackSelector(context).also { selector ->
        selector.init(this, bandwidthMeter)

        val preferredLocale = TrackHelpers.getPreferredLocale()
        val preferredAudioLanguages = TrackHelpers.getPreferredAudioLanguages(useDeviceLocale).toTypedArray()
        val storedTextLanguage = TrackHelpers.getPreferredTextLanguage()
        // Example: with nothing stored and a preferred locale of "en_US" the result is "en_US". A
        // stored "auto" also gives "en_US", and a stored "es" gives "es".
        val preferredTextLanguage = (storedTextLanguage ?: preferredLocale).let {
            if (it == TrackHelpers.preferredTextLanguageAuto) preferredLocale else it
        }

        // setSelectUndeterminedTextLanguage receives true only when some text language was
        // stored, including "auto".
        val trackSelectionParameters = DefaultTrackSelector.Parameters.Builder(context)
            .setSelectUndeterminedTextLanguage(storedTextLanguage != null)
            .setPreferredTextLanguage(preferredTextLanguage)
            .setPreferredAudioLanguages(*preferredAudioLanguages)
            .build()

        selector.setParameters(trackSelectionParameters)
    }

    /**
     * Holds the last Tracks for which renderer support was checked. It is compared by equality.
     */
    private var lastTracks: Tracks? = null
    private val audioTracks: MutableList<TrackOption> = ArrayList()
    private val videoTracks: MutableList<TrackOption> = ArrayList()
    private val textTracks: MutableList<TrackOption> = ArrayList()
    /**
     * The number of groups in the last non-ad tracks event, or -1 before any.
     */
    private var trackGroupCount: Int = -1
    /**
     * Read by applyTrackOverride to turn a stored group index back into a group.
     */
    private var trackGroups: ImmutableList<Tracks.Group>? = null

    /**
     * These are positions in the matching track lists, where -1 means none.
     */
    private var selectedTextIndex: Int = -1
    private var selectedAudioIndex: Int = -1
    private var selectedVideoIndex: Int = -1

    /**
     * This stays null until setTextEnabled is called. Unless it is true, the reported text index
     * is -1.
     */
    private var isTextTrackAllowed: Boolean? = null
    /**
     * A value of 0 means no non-ad tracks event has happened yet. isSwitchAllowed reads it.
     */
    private var lastSwitchTime: Long = 0

    /**
     * The stored selectedTextIndex is kept while text is disabled, so re-enabling reports it
     * again.
     */
    private fun buildSelectionState(): TrackSelectionState {
        return TrackSelectionState(
            audioTracks,
            textTracks,
            videoTracks,
            selectedAudioIndex,
            if (true == isTextTrackAllowed) selectedTextIndex else -1,
            selectedVideoIndex
        )
    }

    fun selectAudioIndex(index: Int) {
        // An index at or beyond the list size is ignored without changing anything.
        if (index < audioTracks.count()) {
            selectedAudioIndex = index
            val audioTrack = audioTracks[index]
            // trackIndex is the (group index, track index) pair built in appendTracks.
            applyTrackOverride(audioTrack.trackIndex, C.TRACK_TYPE_AUDIO)
        }
    }

    fun selectAudioTrackById(trackId: String) {
        APLogger.info(TAG, "Selecting audio track with id '$trackId'")
        // Ids have the form built in appendTracks, for example "audio:2:0:hd".
        val index = audioTracks.indexOfFirst { it.id == trackId }
        if (index >= 0) {
            selectAudioIndex(index)
        } else {
            APLogger.error(TAG, "Could not find audio track with id '$trackId'")
        }
    }

    fun selectTextIndex(index: Int) {
        if (index < textTracks.count()) {
            selectedTextIndex = index
            val textTrack = textTracks[index]
            applyTrackOverride(textTrack.trackIndex, C.TRACK_TYPE_TEXT)
        }
    }

    fun selectTextTrackById(trackId: String) {
        APLogger.info(TAG, "Selecting text track with id '$trackId'")
        val index = textTracks.indexOfFirst { it.id == trackId }
        if (index >= 0) {
            selectTextIndex(index)
        } else {
            APLogger.error(TAG, "Could not find text track with id '$trackId'")
        }
    }

    private fun applyTrackOverride(pair: Pair<Int, Int>, trackType: Int) {
        // pair.first is a position in tracks.groups. The lookup is null before any tracks event or
        // when that index is out of range.
        val groupInfo = trackGroups?.getOrNull(pair.first)
        if (groupInfo == null) {
            APLogger.error(TAG, "Could not find group with index $pair")
            return
        }
        val group = groupInfo.mediaTrackGroup
        val selectionOverride =
            TrackSelectionOverride(group, pair.second)
        // Clearing this type's overrides first leaves at most one override per type. Picking audio
        // group 1 after group 0 drops the group 0 override.
        trackSelector.setParameters(
            trackSelector.parameters.buildUpon()
                .clearOverridesOfType(trackType)
                .addOverride(selectionOverride).build()
        )
    }


    fun selectVideoIndex(index: Int) {
        if (index < videoTracks.count()) {
            selectedVideoIndex = index
            val videoTrack = videoTracks[index]
            applyTrackOverride(videoTrack.trackIndex, C.TRACK_TYPE_VIDEO)
        }
    }

    fun selectVideoTrackById(trackId: String?) {
        // A null id only clears the recorded index. The selector parameters and any existing video
        // override stay as they are.
        if (trackId == null) {
            selectedVideoIndex = -1
            return
        }
        APLogger.info(TAG, "Selecting video track with id '$trackId'")
        val index = videoTracks.indexOfFirst { it.id == trackId }
        if (index >= 0) {
            selectVideoIndex(index)
        } else {
            APLogger.error(TAG, "Could not find text track with id '$trackId'")
        }
    }

    fun setPreferredTextLanguage(language: String?) {
        // A null language leaves the parameters unchanged.
        if (language != null) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(language).build())
        }
    }

    fun setPreferredAudioLanguage(language: String) {
        // The constructor or setUseDeviceLocale sets a list of audio languages; this replaces that
        // list with the single given language.
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(language).build())
    }

    private fun rebuildTrackLists(tracks: Tracks) {
        // The indexes are reset so that a type with no selected track reports -1.
        textTracks.clear()
        audioTracks.clear()
        videoTracks.clear()
        selectedTextIndex = -1
        selectedAudioIndex = -1
        selectedVideoIndex = -1
        // The formatter's names are shown to the user and also used to drop duplicates in
        // appendTracks.
        val formatter = TrackNameFormatter(context.resources)
        trackGroups = tracks.groups

        // Groups whose length is 0 are skipped, but groupIndex still counts them, so stored group
        // indexes match positions in tracks.groups.
        tracks.groups.forEachIndexed { groupIndex, trackGroup ->
            if (trackGroup.mediaTrackGroup.length > 0) {
                val index: Int
                // Groups of other types, such as metadata, are not listed.
                when (trackGroup.type) {
                    C.TRACK_TYPE_AUDIO -> {
                        // When several groups share a type, a selected track in a later group
                        // overwrites the index from an earlier one.
                        index = appendTracks(
                            trackGroup.mediaTrackGroup,
                            "audio",
                            groupIndex,
                            formatter,
                            trackGroup,
                            audioTracks,
                            TrackHelpers.isAdaptiveAudioEnabled()
                        )
                        if (-1 != index) {
                            selectedAudioIndex = index
                        }
                    }
                    C.TRACK_TYPE_VIDEO -> {
                        index = appendTracks(
                            trackGroup.mediaTrackGroup,
                            "video",
                            groupIndex,
                            formatter,
                            trackGroup,
                            videoTracks
                        )
                        if (-1 != index) {
                            selectedVideoIndex = index
                        }
                    }
                    C.TRACK_TYPE_TEXT -> {
                        index = appendTracks(
                            trackGroup.mediaTrackGroup,
                            "text",
                            groupIndex,
                            formatter,
                            trackGroup,
                            textTracks
                        )
                        if (-1 != index) {
                            selectedTextIndex = index
                        }
                    }
                }
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        APLogger.debug(TAG, "onTracksChanged")

        // During ads the lists and the reported state keep the content tracks.
        if (player.isPlayingAd) {
            APLogger.debug(TAG, "Player is playing Ad, ignoring onTracksChanged event")
            return
        }

        trackGroupCount = tracks.groups.size
        rebuildTrackLists(tracks)

        // The lists are rebuilt on every non-ad event; only the support check and lastTracks
        // depend on this comparison.
        val tracksChanged = tracks != lastTracks

        if (tracksChanged) {
            trackSelector.currentMappedTrackInfo?.also { trackInfo ->
                if (trackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    APLogger.error(TAG, "Unsupported video track type")
                }

                if (trackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    APLogger.error(TAG, "Unsupported audio track type")
                }
            }
            lastTracks = tracks
        }

        // The state is sent on every non-ad event, even when nothing changed.
        player.onTracksChanged(buildSelectionState())

        // Only the first non-ad event sets the timer; later it moves only through
        // resetSwitchTimer.
        if (0L == lastSwitchTime) {
            lastSwitchTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Returns the position in tracks of the last added track for which group.isTrackSelected is
     * true, or -1 if there is none.
     */
    private fun appendTracks(
        trackGroup: TrackGroup,
        trackType: String,
        groupIndex: Int,
        nameProvider: TrackNameProvider,
        group: Tracks.Group,
        tracks: MutableList<TrackOption>,
        adaptiveSelection: Boolean = false,
        filterSameLanguage: Boolean = false
    ): Int {
        var firstSelectedIndex = -1

        // Skipped tracks keep their original positions, so the stored pairs still address the
        // group correctly.
        for (trackIndex in 0 until trackGroup.length) {
            val format = trackGroup.getFormat(trackIndex)
            if (!group.isTrackSupported(trackIndex)) {
                APLogger.debug(TAG, "Track $trackIndex $format is not supported")
                continue
            }

            format.language?.let { language ->
                if (filterSameLanguage) {
                    if (tracks.any { language == it.language }) {
                        APLogger.debug(
                            TAG,
                            "Track group $groupIndex was filtered out because filterSameLanguage flag is enabled"
                        )
                        // This drops the rest of the group, but entries already added from it stay
                        // in the list.
                        return -1
                    }
                }
            }

            // For example, group 2, track 0 and format.id "hd" give "audio:2:0:hd". A null or empty
            // id gives "audio:2:0".
            val id =
                if (format.id.isNullOrEmpty()) {
                    "$trackType:$groupIndex:$trackIndex"
                } else {
                    "$trackType:$groupIndex:$trackIndex:${format.id}"
                }

            // applyTrackOverride later reads this pair to build the override.
            val preselection = Pair.create(groupIndex, trackIndex)
            val name = nameProvider.getTrackName(format)
            // A track whose display name is already listed, from any group of this type, is
            // skipped, and so is its selected state. Two audio tracks both named "English" appear
            // once.
            if (tracks.none { it.name == name }) {
                if (group.isTrackSelected(trackIndex)) {
                    // This is the position the new entry is about to take.
                    firstSelectedIndex = tracks.size
                }
                tracks.add(TrackOption(id, name, format.language, format.sampleMimeType, preselection))
                // In adaptive mode, only the first added track of a group where
                // group.isAdaptiveSupported is true is kept.
                if (adaptiveSelection && group.isAdaptiveSupported) {
                    // Returning here keeps only the first added track of the group. Its index is
                    // returned if it was selected, otherwise the earlier result or -1.
                    return firstSelectedIndex
                }
            }
        }

        return firstSelectedIndex
    }

    /**
     * Invalidations are only logged; the lists are not rebuilt here.
     */
    override fun onTrackSelectionsInvalidated() {
        APLogger.debug(TAG, "onTrackSelectionsInvalidated")
    }

    /**
     * Example: passing false leaves only the stored audio preference in the list, if there is one.
     */
    fun setUseDeviceLocale(deviceLocale: Boolean) {
        useDeviceLocale = deviceLocale

        val preferredAudioLanguages =
            TrackHelpers.getPreferredAudioLanguages(deviceLocale).toTypedArray()
        trackSelector.setParameters(
            trackSelector.buildUponParameters().setPreferredAudioLanguages(*preferredAudioLanguages).build()
        )
    }

    fun setTextEnabled(enabled: Boolean) {
        // Changing from null to either value counts as a change.
        val textEnableChanged = isTextTrackAllowed != enabled
        isTextTrackAllowed = enabled
        val builder = trackSelector.buildUponParameters()

        // setRendererDisabled is set to !enabled for every text renderer index. If
        // currentMappedTrackInfo is null, the parameters are reapplied unchanged.
        trackSelector.currentMappedTrackInfo?.also { trackInfo ->
            TrackHelpers.getTrackIndicesOfType(trackInfo, C.TRACK_TYPE_TEXT).forEach { trackIdx ->
                builder.setRendererDisabled(
                    trackIdx,
                    !enabled
                )
            }
        }

        // The parameters are applied even when nothing changed.
        trackSelector.setParameters(builder.build())

        // The state is resent only on a change, because the flag decides which text index is
        // reported.
        if (textEnableChanged) {
            player.onTracksChanged(buildSelectionState())
        }
    }

    fun attachTo(exoplayer: ExoPlayer) {
        // Only the Player.Listener side is registered here; track events arrive after this call.
        exoplayer.addListener(this)
    }

    fun isSwitchAllowed(): Boolean {
        // This returns true before the first non-ad tracks event, or within 1500 ms of
        // lastSwitchTime. Example: with lastSwitchTime at 10000, a clock of 11000 gives true and
        // 12000 gives false.
        return 0L == lastSwitchTime ||
                lastSwitchTime + 1500 > SystemClock.elapsedRealtime()
    }

    fun resetSwitchTimer() {
        // This starts a new 1500 ms window for isSwitchAllowed.
        lastSwitchTime = SystemClock.elapsedRealtime()
    }

    companion object {
        const val TAG = "SolleLia/TrackSelector"
    }
}
