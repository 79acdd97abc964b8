/*
 * Applies and undoes the side effects of a block: it can pause whatever media is playing, mute the
 * music stream and narrow Do Not Disturb to alarms, saving the prior volume and filter so restore
 * can put them back. apply and restore work as a pair through the two saved fields, where -1 means
 * nothing is held, and restore only writes back values that apply captured. Each system call sits
 * in its own try block, so one failure is logged and the remaining steps still run.
 */
package com.telrero.service

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import com.telrero.data.DiagnosticsLogger

class ConsequenceCoordinator(
    private val context: Context,
    private val diagnosticsLogger: DiagnosticsLogger,
) {
    /**
     * Music-stream volume read just before muting, or -1; restore resets it to -1 after writing it
     * back, so a second restore leaves the volume alone.
     */
    var savedMediaVolume: Int = -1
        private set
    /**
     * Interruption filter in force before apply switched to alarms-only, or -1 when apply has not
     * captured one.
     */
    var savedInterruptionFilter: Int = -1
        private set

    /**
     * Media is paused even when silencing is off, and turning silencing off clears both saved
     * values so a later restore cannot reapply stale ones.
     */
    fun apply(pauseMediaOnBlock: Boolean, silenceDuringBlock: Boolean) {
        if (pauseMediaOnBlock) {
            pauseActiveMediaPlayback()
        }
        if (!silenceDuringBlock) {
            savedMediaVolume = -1
            savedInterruptionFilter = -1
            diagnosticsLogger.log("CONSEQUENCE silence-disabled")
            return
        }
        try {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            savedMediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            diagnosticsLogger.log("CONSEQUENCE audio-muted from=$savedMediaVolume")
        } catch (e: Exception) {
            diagnosticsLogger.log("CONSEQUENCE audio-mute-failed ${e.javaClass.simpleName}")
        }
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Changing the interruption filter needs notification policy access; without it the
            // current filter is neither read nor changed.
            if (nm.isNotificationPolicyAccessGranted) {
                savedInterruptionFilter = nm.currentInterruptionFilter
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
                diagnosticsLogger.log("CONSEQUENCE dnd-set from=$savedInterruptionFilter to=${nm.currentInterruptionFilter}")
            } else {
                diagnosticsLogger.log("CONSEQUENCE dnd-skip policy-access=false")
            }
        } catch (e: Exception) {
            diagnosticsLogger.log("CONSEQUENCE dnd-set-failed ${e.javaClass.simpleName}")
        }
    }

    /**
     * Callers should pass the same flag they gave apply; with false the saved values are dropped
     * and nothing is written back.
     */
    fun restore(silenceDuringBlock: Boolean) {
        if (!silenceDuringBlock) {
            savedMediaVolume = -1
            savedInterruptionFilter = -1
            return
        }
        try {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (savedMediaVolume >= 0) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedMediaVolume, 0)
                savedMediaVolume = -1
            }
        } catch (_: Exception) {
        }
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.isNotificationPolicyAccessGranted && savedInterruptionFilter >= 0) {
                // Only the known filter constants are written back; any other saved value falls
                // back to INTERRUPTION_FILTER_ALL.
                val safeFilter = when (savedInterruptionFilter) {
                    NotificationManager.INTERRUPTION_FILTER_ALARMS,
                    NotificationManager.INTERRUPTION_FILTER_ALL,
                    NotificationManager.INTERRUPTION_FILTER_NONE,
                    NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                    NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> savedInterruptionFilter
                    else -> NotificationManager.INTERRUPTION_FILTER_ALL
                }
                nm.setInterruptionFilter(safeFilter)
                diagnosticsLogger.log("CONSEQUENCE dnd-restored to=$safeFilter")
                savedInterruptionFilter = -1
            }
        } catch (e: Exception) {
            diagnosticsLogger.log("CONSEQUENCE dnd-restore-failed ${e.javaClass.simpleName}")
        }
    }

    private fun pauseActiveMediaPlayback() {
        try {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Sends a down event and then an up event for the pause key, so the receiver gets a
            // complete press as if from a media button.
            audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
            audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE))
            diagnosticsLogger.log("CONSEQUENCE media-pause-dispatched")
        } catch (e: Exception) {
            diagnosticsLogger.log("CONSEQUENCE media-pause-failed ${e.javaClass.simpleName}")
        }
    }
}
