/*
 * Shows a full-screen block with a countdown ring that runs until a wall-clock end time, then
 * calls back once when that time passes. BlockScreenContent keeps a little local state: the
 * seconds left, which is refreshed by a polling effect; a one-shot fairness answer; whether the
 * explanation is expanded; and whether the call chooser is open. Every user action is passed out
 * through a callback. The private helpers turn reason codes into text, format seconds as "m:ss" or
 * "Ns", and draw the reason tag, the task card and the app button labels.
 */
package com.telrero.ui.screens

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrero.data.db.BlockTask
import com.telrero.ui.theme.crimson600
import com.telrero.ui.theme.forest500
import com.telrero.ui.theme.interventionAccent
import com.telrero.ui.theme.interventionBg
import com.telrero.ui.theme.interventionSurface
import com.telrero.ui.theme.interventionText

import kotlinx.coroutines.delay

/**
 * Screen body for one block. The countdown comes only from endsAtMs and the system clock, and
 * totalSeconds only scales the ring. Optional sections appear only when their inputs are present:
 * the explanation needs a non-empty blockDetail, the tasks card needs tasks or a taskMessage,
 * feedback needs a callback and a preset name, the location check needs a flag and a callback, and
 * the call buttons need a flag and a non-empty callApps list.
 */
@Composable
fun BlockScreenContent(
    endsAtMs: Long,
    totalSeconds: Int,
    reason: String,
    blockDetail: String = "",
    silenceEnabled: Boolean,
    emergencyUnlockEnabled: Boolean,
    showUrgentCall: Boolean = false,
    showUrgentCallReset: Boolean = false,
    presetName: String? = null,
    allowedApps: List<BlockAppOption> = emptyList(),
    callApps: List<BlockAppOption> = emptyList(),
    tasks: List<BlockTask> = emptyList(),
    tasksReduceBlock: Boolean = false,
    taskMessage: String? = null,
    onUrgentCall: (String, Boolean) -> Unit,
    onOpenAllowedApp: (String) -> Unit = {},
    onTaskDone: (Long) -> Unit = {},
    onCooldownComplete: () -> Unit,
    onEmergencyUnlock: () -> Unit,
    onTimingFeedback: ((String) -> Unit)? = null,
    showLocationCheck: Boolean = false,
    onLocationCheck: (() -> Unit)? = null,
) {
    // Clamped so the progress division and the "Block length" text never work from zero. A
    // totalSeconds of 0 or below becomes 1, so the length shows as "1s".
    val safeTotal = totalSeconds.coerceAtLeast(1)
    // Seeded from the clock so the first frame already shows the real time left instead of a
    // placeholder. Integer division truncates, so 4,999 ms left shows as 4, and an end time
    // already in the past gives 0.
    var remaining by remember {
        mutableIntStateOf(((endsAtMs - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0))
    }
    // Holds the fairness value the user chose. Once it is non-null, the buttons are replaced by
    // the confirmation line. It lives only as long as this composition and is not restored from
    // anywhere.
    var timingFeedback by remember { mutableStateOf<String?>(null) }
    var whyExpanded by remember { mutableStateOf(false) }
    // null = closed, true/false = open with reset-countdown preference.
    var callChooserReset by remember { mutableStateOf<Boolean?>(null) }

    // Keyed on endsAtMs, so a new end time cancels the running loop and starts a fresh one.
    // onCooldownComplete fires at most once per key, and never if the screen leaves composition
    // first. If the end time has already passed, the first pass breaks at once and the callback
    // fires without any delay.
    LaunchedEffect(endsAtMs) {
        while (true) {
            // Recomputed from the clock on every pass instead of counting down, so missed or late
            // ticks cannot drift. Example: 10,750 ms left gives remaining 10.
            val leftMs = endsAtMs - System.currentTimeMillis()
            remaining = (leftMs / 1000L).toInt().coerceAtLeast(0)
            // Zero is written before breaking, so the ring and text reach "0s" before the
            // completion callback. The loop ends at the end time itself, not at the last whole
            // second before it.
            if (leftMs <= 0L) break
            // Polls four times a second. Because of truncation, remaining is already 0 for the
            // final under-one-second stretch. So "0s" and an empty ring can show for up to a
            // second before completion.
            delay(250L)
        }
        // Runs only after the loop breaks, meaning the end time has truly been reached or passed.
        onCooldownComplete()
    }

    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Alpha swings between 0.04 and 0.14 over 1,800 ms and then reverses. It tints the crimson
    // radial background so the screen slowly pulses.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.04f,
        targetValue = 0.14f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glowAlpha",
    )

    // Short label for the reason tag. Codes must match exactly, including case, and any unknown
    // code falls back to the generic text. plainWhyText handles the same codes with longer
    // wording.
    val reasonText = when (reason) {
        "MANUAL"              -> "You asked for a break"
        "REOPEN_LOOP"        -> "You keep reopening the same app"
        "RAPID_UNLOCKS"      -> "Too many phone unlocks detected"
        "CROSS_APP_HOP"      -> "You're hopping from app to app"
        "ALLOW_LIST"         -> "This app is not allowed in the current preset"
        "LONG_SESSION"       -> "Extended screen session detected"
        "SCREEN_ON_STREAK"   -> "Screen on too long without a break"
        "SCROLL_RATE"        -> "Excessive scrolling detected"
        "DAILY_SCREEN_ON_LIMIT" -> "Daily screen time limit reached"
        "COMPULSION"         -> "Compulsive scrolling pattern detected"
        "RAPID_APP_SWITCHING" -> "Rapid app switching detected"
        else                 -> "Compulsive usage detected"
    }

    // Fraction of the ring still filled. Example: 45 s left of 180 gives 0.25. The clamp caps the
    // ring at full when the end time lies further away than totalSeconds would suggest.
    val progress = (remaining.toFloat() / safeTotal).coerceIn(0f, 1f)
    // In the last ten shown seconds, which is remaining 10 down to 0, the accent switches to
    // forest500. That changes the ring, the outer glow border and the time text together.
    val nearEnd = remaining <= 10
    val accentColor = if (nearEnd) forest500 else interventionAccent

    // The dialog is open exactly while callChooserReset is non-null. Cancel, an outside dismiss
    // and picking an app all set it back to null. The Boolean that opened it is passed through
    // unchanged to onUrgentCall.
    callChooserReset?.let { resetCountdown ->
        AlertDialog(
            onDismissRequest = { callChooserReset = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { callChooserReset = null }) { Text("Cancel") }
            },
            title = { Text("Who are you calling?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Tells the user whether this call keeps the countdown or restarts it,
                    // matching which call button opened the chooser.
                    Text(
                        "The block keeps counting while you call" +
                            if (resetCountdown) " and restarts when you come back." else ".",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Each choice closes the dialog before handing its package name and the reset
                    // flag to the caller. The list is never empty here, because both buttons that
                    // open the chooser require a non-empty callApps.
                    callApps.forEach { option ->
                        TextButton(
                            onClick = { callChooserReset = null; onUrgentCall(option.packageName, resetCountdown) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { AppChoiceLabel(option) }
                    }
                }
            },
        )
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = interventionBg,
    ) {
        // The radial gradient uses its default centre, and its radius of 900 is in pixels, not dp.
        // So the visible size of the glow depends on screen density.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            crimson600.copy(alpha = glowAlpha),
                            Color.Transparent,
                        ),
                        radius = 900f,
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Vertical scrolling keeps every optional section reachable on short screens. The
            // centered arrangement places the content in the middle when it fits.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Countdown ring
                Box(contentAlignment = Alignment.Center) {
                    // Outer glow ring
                    Box(
                        modifier = Modifier
                            .size(184.dp)
                            .border(
                                width = 1.dp,
                                brush = Brush.sweepGradient(
                                    listOf(
                                        accentColor.copy(alpha = 0f),
                                        accentColor.copy(alpha = 0.4f),
                                        accentColor.copy(alpha = 0f),
                                    )
                                ),
                                shape = CircleShape,
                            )
                    )
                    // The 164 dp ring sits inside the 184 dp outer border, leaving a 10 dp gap on
                    // each side. The progress lambda reads the progress value from the latest
                    // recomposition.
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(164.dp),
                        color = accentColor,
                        strokeWidth = 6.dp,
                        trackColor = interventionSurface,
                        strokeCap = StrokeCap.Round,
                    )
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The time uses formatTime, so 125 s shows as "2:05" and 9 s shows as
                        // "9s".
                        Text(
                            text = formatTime(remaining),
                            color = if (nearEnd) forest500 else interventionText,
                            fontSize = 42.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "remaining",
                            color = Color(0xFF555555),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(40.dp))

                // "Take a break" as the title; the measured reason sits in a small tag.
                Text(
                    text = "Take a break",
                    color = Color(0xFFF0EFED),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The tag pairs the short reason label with the preset name. The name line is
                // dropped when the preset is blank.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = interventionSurface,
                ) {
                    // Reason tag with the active preset.
                    ReasonCard(reasonText, presetName)
                }
                // Expandable plain-language explanation of the block.
                if (blockDetail.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = interventionSurface,
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // Flips the expanded state. Collapsing hides the why text, the detail
                            // and the block length, but keeps the toggle button.
                            TextButton(onClick = { whyExpanded = !whyExpanded }) {
                                Text(if (whyExpanded) "Hide details" else "Why this block?")
                            }
                            if (whyExpanded) {
                                // Uses the raw reason code, not reasonText, so it goes through the
                                // longer wording in plainWhyText.
                                Text(
                                    text = plainWhyText(reason),
                                    color = interventionText,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = blockDetail,
                                    color = interventionText,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                // Shows the total block length, not the time left. It uses
                                // safeTotal, so 300 gives "5:00", and the preset name is prefixed
                                // only when it is not blank.
                                Text(
                                    text = if (presetName.isNullOrBlank()) {
                                        "Block length: ${formatTime(safeTotal)}"
                                    } else {
                                        "$presetName  ·  Block length: ${formatTime(safeTotal)}"
                                    },
                                    color = interventionText,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }

                // Tasks available during this block.
                if (tasks.isNotEmpty() || taskMessage != null) {
                    // The card appears for a taskMessage alone with no tasks. In that case it
                    // shows only the header and the message.
                    Spacer(modifier = Modifier.height(20.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = interventionSurface,
                    ) {
                        TaskCard(
                            tasksReduceBlock = tasksReduceBlock,
                            tasks = tasks,
                            taskMessage = taskMessage,
                            onTaskDone = onTaskDone,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))
                // Both conditions are needed because the confirmation sentence names the preset.
                // Without a preset name, or without a callback, no feedback row is drawn.
                if (onTimingFeedback != null && !presetName.isNullOrBlank()) {
                    // After an answer, the sentence embeds remaining, so it keeps counting down
                    // along with the ring.
                    Text(
                        text = if (timingFeedback == null) {
                            "Was this block fair?"
                        } else {
                            "Saved \u2014 $presetName will adjust slowly. The block still ends in ${formatTime(remaining)}"
                        },
                        color = Color(0xFF777777),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Only one answer can be sent per composition. Local state is set before the
                    // callback, so the buttons disappear whatever the callback does.
                    if (timingFeedback == null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Maps each visible label to the value sent out: "Too early" to
                            // TOO_SOON, "Fair" to JUST_RIGHT, and "Too late" to TOO_LATE.
                            listOf("Too early" to "TOO_SOON", "Fair" to "JUST_RIGHT", "Too late" to "TOO_LATE")
                                .forEach { (label, value) ->
                                    TextButton(
                                        onClick = {
                                            timingFeedback = value
                                            onTimingFeedback(value)
                                        },
                                    ) { Text(label) }
                                }
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
                // Only reports the silenceEnabled flag passed in. Nothing on this screen changes
                // sound or notifications.
                Text(
                    text = if (silenceEnabled) {
                        "Sound muted  ·  Notifications paused (alarms still ring)"
                    } else {
                        "Silence disabled for this block"
                    },
                    color = Color(0xFF404040),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )

                Spacer(modifier = Modifier.height(28.dp))

                Text(
                    text = "Put the phone down.\nBe present.",
                    color = Color(0xFF505050),
                    textAlign = TextAlign.Center,
                    lineHeight = 30.sp,
                    style = MaterialTheme.typography.bodyLarge,
                )

                Spacer(modifier = Modifier.height(24.dp))

                if (allowedApps.isNotEmpty()) {
                    Text(
                        text = "Allowed during this block",
                        color = Color(0xFF666666),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // One button per allowed app, each passing its package name to
                    // onOpenAllowedApp. The caption below is shown once for the whole list.
                    allowedApps.forEach { option ->
                        OutlinedButton(
                            onClick = { onOpenAllowedApp(option.packageName) },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF888888)),
                            border = BorderStroke(1.dp, Color(0xFF303030)),
                        ) { AllowedAppLabel(option) }
                    }
                    Text(
                        text = "The block keeps counting and comes back when you leave the app.",
                        color = Color(0xFF4A4A4A),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Both the flag and the callback must be present. The button hands the request to
                // onLocationCheck without any state of its own.
                if (showLocationCheck && onLocationCheck != null) {
                    OutlinedButton(onClick = onLocationCheck) { Text("I left this place") }
                    Text(
                        text = "The block only ends if a fresh fix confirms this preset no longer matches.",
                        color = Color(0xFF555555),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }

                // The plain call button opens the chooser with reset set to false. The button
                // below opens it with true. Both stay hidden when there are no call apps to choose
                // from.
                if (showUrgentCall && callApps.isNotEmpty()) {
                    OutlinedButton(
                        onClick = { callChooserReset = false },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF555555)),
                        border = BorderStroke(1.dp, Color(0xFF303030)),
                    ) { Text("Need to call someone?") }
                    Spacer(modifier = Modifier.height(10.dp))
                }

                if (showUrgentCallReset && callApps.isNotEmpty()) {
                    OutlinedButton(
                        onClick = { callChooserReset = true },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF666666)),
                        border = BorderStroke(1.dp, Color(0xFF3A3A3A)),
                    ) { Text("Urgent call (resets countdown)") }
                }

                // Hidden as soon as remaining reaches 0. Because of truncation, that happens up to
                // a second before onCooldownComplete fires.
                if (emergencyUnlockEnabled && remaining > 0) {
                    Spacer(modifier = Modifier.height(16.dp))
                    OutlinedButton(
                        onClick = onEmergencyUnlock,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF444444)),
                        border = BorderStroke(1.dp, Color(0xFF282828)),
                    ) { Text("Emergency override") }
                }
            }
        }
    }
}

/**
 * Longer explanation shown when "Why this block?" is expanded. It matches the same exact codes as
 * reasonText and has its own generic fallback.
 */
private fun plainWhyText(reason: String): String = when (reason) {
    "MANUAL"                -> "You told Pause.ai you were stuck. Blocks get longer if you jump straight back in."
    "REOPEN_LOOP"           -> "You kept coming back to the same app — a classic loop."
    "RAPID_UNLOCKS"         -> "The phone was unlocked repeatedly in a very short time."
    "CROSS_APP_HOP"         -> "You went through several different apps in a row, only glancing at each — a hopping loop."
    "ALLOW_LIST"            -> "This app is not on the active profile's allowed list."
    "LONG_SESSION"          -> "You stayed in one app longer than this profile's session limit."
    "SCREEN_ON_STREAK"      -> "The screen has been on too long without a real break."
    "SCROLL_RATE"           -> "Scrolling over the last minutes was faster than this profile's limit."
    "DAILY_SCREEN_ON_LIMIT" -> "Today's screen budget for this profile is used up."
    "COMPULSION"            -> "The scrolling pattern looked compulsive for several minutes."
    "RAPID_APP_SWITCHING"   -> "You switched between apps more often than this profile allows in a short window."
    else                    -> "Pause.ai measured behavior that crossed this profile's limits."
}

/**
 * Turns whole seconds into display text. At a minute or more it gives "m:ss" with the seconds
 * padded to two digits, and below a minute it gives plain seconds. Examples: 125 gives "2:05", 60
 * gives "1:00", 59 gives "59s", and 0 gives "0s".
 */
private fun formatTime(seconds: Int): String {
    val minutes = seconds / 60
    val remainSec = seconds % 60
    return if (minutes > 0) {
        "$minutes:${remainSec.toString().padStart(2, '0')}"
    } else {
        "${remainSec}s"
    }
}

/**
 * The reason tag: the measured reason, then the preset that set the limit when there is one.
 */
@Composable
private fun ReasonCard(reasonText: String, presetName: String?) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = reasonText, color = interventionText, style = MaterialTheme.typography.labelMedium)
        // Blank or null preset names add no second line, so the tag then holds only the reason.
        if (!presetName.isNullOrBlank()) {
            Text(text = presetName, color = Color(0xFF777777), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The open tasks offered during the block, each with a button to mark it done, and the answer to
 * the last one done.
 */
@Composable
private fun TaskCard(
    tasksReduceBlock: Boolean,
    tasks: List<BlockTask>,
    taskMessage: String?,
    onTaskDone: (Long) -> Unit,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // The header wording depends on tasksReduceBlock. The card itself does not change the
        // block's length.
        Text(
            text = if (tasksReduceBlock) "Do a task to shorten this block" else "Something to do instead",
            color = interventionText,
            style = MaterialTheme.typography.labelMedium,
        )
        // Each task gets a row where the title takes the leftover width and a Done button sits at
        // the end.
        tasks.forEach { task ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = task.title,
                    color = interventionText,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                // Sends only the task's id. The row stays until the caller passes in a list
                // without that task.
                TextButton(onClick = { onTaskDone(task.id) }) { Text("Done") }
            }
        }
        if (taskMessage != null) {
            // Drawn in forest500, below the task rows, whenever a message is given.
            Text(text = taskMessage, color = forest500, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Label for a call chooser entry: the app's label with nothing added.
 */
@Composable
private fun AppChoiceLabel(option: BlockAppOption) {
    Text(option.label)
}

/**
 * Label for an allowed app button: the app's label prefixed with "Open".
 */
@Composable
private fun AllowedAppLabel(option: BlockAppOption) {
    Text("Open ${option.label}")
}
