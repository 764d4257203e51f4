/*
 * Works out which audio and text languages playback should prefer, and turns a subtitle
 * description map into a side-loaded ExoPlayer media source. Language choices come from values
 * stored in LocalStorage, the app's available localizations and the device locales. Subtitle
 * creation picks a MIME type from the URL's ending and returns null when the source URL is missing
 * or the ending is not recognised, so callers must handle a null source. The renderer lookup and
 * the adaptive-audio flag serve the track selector.
 */
package app.exo.tracks

import android.content.res.Resources
import android.net.Uri
import androidx.core.os.ConfigurationCompat
import com.calletro.quickbrickplayerplugin.QuickBrickPlayerPlugin
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.StringUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import java.util.Locale

object TrackHelpers {
    const val userPreferencesNamespace = "user_preferences"
    const val preferredAudioLanguageStorageKey = "preferred_audio_language"
    const val preferredTextLanguageStorageKey = "preferred_text_language"
    /**
     * A stored text language equal to this value is replaced with getPreferredLocale() by
     * TrackSelector.
     */
    const val preferredTextLanguageAuto = "auto"
    const val enableAdaptiveAudioTrackSelection =
        "enable_adaptive_audio_track_selection"

    @JvmStatic
    fun getPreferredAudioLanguages(includeDeviceLanguage: Boolean): List<String> {
        // LinkedHashSet keeps first-insertion order and drops duplicates, so the stored preference
        // ranks first. Example: stored "fr", preferred locale "en", device locales "en-US" and
        // "fr-FR" give ["fr", "en", "en-US", "fr-FR"].
        val output = LinkedHashSet<String>()
        getPreferredAudioLanguage()?.also {
            // A null or empty stored value adds nothing.
            if (it.isNotEmpty()) {
                output.add(it)
            }
        }

        if (includeDeviceLanguage) {
            output.add(getPreferredLocale())

            // Locales come from the system resources rather than the app's own configuration, and
            // each is added as a BCP 47 language tag.
            val deviceLocales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
            output.addAll((0 until deviceLocales.size())
                .map { deviceLocales.get(it)!!.toLanguageTag() }
            )
        }

        return output.toList()
    }

    fun getPreferredAudioLanguage(): String? {
        return LocalStorage.get(preferredAudioLanguageStorageKey, userPreferencesNamespace)
    }

    fun getPreferredTextLanguage(): String? {
        return LocalStorage.get(preferredTextLanguageStorageKey, userPreferencesNamespace)
    }

    @JvmStatic
    fun getPreferredLocale(): String {
        // If the app has localizations and none matches the platform locale, the first
        // localization wins. Otherwise the platform locale's toString form is returned, for
        // example "fr_FR". Example: localizations ["de", "fr"] with platform en_US give "de", and
        // ["fr"] with fr_FR gives "fr_FR".
        val pipelineLanguages = AppData.getAvailableLocalizations()
        val platformLocale = AppData.getLocale()
        return if (pipelineLanguages.isNotEmpty() && !matchesLocale(
                platformLocale,
                pipelineLanguages
            )
        ) {
            pipelineLanguages[0]
        } else platformLocale.toString()

    }

    fun matchesLocale(
        platformLocale: Locale,
        configuredLanguages: List<String>
    ): Boolean {
        val platformLanguageCode = platformLocale.toLanguageTag()
        // Either the full tag ("en-US") or the bare language ("en") counts as a match.
        return configuredLanguages.any { it == platformLanguageCode || it == platformLocale.language }
    }

    fun getTrackIndicesOfType(trackInfo: MappedTrackInfo, trackType: Int): List<Int> {
        val rendererCount = trackInfo.rendererCount
        // With no renderers, an empty list is returned.
        if (rendererCount <= 0) {
            return emptyList()
        }

        val indexList = ArrayList<Int>()
        // The result holds renderer indexes, not track indexes inside groups. setTextEnabled uses
        // them to disable renderers.
        for (rendererIdx in 0 until rendererCount) {
            if (trackType == trackInfo.getRendererType(rendererIdx)) {
                indexList.add(rendererIdx)
            }
        }
        return indexList
    }

    fun isAdaptiveAudioEnabled(): Boolean {
        // A missing configuration or key yields false.
        return QuickBrickPlayerPlugin.getPluginConfiguration()
            ?.get(enableAdaptiveAudioTrackSelection)
            ?.let { StringUtil.booleanValue(it) } ?: false
    }

    fun createSubtitleSource(
        track: Map<String, String>,
        factory: HttpDataSource.Factory
    ): MediaSource? {
        val url = track["source"]
        if (url == null || url.isEmpty()) {
            APLogger.error("SolleLia", "Missing 'source' url in the subtitles track")
            return null
        }
        // An unrecognised ending returns null after resolveMimeType logs a warning.
        val mimeType = resolveMimeType(url) ?: return null

        val subtitleUri = Uri.parse(url)
        // A track without a "language" entry is marked as undetermined.
        val language = track["language"] ?: C.LANGUAGE_UNDETERMINED
        val label = track["label"]
        val subtitle = MediaItem.Subtitle(
            subtitleUri,
            /* mimeType= */ mimeType,
            /* language= */ language,
            -1,
            C.ROLE_FLAG_SUBTITLE,
            label
        )
        // The single subtitle file is fetched through the given HTTP factory, with its duration
        // left unset.
        return SingleSampleMediaSource.Factory(
            factory
        ).createMediaSource(subtitle, C.TIME_UNSET)
    }

    fun resolveMimeType(url: String): String? {
        return when {
            // Only the end of the whole URL string is compared; ".ass" and ".ssa" both map to SSA.
            url.endsWith(".vtt") -> MimeTypes.TEXT_VTT
            url.endsWith(".ttml") -> MimeTypes.APPLICATION_TTML
            url.endsWith(".ass") -> MimeTypes.TEXT_SSA
            url.endsWith(".ssa") -> MimeTypes.TEXT_SSA
            url.endsWith(".srt") -> MimeTypes.APPLICATION_SUBRIP
            else -> {
                APLogger.warn("TracksHelpers", "Failed to resolve MIME type for text stream $url")
                null
            }

        }
    }
}
