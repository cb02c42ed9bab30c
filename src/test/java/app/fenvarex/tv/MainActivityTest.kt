/*
 * Robolectric tests run MainActivity against an in-process HTTP server that serves the bundled HLS
 * resources, and also call listeners, rewrite and finishDiagnostic directly. open launches the
 * activity with an ACTION_VIEW intent, idle advances the paused main looper and gives background
 * threads real time, and shared polls for the report chooser. Together the tests cover the shared
 * report, the picture-in-picture toggle, an HTTP error passed through the relay, playlist
 * rewriting, buffer accounting for the current token only, and the mapping of player errors to
 * report messages.
 */
package app.fenvarex.tv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration

@UnstableApi
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Sert le petit flux HLS chiffré de src/test/resources/hls. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Maps the request path onto the /hls resource folder. A missing file gets 404.
        createContext("/") { exchange ->
            val bytes = MainActivityTest::class.java.getResource("/hls" + exchange.requestURI.path)?.readBytes()
            // A length of -1 sends headers with no body. A found file sends its exact size.
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let(exchange.responseBody::write)
            exchange.close()
        }
        start()
    }

    /** FileProvider keeps its roots across tests; each test has its own cache folder. */
    @Before
    fun forgetReportRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Stops at once, with no delay, after each test.
     */
    @After
    fun stop() = server.stop(0)

    /** Ouvre l'application sur un lien du serveur de test, ou sans lien. */
    private fun open(path: String?) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, path?.let { Uri.parse("http://127.0.0.1:${server.address.port}/$it") }),
    ).setup()

    private fun idle(ms: Long) {
        // Runs main-looper tasks due within the simulated time, including timed finishes. The real
        // sleep lets relay and player threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(10)
    }

    private fun shared(activity: MainActivity): Intent {
        // 1000 polls of 10 ms give 10 s of simulated time, less than the 20 s test length, so a
        // report found here comes from an end or an error, not the timer.
        repeat(1000) {
            shadowOf(activity).nextStartedActivity?.let { return it }
            idle(10)
        }
        throw AssertionError("aucun rapport")
    }

    /**
     * Returns the finishDiagnostic message, which is the chooser title.
     */
    private fun title(chooser: Intent?) = chooser!!.getCharSequenceExtra(Intent.EXTRA_TITLE).toString()

    @Test
    fun streamLinkIsMeasuredAndItsReportShared() {
        val activity = open("stream.m3u8").get()
        val chooser = shared(activity)
        // The short bundled stream ends before the timer, giving status "ended".
        assertEquals("Fin du flux pendant le test", title(chooser))
        // The chooser wraps the ACTION_SEND intent. Its stream URI uses the report authority and
        // is read back through the content resolver.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("app.fenvarex.tv.reports", uri.authority)
        val report = JSONObject(activity.contentResolver.openInputStream(uri)!!.reader().readText())
        assertEquals("ended", report.getString("status"))
        assertEquals(1, report.getInt("audioTracks"))
        assertEquals(1, report.getInt("videoTracks"))
    }

    @Test
    fun pictureInPictureKeepsPlayingAndItsActionPauses() {
        val controller = open("stream.m3u8")
        val player = controller.get().player
        // Stopping outside picture-in-picture pauses the player.
        controller.pause().stop()
        assertFalse(player.playWhenReady)
        controller.restart().resume()
        player.play()
        // Waits up to 300 idles for playback to actually start, since onUserLeaveHint requires
        // isPlaying.
        repeat(300) { if (!player.isPlaying) idle(10) }
        // Leaving while playing enters picture-in-picture.
        controller.userLeaving()
        assertTrue(controller.get().isInPictureInPictureMode)
        // A stop while in picture-in-picture must not pause playback.
        controller.pause().stop()
        assertTrue(player.isPlaying)
        // Sends the same action and package as the picture-in-picture action, so the receiver
        // flips playWhenReady to false.
        controller.get().sendBroadcast(Intent("app.fenvarex.tv.PLAY_PAUSE").setPackage("app.fenvarex.tv"))
        idle(10)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun unknownPathThroughTheRelayReportsItsHttpCode() {
        // The server's 404 passes through the relay unchanged and becomes the report title.
        assertEquals("Réponse HTTP 404", title(shared(open("absent.m3u8").get())))
    }

    @Test
    fun relayRewritesRelativeAndAbsolutePlaylistUris() {
        // No link, so no test runs and rewrite is called directly.
        val activity = open(null).get()
        val playlist = "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXT-X-MAP:URI=\"http://o/init.mp4\"\n\nseg.ts"
        assertEquals(
            "#EXT-X-KEY:METHOD=AES-128,URI=\"${activity.local("http://h/a/key.bin")}\"\n" +
                "#EXT-X-MAP:URI=\"${activity.local("http://o/init.mp4")}\"\n\n${activity.local("http://h/a/seg.ts")}",
            activity.rewrite(playlist, URL("http://h/a/list.m3u8")),
        )
    }

    @Test
    fun bufferingCountsOnlyForTheRunningTest() {
        val activity = open(null).get()
        // Set by hand so listeners tagged "t" count as the running test.
        activity.diagnosticToken = "t"
        val listener = DiagnosticPlayerListener("t", activity)
        // Buffering before the first frame counts as a buffer but not an interruption. After
        // onRenderedFirstFrame it counts as both.
        listener.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals(1 to 0, activity.diagnosticBuffers to activity.diagnosticInterruptions)
        idle(300)
        listener.onRenderedFirstFrame()
        listener.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals(2 to 1, activity.diagnosticBuffers to activity.diagnosticInterruptions)
        idle(200)
        listener.onPlaybackStateChanged(Player.STATE_READY)
        listener.onPlaybackStateChanged(Player.STATE_READY)
        // 300 ms plus 200 ms of simulated buffering give 500 ms. The repeated READY adds nothing.
        assertEquals(500L, activity.diagnosticBufferMs)

        // An event time on empty timelines, needed only to invoke the callback.
        val time = AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0)
        // The stale token changes no counter, sets no audio flag and opens no chooser.
        DiagnosticPlayerListener("old", activity).onPlaybackStateChanged(Player.STATE_BUFFERING)
        DiagnosticAnalyticsListener("old", activity).onAudioPositionAdvancing(time, 0)
        activity.finishDiagnostic("old", "ok", "Lecture stable pendant le test")
        assertEquals(2, activity.diagnosticBuffers)
        assertFalse(activity.diagnosticAudioRendered)
        assertNull(shadowOf(activity).nextStartedActivity)
        DiagnosticAnalyticsListener("t", activity).onAudioPositionAdvancing(time, 0)
        assertTrue(activity.diagnosticAudioRendered)
    }

    @Test
    fun playerErrorsEndTheTestWithAFrenchMessage() {
        val activity = open(null).get()
        // A 503 buried two causes deep still yields the HTTP message.
        val http = InvalidResponseCodeException(503, null, null, mapOf(), DataSpec(Uri.EMPTY), ByteArray(0))
        mapOf(
            PlaybackException("e", RuntimeException(IOException(http)), 2004) to "Réponse HTTP 503",
            PlaybackException("e", null, 2002) to "Délai réseau dépassé",
            PlaybackException("e", null, 2001) to "Connexion réseau impossible",
            PlaybackException("e", null, 4003) to "Décodage non pris en charge sur cet appareil (4003)",
            PlaybackException("e", null, 5001) to "Erreur du lecteur 5001",
        ).forEach { (error, message) ->
            activity.diagnosticToken = "t"
            // Each report clears the token, which is why the loop sets it again before each error.
            DiagnosticPlayerListener("t", activity).onPlayerError(error)
            assertEquals(message, title(shadowOf(activity).nextStartedActivity))
        }
    }
}
