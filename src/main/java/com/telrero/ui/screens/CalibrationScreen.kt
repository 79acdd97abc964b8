/*
 * Shows a full-screen prompt after a usage detection, asking whether it fired at the right moment.
 * The reason code is mapped to a label and emoji, then shown with an optional profile name, an
 * expandable block detail and an optional one-time intention question. Three feedback tiles each
 * report a verdict string together with the current state of the disable checkbox. The expanded
 * detail, the answered question and the checkbox are held only as local composition state; results
 * leave the screen only through the two callbacks. FeedbackButton draws each of the three tiles.
 */
package com.telrero.ui.screens

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrero.ui.theme.AlertRed
import com.telrero.ui.theme.Amber500
import com.telrero.ui.theme.Amber600
import com.telrero.ui.theme.Black100
import com.telrero.ui.theme.Black200
import com.telrero.ui.theme.Forest500

/**
 * onFeedback receives "TOO_SOON", "JUST_RIGHT" or "TOO_LATE" plus the checkbox state, and
 * onIntentionAnswer receives one of the option codes below. Nothing here closes the screen or
 * blocks repeat taps, so every tap on a feedback tile calls onFeedback again.
 */
@Composable
fun CalibrationScreenContent(
    reason: String,
    profileName: String? = null,
    blockDetail: String = "",
    showIntentionQuestion: Boolean = false,
    onIntentionAnswer: ((String) -> Unit)? = null,
    onFeedback: (String, Boolean) -> Unit
) {
    // The match is exact and case-sensitive, so "reopen_loop", an empty string or any unlisted
    // code falls through to the generic "Compulsive usage" with the phone emoji.
    val (reasonText, reasonEmoji) = when (reason) {
        "REOPEN_LOOP" -> "Reopening the same app" to "🔄"
        "RAPID_UNLOCKS" -> "Repeated phone unlocks" to "🔓"
        "CROSS_APP_HOP" -> "Hopping between apps" to "🔀"
        "ALLOW_LIST" -> "Not allowed by preset" to "🚫"
        "LONG_SESSION" -> "Extended screen session" to "⏱"
        "SCREEN_ON_STREAK" -> "Screen on too long" to "🔥"
        "SCROLL_RATE" -> "Excessive scrolling" to "📜"
        "DAILY_SCREEN_ON_LIMIT" -> "Daily screen time limit" to "📊"
        "COMPULSION" -> "Compulsive scrolling pattern" to "🌀"
        "RAPID_APP_SWITCHING" -> "Rapid app switching" to "⚡"
        else -> "Compulsive usage" to "📱"
    }

    // The glow alpha moves from 0.02 to 0.08 over 2000 ms, then back in reverse, so one full pulse
    // takes 4 seconds. It feeds the radial gradient below.
    val infiniteTransition = rememberInfiniteTransition(label = "calibPulse")
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.02f, targetValue = 0.08f,
        animationSpec = infiniteRepeatable(tween(2000, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "calibGlow"
    )

    // These flags use remember rather than rememberSaveable. They survive recomposition but reset
    // to false when the composition is recreated, for example on a configuration change.
    var disableChecked by remember { mutableStateOf(false) }
    var whyExpanded by remember { mutableStateOf(false) }
    // Once set, this hides the intention question, so that block can send at most one answer per
    // composition.
    var intentionAnswered by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize(), color = Black100) {
        // The gradient fades from the pulsing amber to transparent. Its radius is 900 pixels, not
        // dp, so the glow covers less of the screen on denser displays.
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(Amber500.copy(alpha = glowAlpha), Color.Transparent),
                    radius = 900f
                )
            ),
            contentAlignment = Alignment.Center
        ) {
            // The padding comes after verticalScroll, so it is part of the scrolled content and
            // scrolls away with it rather than staying fixed at the edges.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    "LEARNING WEEK",
                    color = Amber600.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
                )
                // isNullOrBlank hides the line for null, empty or whitespace-only names. The
                // spacer sits inside the branch, so a hidden profile leaves no gap.
                if (!profileName.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Profile: $profileName",
                        color = Amber600,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(32.dp))
                Text(reasonEmoji, fontSize = 48.sp)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = reasonText,
                    color = Color(0xFFF0EFED),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "was detected",
                    color = Color(0xFF555555),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )

                Spacer(Modifier.height(20.dp))
                // With the default empty blockDetail, the whole card is left out. When shown, it
                // starts collapsed and the button toggles whyExpanded to reveal the text.
                if (blockDetail.isNotBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Black200
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            TextButton(onClick = { whyExpanded = !whyExpanded }) {
                                Text(if (whyExpanded) "Hide why" else "Why was this blocked?", color = Amber600)
                            }
                            if (whyExpanded) {
                                Text(
                                    blockDetail,
                                    color = Color(0xFFA09088),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                // This composable does not change any setting itself. It only passes the chosen
                // verdict to onFeedback, and the described effect depends on the caller.
                Text(
                    "Too soon = this profile waits longer next time. Too late = it reacts sooner. Answers change the setting right away.",
                    color = Amber600.copy(alpha = 0.8f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )

                Spacer(Modifier.height(20.dp))
                // A null callback hides the question even when showIntentionQuestion is true.
                // Because onIntentionAnswer is a parameter, the null check smart-casts it, so the
                // click handler can call it directly. Answering is independent of the feedback
                // tiles, which work with or without an answer.
                if (showIntentionQuestion && onIntentionAnswer != null && !intentionAnswered) {
                    Text(
                        "What were you doing?",
                        color = Color(0xFFA09088),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(12.dp))
                    // The first string of each pair is the visible label; the second is the code
                    // passed to onIntentionAnswer.
                    val intentionOptions = listOf(
                        "A specific task" to "SPECIFIC_TASK",
                        "Just killing time" to "KILLING_TIME",
                        "Opened automatically" to "OPENED_AUTOMATICALLY",
                        "Not sure" to "NOT_SURE"
                    )
                    // chunked(2) turns the four options into two rows of two. With an odd count,
                    // the last row would hold one button, and its weight of 1f would stretch it
                    // across the full width.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Two answer buttons per row
                        intentionOptions.chunked(2).forEach { rowOptions ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The flag is set before the callback runs, so the question
                                // disappears on the next recomposition whatever the callback does.
                                rowOptions.forEach { (label, value) ->
                                    OutlinedButton(
                                        onClick = {
                                            intentionAnswered = true
                                            onIntentionAnswer(value)
                                        },
                                        modifier = Modifier.weight(1f),
                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                                    ) {
                                        Text(
                                            label,
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }

                Text(
                    "Was this popup…",
                    color = Color(0xFFA09088),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )

                Spacer(Modifier.height(20.dp))
                // The three tiles share the width equally through weight(1f). Top alignment keeps
                // their tops level when a label or sublabel wraps and one tile grows taller.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // disableChecked is read when the tile is tapped, so each verdict carries the
                    // checkbox state at that moment. Changing the checkbox afterwards sends
                    // nothing.
                    FeedbackButton(
                        label = "Too soon",
                        sublabel = "Be less sensitive",
                        color = AlertRed.copy(alpha = 0.15f),
                        textColor = AlertRed,
                        modifier = Modifier.weight(1f),
                        onClick = { onFeedback("TOO_SOON", disableChecked) }
                    )
                    FeedbackButton(
                        label = "Just right",
                        sublabel = "Keep this setting",
                        color = Forest500.copy(alpha = 0.15f),
                        textColor = Forest500,
                        modifier = Modifier.weight(1f),
                        onClick = { onFeedback("JUST_RIGHT", disableChecked) }
                    )
                    FeedbackButton(
                        label = "Too late",
                        sublabel = "Be more sensitive",
                        color = Amber500.copy(alpha = 0.15f),
                        textColor = Amber600,
                        modifier = Modifier.weight(1f),
                        onClick = { onFeedback("TOO_LATE", disableChecked) }
                    )
                }

                Spacer(Modifier.height(32.dp))
                // Tapping the label row toggles the flag through clickable. The Checkbox handles
                // its own taps through onCheckedChange, so the whole row acts as one toggle
                // target.
                Row(
                    modifier = Modifier.clickable { disableChecked = !disableChecked }.padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checkbox only changes local state. Its value reaches the caller only as
                    // the Boolean in the next onFeedback call, so checking it and leaving without
                    // tapping a tile reports nothing.
                    Checkbox(
                        checked = disableChecked,
                        onCheckedChange = { disableChecked = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = AlertRed,
                            uncheckedColor = Color(0xFF555555)
                        )
                    )
                    // The label turns red together with the checkbox, signalling that the next
                    // verdict will also ask to disable this detection.
                    Text(
                        "Disable this detection entirely",
                        color = if (disableChecked) AlertRed else Color(0xFFA09088),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(Modifier.height(24.dp))
                Text(
                    "Learning week: learning this profile.\nFeedback only tunes the active preset.",
                    color = Color(0xFF404040),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

/**
 * The caller's modifier, which carries the Row weight, is applied to the Surface so that weighting
 * sizes the whole tile. Passing onClick to Surface makes the entire rounded area tappable. The
 * sublabel uses textColor at 60% alpha, so each tile needs only one colour from the caller.
 */
@Composable
private fun FeedbackButton(
    label: String, sublabel: String,
    color: Color, textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(16.dp), color = color) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(label, color = textColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
            Text(sublabel, color = textColor.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
        }
    }
}
