/*
 * Builds an ExoPlayer around the app's TrackSelector and a shared bandwidth meter, then picks a
 * DASH, HLS or progressive source for each url it plays. Subtitle files are merged in as extra
 * sources. Track changes arrive through onTracksChanged and are kept, and a console handler for
 * this player is registered at construction. The IPlayer methods pass straight to ExoPlayer, with
 * rewinds clamped at the start.
 */
package com.calletro.quickbrickplayerplugin.sollelia

import android.content.Context
import android.net.Uri
import app.exo.tracks.TrackHelpers
import app.exo.tracks.TrackSelector
import app.sollelia.DashRoleParser
import app.sollelia.MediaTypeDetector
import app.sollelia.PlayerCommandHandler
import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.util.APLogger
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import model.TrackSelectionState

/**
 * The player: an ExoPlayer with the app's track selection and console commands.
 */
class SolleLia(private val context: Context) : IPlayer {
    /**
     * The same meter is given to the TrackSelector and to the ExoPlayer, so both share one
     * bandwidth estimate.
     */
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()

    /**
     * This must be declared before exoPlayer, because property initializers run in order and the
     * player's builder reads trackSelector.trackSelector.
     */
    val trackSelector = TrackSelector(this, context, bandwidthMeter)

    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context)
        .setTrackSelector(trackSelector.trackSelector)
        .setBandwidthMeter(bandwidthMeter)
        .build()
        .also { trackSelector.attachTo(it) }

    /**
     * The latest tracks, for whoever shows them.
     */
    var trackSelectionState: TrackSelectionState? = null
        private set

    val isPlayingAd: Boolean
        get() = exoPlayer.isPlayingAd

    /**
     * Runs after the properties above are initialized, so the handler receives a player whose
     * exoPlayer already exists.
     */
    init {
        ConsoleCommands.instance.register(PlayerCommandHandler(this))
    }

    fun onTracksChanged(state: TrackSelectionState) {
        trackSelectionState = state
    }

    /**
     * Plays [url], of [mimeType] where given, with the subtitle tracks (maps with source, language
     * and label) merged in.
     */
    fun play(url: String, mimeType: String? = null, subtitles: List<Map<String, String>> = emptyList()) {
        val uri = Uri.parse(url)
        val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
        val mediaItem = MediaItem.fromUri(uri)
        // The checks run in this order, so a url that several checks would accept is treated as
        // DASH first, then HLS.
        val content = when {
            MediaTypeDetector.isDashUri(url, mimeType) ->
                DashMediaSource.Factory(dataSourceFactory).setManifestParser(DashRoleParser()).createMediaSource(mediaItem)
            MediaTypeDetector.isHlsUri(url, mimeType) -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            MediaTypeDetector.isProgressiveSource(uri, mimeType) ->
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            else -> {
                APLogger.error(TAG, "Unsupported source $url")
                // An unsupported url leaves the current media as it was.
                return
            }
        }
        // Subtitle maps that produce no source are dropped; when none remain, the merge holds only
        // the content.
        val subtitleSources = subtitles.mapNotNull { TrackHelpers.createSubtitleSource(it, httpDataSourceFactory) }
        exoPlayer.setMediaSource(MergingMediaSource(content, *subtitleSources.toTypedArray()))
        exoPlayer.prepare()
        exoPlayer.play()
    }

    override val seekableDuration: Long
        get() = if (exoPlayer.isCurrentMediaItemSeekable) exoPlayer.duration.coerceAtLeast(0L) else 0L

    override fun play() = exoPlayer.play()

    override fun pause() = exoPlayer.pause()

    override fun seekTo(ms: Long) = exoPlayer.seekTo(ms)

    override fun ff(ms: Long) = exoPlayer.seekTo(exoPlayer.currentPosition + ms)

    /**
     * Rewinding 5000 ms from a position of 3000 ms seeks to 0.
     */
    override fun rw(ms: Long) = exoPlayer.seekTo((exoPlayer.currentPosition - ms).coerceAtLeast(0L))

    companion object {
        private const val TAG = "SolleLia"
    }
}
