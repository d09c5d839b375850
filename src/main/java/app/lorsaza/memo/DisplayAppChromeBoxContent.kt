/*
 * Renders the notice area under the status capsule at a height set by the tallest message it could
 * ever show, then draws the current top message, if any, inside it. The height comes from a text
 * measurer and is remembered per width, density, locale and style, so switching between notices
 * does not shift the layout. If a missing or signed-out network is the cause and no receipt error
 * is active, the message surface becomes a button. That button writes the editor, settings page
 * and dock states owned by the caller.
 */
package app.lorsaza.memo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.TextStyle

internal class DisplayAppChromeBoxContent(
    private val saveErrorText: String,
    private val displayDensity: Density,
    private val locale: String,
    private val topMessage: String?,
    private val connectionNotice: MemoConnectionNotice,
    private val receiptError: MutableState<Boolean>,
    private val deviceEditor: MutableState<DeviceEditor?>,
    private val settingsPage: MutableIntState,
    private val dock: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val textMeasurer = rememberTextMeasurer()
        // The same style is used both for measuring and for DisplayAppTopMessageContent, so the
        // reserved height matches the drawn text.
        val textStyle =
            MaterialTheme.typography.bodyMedium
                .copy(fontSize = 16.sp, lineHeight = 21.sp)
        // Every message that can appear here, so the area keeps one height whichever is shown.
        val messages =
            MemoConnectionNotice.entries.flatMap { notice ->
                listOf(false, true).map { relogin ->
                    val message = memoConnectionMessage(notice, relogin)

                    tr(message.first, message.second, locale)
                }
            } + listOf(
                saveErrorText,
                tr(
                    "Recorded. Syncing confirmation\u2026",
                    "\u5df2\u8bb0\u5f55\uff0c\u6b63\u5728\u540c\u6b65\u786e\u8ba4\u2026",
                    locale,
                ),
                tr(
                    "Recorded. Will sync when online.",
                    "\u5df2\u8bb0\u5f55\uff0c\u8054\u7f51\u540e\u540c\u6b65\u3002",
                    locale,
                ),
            )
        val maxWidth = scope.maxWidth
        val contentHeight =
            remember(
                maxWidth,
                displayDensity,
                locale,
                textStyle,
            ) {
                // Text is wrapped 24 dp narrower than the box. coerceAtLeast(1) keeps the
                // constraint positive when the box is narrower than that, so a 20 dp box measures
                // at a 1-pixel width instead of a negative one.
                val maxTextWidth =
                    with(displayDensity) { (scope.maxWidth - 24.dp).roundToPx() }.coerceAtLeast(1)
                // The list always holds at least the three appended strings, so maxOf never runs
                // on an empty collection.
                val tallest =
                    messages
                        .maxOf { message ->
                            textMeasurer.measure(message, textStyle, constraints = Constraints(maxWidth = maxTextWidth)).size.height
                        }
                // The tallest pixel height is converted back to dp and 16 dp is added. For
                // example, 63 px at density 3 gives 21 dp + 16 dp = 37 dp.
                with(displayDensity) { tallest.toDp() } + 16.dp
            }
        Box(
            modifier = Modifier.fillMaxWidth().height(contentHeight),
            contentAlignment = Alignment.TopCenter,
        ) {
            // With no top message, the box still occupies its reserved height and stays empty.
            if (topMessage != null) {
                // Without network the message opens the Wi-Fi settings page.
                val opensWifiSettings =
                    !receiptError.value &&
                        (connectionNotice == MemoConnectionNotice.NO_NETWORK ||
                            connectionNotice == MemoConnectionNotice.SIGN_IN_TO_NETWORK)
                val messageModifier =
                    if (opensWifiSettings) {
                        // One click clears the device editor, sets the settings page index to 4
                        // and hides the dock. All three states are owned by the caller.
                        Modifier
                            .clickable(
                                onClickLabel = "Wi-Fi",
                                role = Role.Button,
                                onClick = {
                                    deviceEditor.value = null
                                    settingsPage.intValue = 4
                                    dock.value = false
                                },
                            )
                    } else {
                        Modifier
                    }
                // The tinted colour appears only on the tappable variant. Every other message uses
                // the shared paper colour.
                val messageColor =
                    if (opensWifiSettings) {
                        Color(0xFFFFF0ED)
                    } else {
                        Paper
                    }
                Surface(
                    modifier = messageModifier,
                    shape = MemoCorner,
                    color = messageColor,
                    shadowElevation = 3.dp,
                ) {
                    // The content is constructed and invoked in place inside the surface with the
                    // same textStyle used for measuring.
                    DisplayAppTopMessageContent(topMessage, textStyle)()
                }
            }
        }
    }
}

/** The notice text; it reads out politely when it changes. */
internal class DisplayAppTopMessageContent(private val message: String, private val style: TextStyle) {
    @Composable
    operator fun invoke() = chromeMessage(message, style)
}
