/*
 * Wraps framework calls for window cutout mode, picture-in-picture, remote actions, receiver
 * registration and keystore spec builders. Each method forwards its arguments unchanged to the
 * platform member on the given MainActivity, params or constructor, and returns that member's
 * result. Nothing here adds version checks, fallbacks or validation, so any failure from the
 * platform reaches the caller unchanged.
 */
package app.fenvarex.tv

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.security.keystore.KeyGenParameterSpec
import android.view.WindowManager

/**
 * Silences deprecation warnings for every call inside the object, so callers do not see them.
 */
@Suppress("DEPRECATION")
object ApiCompat {
    fun setLayoutInDisplayCutoutMode(
        params: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int,
    ) {
        // The mode is stored exactly as passed, with no range check.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    fun setPictureInPictureParams(activity: MainActivity, params: PictureInPictureParams) {
        activity.setPictureInPictureParams(params)
    }

    fun isInPictureInPictureMode(activity: MainActivity): Boolean {
        return activity.isInPictureInPictureMode
    }

    fun newPictureInPictureParamsBuilder(): PictureInPictureParams.Builder {
        return PictureInPictureParams.Builder()
    }

    fun createRemoteAction(
        icon: Icon,
        title: CharSequence,
        contentDescription: CharSequence,
        intent: PendingIntent,
    ): RemoteAction {
        return RemoteAction(icon, title, contentDescription, intent)
    }

    fun enterPictureInPictureMode(
        activity: MainActivity,
        params: PictureInPictureParams,
    ): Boolean {
        // The Boolean from the activity is passed back unchanged, so a refusal reaches the caller
        // as false.
        return activity.enterPictureInPictureMode(params)
    }

    fun registerReceiverWithFlags(
        activity: MainActivity,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        flags: Int,
    ): Intent? {
        // Flags go through untouched; the result is the sticky broadcast matching filter, or null
        // when none exists.
        return activity.registerReceiver(receiver, filter, flags)
    }

    fun newKeyGenParameterSpecBuilder(
        alias: String,
        purposes: Int,
    ): KeyGenParameterSpec.Builder {
        // Only alias and purposes are set; the caller adds every other key property before
        // build().
        return KeyGenParameterSpec.Builder(alias, purposes)
    }

    fun doNothing() {}
}
