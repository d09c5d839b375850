package app.lorsaza.memo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

/**
 * Shows reminder events from MemoReminders.foregroundPopups as a non-focusable notice near the top
 * of the screen while the lifecycle is at least STARTED, and tapping an allowed notice opens its
 * memo through onOpenMemo with the event's note id and scope hash.
 */
@Composable
fun PhoneReminderPopup(memoId: String?, onOpenMemo: (String, String) -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val notice = rememberPhoneNotice()
    // Keyed on memoId so the scope is recomputed when the memo changes, which also restarts the
    // LaunchedEffect below with the new scope.
    val reminderScope = remember(memoId) { memoReminderScope(memoId) }
    // Holds the event behind the current notice, while notice holds only its text, so the code
    // always sets and clears the two together.
    var presentation by remember { mutableStateOf<MemoPhoneReminderEvent?>(null) }
    LaunchedEffect(lifecycle, reminderScope) {
        // Collection is cancelled whenever the lifecycle drops below STARTED and starts again when
        // STARTED is reached.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                MemoReminders.foregroundPopups.collect { event ->
                    if (event.body.isBlank()) {
                        // A blank body acts as a dismiss signal rather than a notice to show.
                        presentation = null
                        notice.clear()
                    } else if (
                        // Events for this scope, or ones not tied to any memo
                        (reminderScope != null && event.scopeHash == reminderScope) ||
                        (event.noteId == null && event.scopeHash == null)
                    ) {
                        // Events for other scopes fall through both branches and leave any current
                        // notice in place.
                        presentation = event
                        notice.show(event.body)
                    }
                }
            } finally {
                // Runs when collection is cancelled by the lifecycle or by a key change, so a
                // notice is cleared whenever this screen leaves STARTED.
                presentation = null
                notice.clear()
            }
        }
    }
    if (notice.message != null) {
        val insets = WindowInsets.safeDrawing.asPaddingValues()
        val layoutDirection = LocalLayoutDirection.current
        // For a 400 dp screen with 24 dp start and end insets, this gives 400 − 48 − 32 = 320 dp,
        // and coerceIn then keeps the width within 120–420 dp.
        val safeWidth = LocalConfiguration.current.screenWidthDp.dp -
            insets.calculateStartPadding(layoutDirection) -
            insets.calculateEndPadding(layoutDirection) - 32.dp
        val noticeWidth = safeWidth.coerceIn(120.dp, 420.dp)
        val density = LocalDensity.current
        // Placed 16 dp below the top safe-drawing inset. Because the popup is non-focusable and
        // ignores back presses and outside clicks, it does not take input from the screen beneath.
        Popup(
            alignment = Alignment.TopCenter,
            offset = IntOffset(0, with(density) { (insets.calculateTopPadding() + 16.dp).roundToPx() }),
            properties = PopupProperties(
                focusable = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            )
        ) {
            // The notice is clickable only when the current event passes
            // memoReminderPopupTargetAllowed for this scope. Otherwise it is display-only.
            val openableEvent = presentation?.takeIf { memoReminderPopupTargetAllowed(it, reminderScope) }
            Box(
                modifier = Modifier
                    .width(noticeWidth)
                    .then(
                        if (openableEvent == null) Modifier else Modifier.clickable(
                            onClickLabel = MemoLanguage.text("Memo details", "Memo 详情"),
                            role = Role.Button,
                        ) {
                            // Clears both pieces of state before calling onOpenMemo, so the popup
                            // closes as the memo opens.
                            presentation = null
                            notice.clear()
                            // checkNotNull throws unless a clickable event carries both a note id
                            // and a scope hash.
                            onOpenMemo(checkNotNull(openableEvent.noteId), checkNotNull(openableEvent.scopeHash))
                        }
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                PhoneTransientNotice(notice, Ink, true)
            }
        }
    }
}
