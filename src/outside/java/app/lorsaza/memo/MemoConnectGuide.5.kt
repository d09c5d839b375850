/*
 * Builds the third step of a pairing guide as a rounded card with the step number, the
 * confirmation copy and a waiting area. The caller's sideBySide flag picks one of two layouts.
 * Both layouts call the single waiting lambda, which passes the optional confirmation slot, the
 * expired flag and the shared metrics to MemoWaitingContent, so the waiting area gets the same
 * inputs in either layout.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Pairing confirmation card. It lays out the step number, the confirmation copy
// and the waiting content, side by side or stacked.
@Composable
private fun MemoPairingConfirmation(
    expired: Boolean,
    metrics: MemoPairingGuideMetrics,
    sideBySide: Boolean,
    confirmation: @Composable (() -> Unit)? = null
) {
    // The background is a fixed colour literal, not a theme colour, so it does not follow theme
    // changes.
    val confirmationBackground = Color(0xFFEDF5FD)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = confirmationBackground,
        shape = RoundedCornerShape(20.dp)
    ) {
        // Shared by both layouts; shows the waiting state or the given confirmation.
        val waiting: @Composable () -> Unit = {
            MemoWaitingContent(confirmation, expired, metrics)
        }
        // When true, the number, copy and waiting area share one row. When false, the number and
        // copy sit in a row above a waiting area on its own line.
        if (sideBySide) {
            // heightIn(min = 88.dp) keeps the card at least that tall when the copy and waiting
            // content are short, so the row does not shrink as the content changes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 88.dp)
                    .padding(horizontal = 24.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The step number is hard-coded to 3 here and again in the stacked branch, so both
                // calls must change together.
                MemoGuideStepNumber(3)
                // weight(1f) gives the copy whatever width is left after the number and the
                // waiting column, so long copy wraps instead of pushing the waiting area out of
                // the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    MemoConnectionConfirmationCopy(metrics)
                }
                // The waiting column is measured before the weighted copy and is capped at 232dp,
                // so wide confirmation content cannot take the copy's space.
                Column(
                    modifier = Modifier.widthIn(max = 232.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    waiting()
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    MemoGuideStepNumber(3)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        MemoConnectionConfirmationCopy(metrics)
                    }
                }
                // CenterEnd puts the waiting content at the right edge below the copy, matching
                // the end alignment of the side-by-side layout.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    waiting()
                }
            }
        }
    }
}
