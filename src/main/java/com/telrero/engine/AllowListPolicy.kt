package com.telrero.engine

import com.telrero.data.MonitoringConfig

/**
 * Allow-list ("strict") mode: while it is on, every app that reaches the detectors and is not on
 * the preset's list is blocked.
 */
object AllowListPolicy {
    fun isBlocked(app: String, enabled: Boolean, csv: String): Boolean =
        enabled && app !in MonitoringConfig.parsePackages(csv)
}
