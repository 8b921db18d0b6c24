package dev.tormelio.android.terminal

import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

/** Default terminal cell font size in sp. */
const val TERMINAL_FONT_SP = 14f

/** Smallest font size change (in sp) that a finished pinch reports. */
private const val MIN_COMMIT_DELTA_SP = 0.5f

/**
 * Pure scale math for pinch zoom: scales [startSp] by [scale] and clamps the result
 * to [minSp]..[maxSp].
 */
fun scaledTerminalFontSize(
    startSp: Float,
    scale: Float,
    minSp: Float = TERMINAL_FONT_MIN_SP,
    maxSp: Float = TERMINAL_FONT_MAX_SP,
): Float {
    // Example: 14 sp at scale 3 gives 42, clamped to 32. coerceIn throws if minSp exceeds maxSp.
    return (startSp * scale).coerceIn(minSp, maxSp)
}

/**
 * Pointer observer that turns a two-finger pinch into terminal font sizes. Events are
 * watched on [PointerEventPass.Final] and never consumed.
 *
 * Gesture state machine: while ≥2 fingers are down the gesture accumulates
 * `scale = previous * zoom` from [calculateZoom]; when fingers come back to zero
 * after a pinch, the resulting size is reported once if it differs from the start
 * size by at least [MIN_COMMIT_DELTA_SP].
 */
fun Modifier.detectTerminalPinchFontSize(
    fontSizeSp: () -> Float,
    onCommit: (Float) -> Unit,
): Modifier = this.pointerInput(Unit) {
    awaitPointerEventScope {
        var pinching = false
        var accum = 1f
        var startSp = fontSizeSp()
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            val pressed = event.changes.count { it.pressed }
            if (pressed >= 2) {
                if (!pinching) {
                    pinching = true
                    accum = 1f
                    // Re-read at each pinch start so a size committed earlier becomes the new
                    // base.
                    startSp = fontSizeSp()
                }
                accum *= event.calculateZoom()
            } else if (pinching && pressed == 0) {
                val next = scaledTerminalFontSize(startSp, accum)
                // Example: 14 sp at scale 1.02 gives 14.28, under the 0.5 threshold, so nothing is
                // reported.
                if (abs(next - startSp) >= MIN_COMMIT_DELTA_SP) onCommit(next)
                pinching = false
            }
        }
    }
}

const val TERMINAL_FONT_MIN_SP = 8f
const val TERMINAL_FONT_MAX_SP = 32f
