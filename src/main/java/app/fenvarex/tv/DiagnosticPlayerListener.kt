/*
 * Feeds one diagnostic session's player events into counters kept on MainActivity: buffering
 * count, interruptions and total buffering time, first-frame delay, video size, track counts and
 * selected codecs. The session ends through finishDiagnostic when the stream ends or the player
 * fails. Every handler except onPlayerError first compares its token with
 * activity.diagnosticToken. On the activity, diagnosticBufferAt of 0 means no buffering interval
 * is open, and a negative diagnosticFirstFrameMs means no frame has been shown yet.
 */
package app.fenvarex.tv

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource

/** Observateur Media3 borné aux événements d'une session de diagnostic. */
@UnstableApi
internal class DiagnosticPlayerListener(
    private val token: String,
    private val activity: MainActivity,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Un événement tardif d'un ancien test n'a pas le droit d'alimenter le
        // compteur ou la clôture d'un test lancé entre-temps.
        if (token != activity.diagnosticToken) return
        val now = SystemClock.elapsedRealtime()
        if (state == Player.STATE_BUFFERING) {
            activity.diagnosticBuffers += 1
            // Buffering after the first frame counts as an interruption; buffering at startup does
            // not.
            if (activity.diagnosticFirstFrameMs >= 0) activity.diagnosticInterruptions += 1
            // Repeated BUFFERING reports keep the earliest start of the open interval.
            if (activity.diagnosticBufferAt == 0L) activity.diagnosticBufferAt = now
        } else if (activity.diagnosticBufferAt > 0L) {
            // Any other state closes the interval. For example, buffering from 10000 to READY at
            // 10750 adds 750 ms.
            activity.diagnosticBufferMs += now - activity.diagnosticBufferAt
            activity.diagnosticBufferAt = 0L
        }
        if (state == Player.STATE_ENDED) {
            // This comes after the buffer accounting, so a final open interval is counted before
            // the session ends.
            activity.finishDiagnostic(token, "ended", "Fin du flux pendant le test")
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (token != activity.diagnosticToken) return
        activity.diagnosticVideoWidth = videoSize.width
        activity.diagnosticVideoHeight = videoSize.height
    }

    override fun onTracksChanged(tracks: Tracks) {
        if (token != activity.diagnosticToken) return
        // Counts every track in the audio groups, selected or not.
        activity.diagnosticAudioTracks =
            tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.sumOf { it.length }
        activity.diagnosticVideoTracks =
            tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.sumOf { it.length }
        // Only selected tracks set codecs; if several are selected, the last one wins.
        for (group in tracks.groups) for (index in 0 until group.length) {
            if (!group.isTrackSelected(index)) continue
            val format = group.getTrackFormat(index)
            // A missing sample MIME type is recorded as an empty string.
            val mimeType = format.sampleMimeType.orEmpty()
            when (group.type) {
                C.TRACK_TYPE_VIDEO -> {
                    activity.diagnosticVideoCodec = mimeType
                    activity.diagnosticVideoFps = format.frameRate
                }
                C.TRACK_TYPE_AUDIO -> activity.diagnosticAudioCodec = mimeType
            }
        }
    }

    override fun onRenderedFirstFrame() {
        if (token == activity.diagnosticToken && activity.diagnosticFirstFrameMs < 0) {
            // The delay is measured from diagnosticStartedAt, and the negative check keeps only
            // the first frame.
            activity.diagnosticFirstFrameMs = SystemClock.elapsedRealtime() - activity.diagnosticStartedAt
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Walks the cause chain to the first HTTP status error, so a 404 gives "Réponse HTTP 404"
        // ahead of any error-code check.
        val http = generateSequence(error.cause) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()?.responseCode
        val message = when {
            http != null -> "Réponse HTTP $http"
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Délai réseau dépassé"
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                "Connexion réseau impossible"
            // Media3 decoding and format errors use the 4xxx codes.
            error.errorCode in 4000..4999 ->
                "Décodage non pris en charge sur cet appareil (${error.errorCode})"
            else -> "Erreur du lecteur ${error.errorCode}"
        }
        // No token check here; the token is passed to finishDiagnostic with the outcome.
        activity.finishDiagnostic(token, "error", message)
    }
}
