/*
 * The tablet's dialog pieces: a heading, a Cancel button and a confirm button that stays off while
 * its action runs, and the Add Phone screen of the connected-phones dialog, which shows the new
 * pairing code, the phone that claimed it and a Close button.
 */
package app.lorsaza.memo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MemoTabletDialogHeading(text: String) {
    Text(text, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun MemoTabletDialogCancel(enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick, enabled = enabled) { Text(tr("Cancel", "取消")) }
}

/**
 * The button is off while busy even if enabled is true, so a second tap cannot start the action
 * again while the first one is still running.
 */
@Composable
internal fun MemoTabletDialogConfirm(text: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick, enabled = enabled && !busy) { Text(text) }
}

/**
 * Holds no state of its own. The caller passes the pairing challenge, the phone that claimed it
 * and any error, and the Close button stays disabled while busy.
 */
@Composable
internal fun AddPhoneMemoScreen(
    room: String,
    challenge: ConnectChallenge?,
    claimant: AdditionalMemoClaim?,
    error: String?,
    busy: Boolean,
    onClose: () -> Unit,
) {
    // The card takes 94% of the available width, with 24dp rounded corners on the Paper colour.
    Surface(Modifier.fillMaxWidth(.94f), RoundedCornerShape(24.dp), Paper) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(tr("Connect a phone", "连接手机"), color = Ink, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            // format puts the room name into the %s of whichever language string tr returns.
            Text(tr("Use your phone to connect to %s.", "使用手机连接 %s。").format(room), color = SecondaryInk, fontSize = 17.sp, textAlign = TextAlign.Center)
            // The code shows once the pairing exists, in groups of four like the first pairing.
            if (challenge != null) {
                // The bitmap is rebuilt only when the QR payload changes. Without remember,
                // qrBitmap would run again on every recomposition.
                val qr = remember(challenge.code.qr) { qrBitmap(challenge.code.qr).asImageBitmap() }
                Image(qr, tr("Pairing QR code", "配对二维码"), Modifier.size(220.dp))
                // For example, ABCD1234 shows as "ABCD 1234". A code whose length is not a
                // multiple of four ends with a shorter last group.
                Text(challenge.code.code.chunked(4).joinToString(" "), color = BrandBlue, fontSize = 36.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
            }
            // The first non-null value wins: an error beats the claimant's phone label, and the
            // label beats the waiting prompt. Only the error case uses the theme's error colour.
            Text(
                error ?: claimant?.phone?.label ?: tr("Waiting for your phone…", "正在等待手机…"),
                color = if (error != null) MaterialTheme.colorScheme.error else SecondaryInk,
                textAlign = TextAlign.Center,
            )
            TextButton(onClose, enabled = !busy) { Text(tr("Close", "关闭")) }
        }
    }
}
