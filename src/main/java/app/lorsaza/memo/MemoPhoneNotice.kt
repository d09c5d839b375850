/*
 * Shows a brief accessible notice that fades in, stays about three seconds, then fades out and
 * clears. rememberPhoneNotice owns the timing and PhoneTransientNotice renders the current
 * message. A change in generation restarts the effect, and the generation checks make an older
 * timer stand down.
 */
package app.lorsaza.memo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay

@Composable
internal fun rememberPhoneNotice(): PhoneNoticeState {
    val notice = remember { PhoneNoticeState() }
    LaunchedEffect(notice.generation) {
        // Fade out and clear after a pause, unless a newer notice replaced this one meanwhile.
        val generation = notice.generation
        // With no message there is nothing to hide, so no timer runs.
        if (notice.message == null) return@LaunchedEffect
        delay(3_000)
        if (notice.generation != generation) return@LaunchedEffect
        notice.visible = false
        // 250 ms matches the fadeOut duration, so clearing waits until the exit animation ends.
        delay(250)
        if (notice.generation == generation) notice.clear()
    }
    return notice
}

@Composable
internal fun PhoneTransientNotice(notice: PhoneNoticeState, color: Color = SecondaryInk, card: Boolean = false) {
    if (notice.message == null) return
    AnimatedVisibility(
        notice.visible,
        enter = fadeIn(tween(150)),
        exit = fadeOut(tween(250))
    ) {
        val content: @Composable () -> Unit = {
            Text(notice.message.orEmpty(), modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = color)
        }
        // When card is true the text sits inside PhoneIsland; otherwise it is drawn directly.
        if (card) PhoneIsland { content() } else content()
    }
}
