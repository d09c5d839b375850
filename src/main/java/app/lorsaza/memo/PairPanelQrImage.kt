/*
 * Shows the pairing QR bitmap as a square of side guide.qrSide.
 */
package app.lorsaza.memo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

internal class PairPanelQrImage(
    private val qr: ImageBitmap,
    private val guide: MemoPairingGuideMetrics,
    private val locale: String,
) {
    @Composable
    fun Content() {
        // size with a single value sets equal width and height. With Image's default scaling, a
        // non-square bitmap is fitted inside that square.
        Image(
            bitmap = qr,
            contentDescription = tr("Pairing QR code", "配对二维码", locale),
            modifier = Modifier.size(guide.qrSide),
        )
    }
}
