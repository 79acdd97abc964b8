package com.telrero.data

import java.util.Locale

/**
 * Pure, Android-free schedule logic for a [Preset]. Schedules are stored as
 * minutes-of-day (0..1439) so a block can start on one day and end the next.
 * The legacy hour-only fields (scheduleHour/scheduleMinute) are still honoured
 * read-side.
 *
 * Kept out of the enforcement runtime so it stays a pure function of
 * (preset data, time) — straightforward to unit test and to reason about.
 */
object PresetSchedule {

    const val MINUTES_PER_DAY = 1440

    /** Start minute-of-day, or -1 if the preset has no usable start time. */
    fun startMinute(p: Preset): Int = when {
        // An explicit start minute wins; any value outside 0..1439, such as -1, falls back to the
        // legacy hour field.
        p.scheduleStartMin in 0 until MINUTES_PER_DAY -> p.scheduleStartMin
        // A legacy hour of 9 becomes minute 540.
        p.scheduleHour in 0..23 -> p.scheduleHour * 60 // legacy hour-only
        else -> -1
    }

    /** End minute-of-day, or -1 if not set. May be <= start (overnight block). */
    fun endMinute(p: Preset): Int = when {
        p.scheduleEndMin in 0 until MINUTES_PER_DAY -> p.scheduleEndMin
        p.scheduleHour in 0..23 -> {
            // Legacy blank end behaves like the old "minute" range: protect for
            // that hour, so end = minute + 1h.
            val h = if (p.scheduleMinute in 0..23) p.scheduleMinute else p.scheduleHour
            ((h + 1) * 60) % MINUTES_PER_DAY
        }
        else -> -1
    }

    /** True when the preset carries a complete, usable start/end range. */
    fun hasValidRange(p: Preset): Boolean = startMinute(p) >= 0 && endMinute(p) >= 0

    /**
     * Decide whether [p] should be active when local time is [minuteOfDay],
     * restricted to today's [dayOfWeekBit] and the [previousDayBit] of the previous
     * calendar day (used to continue an overnight block past midnight).
     */
    fun matches(
        p: Preset,
        minuteOfDay: Int,
        dayOfWeekBit: Int,
        previousDayBit: Int,
    ): Boolean {
        if (!p.scheduleEnabled) return false
        val start = startMinute(p)
        val end = endMinute(p)
        if (start < 0 || end < 0) return false
        return matchesRange(start, end, p.scheduleDaysMask, minuteOfDay, dayOfWeekBit, previousDayBit)
    }

    /**
     * Pure range evaluation, exposed for unit tests:
     *  - start == end  → all day, every enabled day
     *  - start <  end  → plain range on one day: [start, end)
     *  - start >  end  → overnight: late block tonight on today's entry, early
     *                   morning tail on the previous day's entry
     */
    fun matchesRange(
        start: Int,
        end: Int,
        daysMask: Int,
        minuteOfDay: Int,
        dayOfWeekBit: Int,
        previousDayBit: Int,
    ): Boolean = when {
        // Equal start and end ignore the time entirely, so the block is active all day when
        // today's bit is in the mask.
        start == end -> (daysMask and dayOfWeekBit) != 0
        // The end is exclusive: for 540..1020 (09:00–17:00), minute 1019 matches and 1020 does
        // not.
        start < end -> (daysMask and dayOfWeekBit) != 0 && minuteOfDay in start until end
        else -> when {
            minuteOfDay >= start -> (daysMask and dayOfWeekBit) != 0
            // The after-midnight tail is gated by the previous day's bit. A Monday 22:00–07:00
            // block still applies at 03:00 Tuesday even if Tuesday's bit is clear.
            minuteOfDay < end -> (daysMask and previousDayBit) != 0
            else -> false
        }
    }

    /**
     * Minutes remaining until [p]'s block should end, assuming it's already
     * active at [minuteOfDay]. Returns -1 if there is no valid range to
     * reference or the block lasts all day.
     */
    fun minutesUntilEnd(p: Preset, minuteOfDay: Int): Int {
        val end = endMinute(p)
        val start = startMinute(p)
        // An all-day block has no end to count down to, so it reports -1 like a missing range.
        if (end < 0 || start < 0 || start == end) return -1
        // Adding a full day keeps the result non-negative past midnight: end 420 at minute 1380
        // gives (420 - 1380 + 1440) % 1440 = 480. At the end minute itself the result is 0.
        return (end - minuteOfDay + MINUTES_PER_DAY) % MINUTES_PER_DAY
    }

    /** Apply an explicit schedule range to p. Sets the enable flag and mirrors legacy fields. */
    fun withRange(
        p: Preset,
        startMinute: Int,
        endMinute: Int,
        daysMask: Int = p.scheduleDaysMask,
    ): Preset {
        // Out-of-range input is clamped, not wrapped: 1500 becomes 1439 and -5 becomes 0.
        val s = startMinute.coerceIn(0, MINUTES_PER_DAY - 1)
        val e = endMinute.coerceIn(0, MINUTES_PER_DAY - 1)
        val startHour = s / 60
        // Legacy-compatible last protected hour: the hour containing end-1.
        val lastProtectedMin = (e - 1 + MINUTES_PER_DAY) % MINUTES_PER_DAY
        val legacyEndHour = lastProtectedMin / 60
        return p.copy(
            scheduleEnabled = true,
            scheduleStartMin = s,
            scheduleEndMin = e,
            scheduleHour = startHour,
            // For an all-day block (start==end) the legacy end hour is the
            // hour just before the start hour.
            scheduleMinute = if (s == e) (startHour + 23) % 24 else legacyEndHour,
            scheduleDaysMask = daysMask,
        )
    }

    /** Render minutes as a compact HH:MM label. */
    fun format(minute: Int): String {
        if (minute < 0) return "--:--"
        val h = minute / 60
        val m = minute % 60
        return String.format(Locale.US, "%02d:%02d", h, m)
    }

    /** User-facing summary like "09:00–17:00" or "22:00–07:00 (next day)". */
    fun describe(p: Preset): String {
        if (!p.scheduleEnabled) return "any time"
        val s = startMinute(p)
        val e = endMinute(p)
        if (s < 0 || e < 0) return "invalid time range"
        if (s == e) return "all day"
        // An end at or before the start means the block finishes on the following day.
        val overnight = if (e < s) " (next day)" else ""
        return "${format(s)}–${format(e)}$overnight"
    }
}
