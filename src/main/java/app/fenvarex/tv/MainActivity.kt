/*
 * Plays a stream link taken from the launching intent on a full-screen surface, measures playback
 * for a fixed time and shares a JSON report of what it measured. startDiagnostic resets the public
 * diagnostic fields, attaches player and analytics listeners tagged with a fresh token, and points
 * the player at local(link) rather than at the link itself. A loopback relay serves every request
 * on its own thread and rewrites HLS playlists so that each nested URI also goes through the
 * relay. The listeners and a delayed timer all end the test through finishDiagnostic, which acts
 * only for the current token. Picture-in-picture offers a single broadcast action that toggles
 * play and pause.
 */
package app.fenvarex.tv

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import kotlin.concurrent.thread

/** Lit un lien de flux en plein écran, le mesure pendant un test et partage le rapport. */
@UnstableApi
class MainActivity : Activity() {
    /**
     * Token of the running test, or null once it has finished. Listeners and the delayed finish
     * each keep their own copy, so events from a replaced test are ignored.
     */
    var diagnosticToken: String? = null
    var diagnosticLink = ""
    var diagnosticStartedAt = 0L
    /**
     * Reset to -1 at each start and written to the report unchanged unless a listener sets it.
     */
    var diagnosticFirstFrameMs = -1L
    var diagnosticBuffers = 0
    var diagnosticInterruptions = 0
    var diagnosticBufferAt = 0L
    var diagnosticBufferMs = 0L
    var diagnosticVideoWidth = 0
    var diagnosticVideoHeight = 0
    var diagnosticVideoTracks = 0
    var diagnosticAudioTracks = 0
    var diagnosticVideoCodec = ""
    var diagnosticAudioCodec = ""
    var diagnosticVideoFps = 0f
    var diagnosticAudioRendered = false

