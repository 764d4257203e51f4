/*
 * Classifies a media URI as DASH, HLS or progressive from its text and an optional MIME type. Each
 * check is true if either the URI or the MIME type matches, and a null MIME type simply counts as
 * no match.
 */
package app.sollelia

import android.net.Uri

import java.io.File

import com.google.android.exoplayer2.util.MimeTypes

internal object MediaTypeDetector {
    val hlsMimeTypes = setOf("video/hls", "video/x-mpegURL", "audio/x-mpegURL", "application/x-mpegURL")
    val dashMimeTypes = setOf("application/dash+xml")
    val progressiveMimeTypes = setOf("video/mp4", "audio/mp4", "audio/ac4")

    /**
     * The substring test ignores case and position, so "a.MPD?x=1" matches, and so does any URI
     * containing ".mpd" elsewhere.
     */
    fun isDashUri(
        uri: String,
        mimeType: String?,
    ): Boolean = uri.contains(".mpd", true) || (mimeType?.let(dashMimeTypes::contains) ?: false)

    fun isHlsUri(
        uri: String,
        mimeType: String?,
    ): Boolean = uri.contains(".m3u8", true) || (mimeType?.let(hlsMimeTypes::contains) ?: false)

    fun hasFileExtension(uri: Uri): Boolean {
        // The last path segment is read as a file name: "clip.mp4" yields "mp4", and a URI with no
        // path segment returns false.
        val localFile = uri.lastPathSegment?.let(::File) ?: return false
        return localFile.extension.isNotEmpty()
    }

    /**
     * Any audio MIME type or any file extension is enough, so a ".m3u8" or ".mpd" URL also passes
     * this check.
     */
    fun isProgressiveSource(
        source: Uri,
        mimeType: String?,
    ): Boolean = (mimeType?.let { progressiveMimeTypes.contains(it) || MimeTypes.isAudio(it) } ?: false) || hasFileExtension(source)
}
