/*
 * The QR scanner for pairing codes: ZXing's capture activity in the app's own layout, with a title,
 * an instruction and two ways back (close, or enter the code by hand instead). Either way back ends
 * the scan without a result.
 */
package app.lorsaza.memo

import android.widget.TextView
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class MemoQrCapture : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.memo_qr_capture)
        findViewById<TextView>(R.id.memo_qr_title).text = tr("Scan QR code", "扫描二维码")
        findViewById<TextView>(R.id.memo_qr_instruction).text = tr("Point the camera at the code on the screen.", "将相机对准屏幕上的二维码。")
        findViewById<TextView>(R.id.memo_qr_manual).apply { text = tr("Enter code", "输入配对码"); setOnClickListener { finish() } }
        findViewById<TextView>(R.id.memo_qr_close).apply { text = strings.cancel(); setOnClickListener { finish() } }
        return findViewById(R.id.zxing_barcode_scanner)
    }
}
