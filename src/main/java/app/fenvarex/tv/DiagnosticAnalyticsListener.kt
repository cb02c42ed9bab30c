/*
 * Marks audio as rendered for the diagnostic session whose token matches the activity's current
 * one.
 */
package app.fenvarex.tv

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.AnalyticsListener

/** Signale que l'audio avance réellement pendant le test en cours. */
@UnstableApi
internal class DiagnosticAnalyticsListener(
    private val token: String,
    private val activity: MainActivity,
) : AnalyticsListener {
    override fun onAudioPositionAdvancing(
        eventTime: AnalyticsListener.EventTime,
        playoutStartSystemTimeMs: Long,
    ) {
        // Callbacks from an earlier test's player are ignored.
        if (token == activity.diagnosticToken) activity.diagnosticAudioRendered = true
    }
}
