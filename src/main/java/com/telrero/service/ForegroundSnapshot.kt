/*
 * Returns the service's current foreground value together with its critical-interrupt flag.
 */
package com.telrero.service

class ForegroundSnapshot(private val service: OverlayService) {
    suspend operator fun invoke(): Pair<String?, Boolean> {
        return service.currentForeground() to service.isCriticalInterruptActive()
    }
}
