/*
 * Draws a QR code that opens a download page, with the current language tag added as a query
 * parameter, plus captions that point to the two app stores. The QR bitmap is built once per
 * language tag and reused on later recompositions. If a pairing-guide metrics value is supplied
 * through the composition local and compact is off, the image and captions go into the guide's
 * slot layout, sized by those metrics, and the function returns early. Otherwise it builds its own
 * centered column, where compact changes the wording, text style and spacing, and adds a divider.
 */
package app.lorsaza.memo

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Guide metrics; null when the download code is shown outside the pairing guide.
private val LocalMemoPairingGuideMetrics = staticCompositionLocalOf<MemoPairingGuideMetrics?> { null }

/**
 * f sets the QR side only in the standalone column; the guide slots size the image from
 * metrics.qrSide instead. showFind has no effect when the guide slots are used.
 */
@Composable
fun MemoDownloadCode(
    f: Dp = 156.dp,
    showFind: Boolean = false,
    compact: Boolean = false
) {
    val tag = MemoLanguage.tag
    // Keying remember on tag rebuilds the URL and bitmap only when the language changes. Other
    // recompositions reuse the cached bitmap, so the QR is not encoded again each time.
    val bitmap = remember(tag) {
        // The builder appends the tag as a lang query parameter, so each language gets its own
        // link and QR image.
        val url = Uri.parse("https://nimbus.example/notes/download")
            .buildUpon()
            .appendQueryParameter("lang", tag)
            .build()
            .toString()
        qrBitmap(url).asImageBitmap()
    }
    // This stays null unless a provider higher in the tree sets it, so by default the standalone
    // column is used.
    val metrics = LocalMemoPairingGuideMetrics.current

    // Compact takes priority over the guide: a compact call inside the pairing guide still gets
    // the standalone column.
    if (metrics != null && !compact) {
        // Inside the pairing guide, the QR code and captions go into its slots.
        MemoPairingGuideSlots(
            tr("Scan with your phone camera.", "请用手机相机扫描。"),
            {
                Image(
                    bitmap = bitmap,
                    contentDescription = tr("QR code for the official Nimbus website", "Nimbus 官网二维码"),
                    modifier = Modifier.size(metrics.qrSide)
                )
            },
            {
                Text(tr("Nimbus website", "Nimbus 官网"), color = brandBlue,
                    fontSize = metrics.bodySize, lineHeight = metrics.bodyLineHeight,
                    fontWeight = FontWeight.SemiBold)
                Text(tr("Or find Nimbus Notes on", "也可在以下平台搜索 Nimbus Notes"),
                    color = secondaryInk, fontSize = metrics.bodySize,
                    lineHeight = metrics.bodyLineHeight, textAlign = TextAlign.Center)
                Text("Google Play · App Store", fontSize = metrics.bodySize,
                    lineHeight = metrics.bodyLineHeight, fontWeight = FontWeight.SemiBold)
            }
        )
        // Returning here stops the standalone column from also drawing a second QR code under the
        // slots.
        return
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 2.dp)
    ) {
        if (!compact) {
            Text(
                tr("Scan with your phone camera.", "请用手机相机扫描。"),
                color = secondaryInk,
                textAlign = TextAlign.Center
            )
        }
        Image(
            bitmap = bitmap,
            contentDescription = tr("QR code for the official Nimbus website", "Nimbus 官网二维码"),
            modifier = Modifier.size(f)
        )
        if (compact) {
            Text(
                tr("Scan to open the Nimbus website.", "扫码打开 Nimbus 官网。"),
                color = secondaryInk,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            // The divider is drawn only in the compact layout, between the scan caption and the
            // store lines.
            HorizontalDivider(color = Color(0xFFD9E5F1))
        } else {
            Text(
                tr("Nimbus website", "Nimbus 官网"),
                color = brandBlue,
                textAlign = TextAlign.Center
            )
        }
        // The store caption is left out only when showFind is set outside the compact layout.
        if (!showFind || compact) {
            Text(
                tr("Or find Nimbus Notes on", "也可在以下平台搜索 Nimbus Notes"),
                color = secondaryInk,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The style is picked once and used for both store names, so they always match:
            // bodySmall in compact and bodyMedium otherwise.
            val style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
            Text("Google Play", fontWeight = FontWeight.SemiBold, style = style)
            Text("App Store", fontWeight = FontWeight.SemiBold, style = style)
        }
    }
}
