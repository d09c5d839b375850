/*
 * Arranges the tablet pairing guide as two numbered cards, one for getting the phone app and one
 * for pairing, followed by an optional confirmation area. sideBySide chooses between a row of
 * equal-width cards and a vertical stack, and it also tells the confirmation whether to render
 * inline. The pairing card's body comes from the caller, while the download card uses a wide or
 * narrow variant to match the layout. cardsOnly drops the confirmation area so that the cards can
 * be shown alone.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class TabletConnectionSteps(
    private val metrics: MemoPairingGuideMetrics,
    private val sideBySide: Boolean,
    private val pairing: @Composable () -> Unit,
    private val cardsOnly: Boolean,
    private val expired: Boolean,
    private val confirmation: @Composable (() -> Unit)?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // denseVertical tightens the gap between the cards and the confirmation from 12dp to 8dp.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(if (metrics.denseVertical) 8.dp else 12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (sideBySide) {
                // IntrinsicSize.Max sizes the row to the taller card, which is what lets each
                // card's fillMaxHeight match its neighbour.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight 1f on both cards splits the width left after the 24dp gap evenly; on
                    // a 1000dp row each card gets 488dp.
                    PairingGuideCard(
                        number = 1,
                        title = tr("Get the phone app", "下载手机应用"),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        color = memoDownloadCardColor,
                        content = { downloadCardContentWide() }
                    )

                    PairingGuideCard(
                        number = 2,
                        title = tr("Pair this screen", "配对此设备"),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        color = memoLinkCardColor,
                        content = pairing
                    )
                }
            } else {
                // Stacked cards take the full width and keep their own heights, since nothing ties
                // them to each other here.
                PairingGuideCard(
                    number = 1,
                    title = tr("Get the phone app", "下载手机应用"),
                    modifier = Modifier.fillMaxWidth(),
                    color = memoDownloadCardColor,
                    content = { downloadCardContentNarrow() }
                )

                PairingGuideCard(
                    number = 2,
                    title = tr("Pair this screen", "配对此设备"),
                    modifier = Modifier.fillMaxWidth(),
                    color = memoLinkCardColor,
                    content = pairing
                )
            }

            // The confirmation reuses the expired flag and the caller's confirmation, and inline
            // mirrors sideBySide so that it follows the card layout.
            if (!cardsOnly) {
                MemoPairingConfirmation(
                    expired = expired,
                    metrics = metrics,
                    inline = sideBySide,
                    confirmation = confirmation
                )
            }
        }
    }
}
