/*
 * Scores an aggregated scroll window as a weighted sum, where scroll frequency and velocity raise
 * it and average dwell lowers it, plus a bias. A logistic sigmoid then maps that sum to a
 * probability between 0 and 1. The weights are mutable, so a call to updateWeights changes the
 * result of every later probability call.
 */
package com.telrero.engine

import com.telrero.data.ConfigDefaults
import kotlin.math.exp

/**
 * Lightweight logistic scoring for an aggregated scroll window.
 */
class CompulsionScoreCalculator(
    private var w1: Float = ConfigDefaults.COMPULSION_W1,
    private var w2: Float = ConfigDefaults.COMPULSION_W2,
    private var w3: Float = ConfigDefaults.COMPULSION_W3,
    private var bias: Float = ConfigDefaults.COMPULSION_BIAS,
) {
    /**
     * Any argument left out keeps its current value, but every weight is still clamped again.
     */
    fun updateWeights(
        frequencyWeight: Float = w1,
        velocityWeight: Float = w2,
        dwellWeight: Float = w3,
        biasValue: Float = bias,
    ) {
        w1 = frequencyWeight.coerceIn(0f, 2f)
        w2 = velocityWeight.coerceIn(0f, 5f)
        w3 = dwellWeight.coerceIn(0f, 2f)
        bias = biasValue.coerceIn(-10f, 10f)
    }

    fun rawScore(
        scrollsPerMinute: Float,
        velocity: Float,
        avgDwellSeconds: Float,
    ): Float = (w1 * scrollsPerMinute) + (w2 * velocity) - (w3 * avgDwellSeconds) + bias

    fun probability(
        scrollsPerMinute: Float,
        velocity: Float,
        avgDwellSeconds: Float,
    ): Float {
        // Dwell is floored at 0.1 seconds here only, because rawScore applies no floor.
        return sigmoid(rawScore(scrollsPerMinute, velocity, avgDwellSeconds.coerceAtLeast(0.1f)))
    }

    /**
     * A raw score of 0 maps to 0.5, and large positive scores approach 1.
     */
    private fun sigmoid(x: Float): Float = (1.0 / (1.0 + exp(-x.toDouble()))).toFloat()
}