    /**
     * Public so tests can drive playback. It is built in onCreate before the receiver, relay or
     * intent handling can touch it.
     */
    lateinit var player: ExoPlayer
    /**
     * Closing it in onDestroy makes accept() throw, which ends the accept loop.
     */
    private lateinit var relay: ServerSocket
    private val handler = Handler(Looper.getMainLooper())
    private var playerListener: Player.Listener? = null
    private var analyticsListener: AnalyticsListener? = null
    private val playPause = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The icon and title are rebuilt after the flip so the picture-in-picture action
            // always offers the opposite of the new state.
            player.playWhenReady = !player.playWhenReady
            ApiCompat.setPictureInPictureParams(this@MainActivity, pictureInPictureParams())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surface = layoutInflater.inflate(R.layout.video_view, null) as SurfaceView
        setContentView(surface)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            ApiCompat.setLayoutInDisplayCutoutMode(
                params,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            )
            window.attributes = params
        }
        player = ExoPlayer.Builder(this).build()
        player.setVideoSurfaceView(surface)
        // Port 0 lets the system pick a free port on the loopback address only, and local() reads
        // that port. The backlog allows 50 pending connections.
        relay = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Accepts until the socket is closed. Each connection runs on its own daemon thread
        // because the player opens a playlist, keys and segments in parallel.
        thread(isDaemon = true) {
            while (true) {
                val socket = try { relay.accept() } catch (e: IOException) { break }
                // Une cible injoignable ou un lecteur parti ferme la connexion sans réponse.
                thread(isDaemon = true) { try { relay(socket) } catch (e: IOException) {} }
            }
        }
        // Not exported, so the toggle comes only from this app's own broadcast, which the
        // picture-in-picture action sends with the package set.
        ApiCompat.registerReceiverWithFlags(this, playPause, IntentFilter(PLAY_PAUSE), Context.RECEIVER_NOT_EXPORTED)
        // Without a data URI the activity shows an empty surface and runs no test.
        intent.data?.let { startDiagnostic(it.toString()) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let { startDiagnostic(it.toString()) }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture is entered only while media is actually playing.
        if (player.isPlaying) ApiCompat.enterPictureInPictureMode(this, pictureInPictureParams())
    }

    override fun onStop() {
        super.onStop()
        // Playback continues in picture-in-picture and pauses in every other stop.
        if (!ApiCompat.isInPictureInPictureMode(this)) player.pause()
    }

    override fun onDestroy() {
        unregisterReceiver(playPause)
        // Drops the pending timed finish so it cannot run on a destroyed activity, before the
        // player and relay go away.
        handler.removeCallbacksAndMessages(null)
        player.release()
        relay.close()
        super.onDestroy()
    }

    /** Une seule action : pause pendant la lecture, lecture sinon. */
    private fun pictureInPictureParams(): PictureInPictureParams {
        // Uses playWhenReady rather than isPlaying, so the action matches the user's choice even
        // while buffering.
        val playing = player.playWhenReady
        val title = if (playing) "Pause" else "Lecture"
        val icon = if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        // Explicit package plus FLAG_IMMUTABLE; request code 0 means every rebuild reuses the same
        // PendingIntent.
        val send = Intent(PLAY_PAUSE).setPackage(packageName)
        val action = ApiCompat.createRemoteAction(
            Icon.createWithResource(this, icon),
            title,
            title,
            PendingIntent.getBroadcast(this, 0, send, PendingIntent.FLAG_IMMUTABLE),
        )
        return ApiCompat.newPictureInPictureParamsBuilder().setActions(listOf(action)).build()
    }

    /** Lance un nouveau test, qui remplace celui en cours. */
    private fun startDiagnostic(link: String) {
        // Eight random bytes form a new token for each test.
        val token = ByteArray(8).also { SecureRandom().nextBytes(it) }
            .joinToString("", transform = HexByteFormatter)
        diagnosticToken = token
        diagnosticLink = link
        diagnosticStartedAt = SystemClock.elapsedRealtime()
        diagnosticFirstFrameMs = -1L
        diagnosticBuffers = 0
        diagnosticInterruptions = 0
        diagnosticBufferAt = 0L
        diagnosticBufferMs = 0L
        diagnosticVideoWidth = 0
        diagnosticVideoHeight = 0
        diagnosticVideoTracks = 0
        diagnosticAudioTracks = 0
        diagnosticVideoCodec = ""
        diagnosticAudioCodec = ""
        diagnosticVideoFps = 0f
        diagnosticAudioRendered = false
        // Detaches the previous test's listeners before new ones are attached, so only one pair
        // reports at a time.
        playerListener?.let(player::removeListener)
        analyticsListener?.let(player::removeAnalyticsListener)
        playerListener = DiagnosticPlayerListener(token, this).also(player::addListener)
        analyticsListener = DiagnosticAnalyticsListener(token, this).also(player::addAnalyticsListener)
        player.setMediaItem(MediaItem.fromUri(local(link)))
        player.prepare()
        player.play()
        // The timed finish is not cancelled on restart. It captures this token, so it does nothing
        // if an error, the end of the stream or a newer test came first.
        handler.postDelayed(
            { finishDiagnostic(token, "ok", "Lecture stable pendant le test") },
            DIAGNOSTIC_MS,
        )
    }

    /** Clôt le test en cours, écrit son rapport et propose de le partager. */
    fun finishDiagnostic(token: String, status: String, message: String) {
        if (token != diagnosticToken) return
        // Cleared before the report is written, so a second call with the same token, such as the
        // timer after an error, returns at the check above.
        diagnosticToken = null
        val report = JSONObject()
            .put("link", diagnosticLink)
            .put("status", status)
            .put("message", message)
            .put("firstFrameMs", diagnosticFirstFrameMs)
            .put("buffers", diagnosticBuffers)
            .put("interruptions", diagnosticInterruptions)
            .put("bufferMs", diagnosticBufferMs)
            .put("videoWidth", diagnosticVideoWidth)
            .put("videoHeight", diagnosticVideoHeight)
            .put("videoTracks", diagnosticVideoTracks)
            .put("audioTracks", diagnosticAudioTracks)
            .put("videoCodec", diagnosticVideoCodec)
            .put("audioCodec", diagnosticAudioCodec)
            .put("videoFps", diagnosticVideoFps.toDouble())
            .put("audioRendered", diagnosticAudioRendered)
        // Every report overwrites the same file. getUriForFile throws unless the REPORTS
        // authority's configured paths cover this cache subfolder.
        val file = File(cacheDir, "reports/diagnostic.json")
        file.parentFile!!.mkdirs()
        file.writeText(report.toString(2))
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, REPORTS, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The message becomes the chooser title, which is what the tests read back.
        startActivity(Intent.createChooser(send, message))
    }

    /** Adresse du relais local qui sert la cible. */
    fun local(target: String): String =
        "http://127.0.0.1:${relay.localPort}/" + URLEncoder.encode(target, "UTF-8")

    private fun relay(socket: Socket) {
        socket.use {
            val request = it.getInputStream().bufferedReader().readLine() ?: return
            val target = URLDecoder.decode(request.split(" ")[1].substring(1), "UTF-8")
            val connection = URL(target).openConnection() as HttpURLConnection
            // HttpURLConnection follows same-protocol redirects by default, so connection.url
            // below is the final address, and relative playlist URIs resolve against it.
            val code = connection.responseCode
            val type = connection.contentType?.let { "Content-Type: $it\r\n" }.orEmpty()
            val out = it.getOutputStream()
            // Only the status line and content type are sent, with no length. The body ends when
            // use closes the socket.
            out.write("HTTP/1.0 $code ${connection.responseMessage}\r\n$type\r\n".toByteArray())
            // Error statuses return their error body. With no body at all, the client gets headers
            // only.
            val body = (if (code >= 400) connection.errorStream else connection.inputStream) ?: return
            val base = connection.url
            // Playlists are recognised by the final path ending in .m3u8 and rewritten in full.
            // Any other content is streamed through unchanged.
            if (base.path.endsWith(".m3u8")) {
                out.write(rewrite(body.bufferedReader().readText(), base).toByteArray())
            } else {
                body.copyTo(out)
            }
        }
    }

    /** Fait passer par le relais chaque URI d'une playlist HLS. */
    internal fun rewrite(playlist: String, base: URL): String {
        // The rewriter is the transform applied to each URI="…" match on tag lines.
        val rewriter = UriRewriter(this, base)
        return playlist.lines().joinToString("\n") { line ->
            when {
                line.startsWith("#") -> URI_ATTRIBUTE.replace(line, rewriter)
                line.isBlank() -> line
                else -> local(URL(base, line).toString())
            }
        }
    }

    private companion object {
        /**
         * Twenty seconds of playback count as a successful test.
         */
        const val DIAGNOSTIC_MS = 20_000L
        const val REPORTS = "app.fenvarex.tv.reports"
        const val PLAY_PAUSE = "app.fenvarex.tv.PLAY_PAUSE"
        /**
         * Group 1 captures the quoted value, which may be empty.
         */
        val URI_ATTRIBUTE = Regex("URI=\"([^\"]*)\"")
    }
}
