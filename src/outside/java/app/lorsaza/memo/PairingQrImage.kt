/*
 * Draws the pairing QR bitmap as a square whose side is guide.qrSide, with a localized content
 * description for screen readers.
 */
package app.lorsaza.memo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

@Composable
private fun PairingQrImage(
    bitmap: ImageBitmap,
    guide: MemoPairingGuideMetrics,
) {
    Image(
        bitmap = bitmap,
        contentDescription = tr("Pairing QR code", "配对二维码"),
        modifier = Modifier.size(guide.qrSide),
    )
}
