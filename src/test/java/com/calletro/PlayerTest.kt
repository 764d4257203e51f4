package com.calletro

import android.net.Uri
import android.os.Looper
import app.exo.tracks.TrackHelpers
import app.sollelia.DashRoleParser
import app.sollelia.MediaTypeDetector
import app.sollelia.PlayerCommandHandler
import com.calletro.debugging.ConsoleCommands
import com.calletro.plugin_manager.PluginManager
import com.calletro.quickbrickplayerplugin.sollelia.SolleLia
import com.calletro.storage.LocalStorage
import com.calletro.util.AppData
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.common.collect.ImmutableList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.CdnStandIn
import java.io.File
import java.time.Duration

/**
 * Plays the React Native screens' part: creates the player and plays a small local DASH stream.
 */
class PlayerTest : StartedAppTest() {
    private lateinit var player: SolleLia

    /**
     * A getter, so each read returns the parameters the selector holds after its latest change,
     * not a copy taken at the first read.
     */
    private val parameters get() = player.trackSelector.trackSelector.parameters

    /**
     * Runs the tasks queued on the main looper. A non-zero duration also moves the looper clock
     * forward, so delayed tasks that fall due in that time run as well.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Polls until the stream has a non-zero seekable duration and at least one text track, and
     * fails after ten seconds of wall time. Each round both idles the looper and sleeps, because
     * ExoPlayer loads on its own threads and reports back through the looper.
     */
    private fun playMovie() {
        val subtitles = listOf(mapOf("source" to "${CdnStandIn.start()}/subtitles/de.vtt", "language" to "de", "label" to "Deutsch"))
        player.play(File("src/test/resources/media/movie.mpd").toURI().toString(), subtitles = subtitles)
        val deadline = System.currentTimeMillis() + 10_000
        // Waiting for text tracks as well makes sure the side-loaded subtitle is listed before a
        // test reads the track lists.
        while (player.seekableDuration == 0L || player.trackSelectionState?.textTracks.isNullOrEmpty()) {
            assertTrue("the movie did not load", System.currentTimeMillis() < deadline)
            idle(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun run(line: String) {
        // Runs the line through the shared console instance, then idles so the work it queued is
        // done before the next assertion.
        ConsoleCommands.instance.execute(line)
        idle()
    }

    /**
     * Width is derived from height at 16:9, so 720 gives 1280 and 1080 gives 1920. The NO_VALUE
     * default (-1) gives -16 / 9 = -1 by integer division, so the width also stays NO_VALUE.
     */
    private fun format(id: String, mimeType: String, language: String, roleFlags: Int = 0, height: Int = Format.NO_VALUE): Format =
        Format.Builder().setId(id).setSampleMimeType(mimeType).setLanguage(language).setRoleFlags(roleFlags)
            .setWidth(height * 16 / 9).setHeight(height).build()

    /**
     * Puts all the formats in one group named after the first format's id, marks every track as
     * handled and only the track at index selected as selected (-1 selects none). It then asserts
     * the group type, which the group derives from the formats' mime type.
     */
    private fun group(type: Int, adaptive: Boolean, selected: Int, vararg formats: Format) = Tracks.Group(
        TrackGroup(formats[0].id!!, *formats),
        adaptive,
        IntArray(formats.size) { C.FORMAT_HANDLED },
        BooleanArray(formats.size) { it == selected }
    ).also { assertEquals(type, it.type) }

    /**
     * The second track, German, is selected, which is why selectedAudioIndex is expected to be 1.
     */
    private val audio = group(
        C.TRACK_TYPE_AUDIO, false, 1,
        format("a-en", MimeTypes.AUDIO_AAC, "en"), format("a-de", MimeTypes.AUDIO_AAC, "de")
    )
    private val video = group(
        C.TRACK_TYPE_VIDEO, false, 0,
        format("v-1", MimeTypes.VIDEO_H264, "und", height = 720), format("v-2", MimeTypes.VIDEO_H264, "und", height = 1080)
    )
    /**
     * Nothing is selected here (-1), and these role flags are what the test expects to be named
     * "English, Supplementary".
     */
    private val text = group(C.TRACK_TYPE_TEXT, false, -1, format("t-en", MimeTypes.TEXT_VTT, "en", 0x200))

    @Before
    fun createPlayer() {
        player = SolleLia(app)
    }

    @After
    fun releasePlayer() {
        // Releasing stops the player's playback thread so it does not outlive its test.
        player.exoPlayer.release()
    }

    @Test
    fun aPlayedDashStreamListsItsTracksWithTheDescriptiveRoleReadAsDescription() {
        playMovie()

        // The side-loaded subtitle appears as German although its label is Deutsch, so track names
        // come from the language code, not from the label.
        val names = player.trackSelectionState!!.textTracks.map { it.name }
        assertTrue(names.toString(), names.containsAll(listOf("English, Supplementary", "German")))
    }

    @Test
    fun consoleCommandsPlayPauseAndSeek() {
        playMovie()

        run("player.pause")
        assertFalse(player.exoPlayer.playWhenReady)
        run("player.play")
        assertTrue(player.exoPlayer.playWhenReady)
        // Positions in ms: seek 12.5 gives 12 500, offset 5 gives 17 500, offset -2 gives 15 500,
        // seek 90 stops at the end, seek -30 counts back from the 60 s end to 30 000, and seek
        // -100 goes past the start and stops at 0.
        val positions = listOf("seek 12.5", "offset 5", "offset -2", "seek 90", "seek -30", "seek -100").map {
            run("player.$it")
            player.exoPlayer.currentPosition
        }
        // ExoPlayer keeps a seek to the very end of the 60 s stream one millisecond inside it.
        assertEquals(listOf(12_500L, 17_500L, 15_500L, 59_999L, 30_000L, 0L), positions)
    }

    @Test
    fun wrongSeekArgumentsAndUnseekableSourcesAreLogged() {
        // Nothing has been played yet, so the source cannot be seeked and both the seek and the
        // offset only log "Seek is not supported".
        val unseekable = PlayerCommandHandler(player)
        unseekable.handle("player.seek", "10")
        unseekable.handle("player.offset", "10")
        idle()
        playMovie()
        val handler = PlayerCommandHandler(player)
        // Each pair hits one argument check. A null or empty argument gives a "No arguments"
        // message, a non-number gives a parse message, and an offset of 0 is ignored. The logs
        // must come in exactly this order, after the two from the first handler.
        listOf("player.seek" to null, "player.seek" to "soon", "player.offset" to "", "player.offset" to "x", "player.offset" to "0")
            .forEach { (command, argument) -> handler.handle(command, argument) }
        idle()

        assertEquals(
            listOf(
                "Seek is not supported",
                "Seek is not supported",
                "No arguments provided, absolute position in seconds expected (negative values to seek relative to the end)",
                "Could not parse argument soon, absolute position in seconds expected",
                "No arguments provided, delta in seconds expected",
                "Could not parse argument x, delta in seconds expected",
                "Ignored zero relative seek"
            ),
            ShadowLog.getLogsForTag("SolleLia.ConsoleCommandHandler").map { it.msg }
        )
    }

    @Test
    fun trackUpdatesGiveListsPerTypeAndSelectionsBecomeOverrides() {
        // Before any track update, the switch timer allows a change.
        assertTrue(player.trackSelector.isSwitchAllowed())
        // Ids are type:groupIndex:trackIndex:formatId, where the group index is the group's
        // position in this list. So German audio is audio:0:1:a-de, and the 1080p video in the
        // second group is video:1:1:v-2.
        player.trackSelector.onTracksChanged(Tracks(ImmutableList.of(audio, video, text)))

        val state = player.trackSelectionState!!
        assertEquals(listOf("audio:0:0:a-en", "audio:0:1:a-de"), state.audioTracks.map { it.id })
        assertEquals(listOf("English", "German"), state.audioTracks.map { it.name })
        assertEquals(listOf("English, Supplementary"), state.textTracks.map { it.name })
        // The order is audio, text, video: German audio (1), no text (-1), then the 720p video
        // (0).
        assertEquals(listOf(1, -1, 0), listOf(state.selectedAudioIndex, state.selectedTextIndex, state.selectedVideoIndex))

        // Each selection becomes an override on the group that holds the chosen track. The unknown
        // id audio:9 only logs and leaves the audio override on English.
        player.trackSelector.selectAudioTrackById("audio:0:0:a-en")
        player.trackSelector.selectTextIndex(0)
        player.trackSelector.selectVideoTrackById("video:1:1:v-2")
        player.trackSelector.selectAudioTrackById("audio:9")
        assertEquals(listOf(0), parameters.overrides[audio.mediaTrackGroup]!!.trackIndices)
        assertEquals(listOf(0), parameters.overrides[text.mediaTrackGroup]!!.trackIndices)
        assertEquals(listOf(1), parameters.overrides[video.mediaTrackGroup]!!.trackIndices)
        assertTrue(ShadowLog.getLogsForTag("SolleLia/TrackSelector").any { it.msg == "Could not find audio track with id 'audio:9'" })

        // Switching is still allowed right after the selections, refused once two seconds of
        // looper time have passed, and allowed again after resetSwitchTimer.
        assertTrue(player.trackSelector.isSwitchAllowed())
        idle(Duration.ofSeconds(2))
        assertFalse(player.trackSelector.isSwitchAllowed())
        player.trackSelector.resetSwitchTimer()
        assertTrue(player.trackSelector.isSwitchAllowed())
    }

    @Test
    fun languagePreferencesAndTheTextSwitchReachTheTrackSelector() {
        assertEquals(listOf("en-us", "en-us"), parameters.preferredAudioLanguages)
        // Setting a language replaces the whole list, and a null text language leaves the earlier
        // fr in place.
        player.trackSelector.setPreferredAudioLanguage("de")
        player.trackSelector.setPreferredTextLanguage("fr")
        player.trackSelector.setPreferredTextLanguage(null)
        assertEquals(listOf("de"), parameters.preferredAudioLanguages)
        assertEquals(listOf("fr"), parameters.preferredTextLanguages)
        // With the device locale turned off, the audio preference is read back from the
        // user_preferences store, so the stored it replaces de.
        LocalStorage.set("preferred_audio_language", "it", "user_preferences")
        player.trackSelector.setUseDeviceLocale(false)
        assertEquals(listOf("it"), parameters.preferredAudioLanguages)

        playMovie()
        // These are the renderer indices that handle text. The isNotEmpty check keeps all() from
        // passing on an empty list, and enabling text again must clear every one of them.
        val textRenderers = TrackHelpers.getTrackIndicesOfType(player.trackSelector.trackSelector.currentMappedTrackInfo!!, C.TRACK_TYPE_TEXT)
        player.trackSelector.setTextEnabled(false)
        assertTrue(textRenderers.isNotEmpty() && textRenderers.all { parameters.getRendererDisabled(it) })
        assertEquals(-1, player.trackSelectionState!!.selectedTextIndex)
        player.trackSelector.setTextEnabled(true)
        assertTrue(textRenderers.none { parameters.getRendererDisabled(it) })
    }

    @Test
    fun preferredLanguagesComeFromStorageLocalesAndConfiguration() {
        LocalStorage.set("preferred_audio_language", "de", "user_preferences")
        assertEquals(listOf("de"), TrackHelpers.getPreferredAudioLanguages(false))
        // With the device locale on, the stored language is followed by the locale in both
        // underscore and hyphen form. With it off, only the stored one is left.
        assertEquals(listOf("de", "en_US", "en-US"), TrackHelpers.getPreferredAudioLanguages(true))

        // As these two cases show, the result is the first available localization when the device
        // language is not among them, and the device locale en_US when it is.
        AppData.setAvailableLocalizations(listOf("fr", "es"))
        assertEquals("fr", TrackHelpers.getPreferredLocale())
        AppData.setAvailableLocalizations(listOf("en"))
        assertEquals("en_US", TrackHelpers.getPreferredLocale())
    }

    @Test
    fun adaptiveAudioFollowsThePlayerPluginConfiguration() {
        assertTrue(TrackHelpers.isAdaptiveAudioEnabled())
        val adaptiveAudio = group(C.TRACK_TYPE_AUDIO, true, 0, format("a-1", MimeTypes.AUDIO_AAC, "en"), format("a-2", MimeTypes.AUDIO_AC3, "fr"))
        // With adaptive audio on, the adaptive group is listed as a single entry carrying the
        // first track's id.
        player.trackSelector.onTracksChanged(Tracks(ImmutableList.of(adaptiveAudio)))
        assertEquals(listOf("audio:0:0:a-1"), player.trackSelectionState!!.audioTracks.map { it.id })

        // An empty plugin list turns the setting off, so with no plugin configuration adaptive
        // audio is disabled.
        PluginManager.getInstance().setRemotePluginConfiguration("[]")
        assertFalse(TrackHelpers.isAdaptiveAudioEnabled())
    }

    @Test
    fun mediaTypesRolesAndSubtitleSourcesAreDetected() {
        // The extension is matched regardless of case and of any query string; a mime type decides
        // when the path has no extension.
        assertTrue(MediaTypeDetector.isDashUri("https://cdn/movie.MPD", null))
        assertTrue(MediaTypeDetector.isDashUri("https://cdn/movie", "application/dash+xml"))
        assertTrue(MediaTypeDetector.isHlsUri("https://cdn/live.m3u8?token=1", null))
        assertTrue(MediaTypeDetector.isHlsUri("https://cdn/live", "application/x-mpegURL"))
        assertFalse(MediaTypeDetector.isHlsUri("https://cdn/movie.mp4", "video/mp4"))
        // A progressive source needs a known extension or a mime type, so a bare path with no type
        // is not progressive.
        assertTrue(MediaTypeDetector.isProgressiveSource(Uri.parse("https://cdn/movie.mp4"), null))
        assertTrue(MediaTypeDetector.isProgressiveSource(Uri.parse("https://cdn/radio"), MimeTypes.AUDIO_MPEG))
        assertFalse(MediaTypeDetector.isProgressiveSource(Uri.parse("https://cdn/radio"), null))

        val manifest = File("src/test/resources/media/movie.mpd")
        // Parsing the manifest directly shows the describes-video role flag on the first
        // representation of the second adaptation set.
        val parsed = manifest.inputStream().use { DashRoleParser().parse(Uri.fromFile(manifest), it) }
        assertEquals(C.ROLE_FLAG_DESCRIBES_VIDEO, parsed.getPeriod(0).adaptationSets[1].representations[0].format.roleFlags)

        val factory = DefaultHttpDataSource.Factory()
        // A source is made only when the url ends in a known subtitle extension. A query string
        // after the extension, or a missing source key, gives null.
        assertNotNull(TrackHelpers.createSubtitleSource(mapOf("source" to "https://cdn/de.vtt"), factory))
        assertNotNull(TrackHelpers.createSubtitleSource(mapOf("source" to "https://cdn/de.srt"), factory))
        assertNull(TrackHelpers.createSubtitleSource(mapOf("source" to "https://cdn/de.vtt?v=2"), factory))
        assertNull(TrackHelpers.createSubtitleSource(mapOf("language" to "de"), factory))
        assertEquals(MimeTypes.APPLICATION_TTML, TrackHelpers.resolveMimeType("https://cdn/de.ttml"))
    }
}
