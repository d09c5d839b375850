/*
 * A camera-scan icon button that starts the barcode scanner through scan(scanner) when camera
 * permission is already granted, and otherwise asks for that permission through the camera
 * launcher; it stays disabled while busy holds true.
 */
package app.lorsaza.memo

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

internal class PhoneScanButton(
    private val activity: MainActivity,
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val camera: ManagedActivityResultLauncher<String, Boolean>,
    private val busy: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // The click handler is remembered, keyed on activity, scanner and camera, so
        // recompositions reuse the same lambda until one of those three changes.
        val onClick = remember(activity, scanner, camera) {
            {
                // The permission is checked on every tap rather than once, so a grant or revoke
                // made outside the app is picked up at the next tap.
                if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) scan(scanner)
                else camera.launch(android.Manifest.permission.CAMERA)
            }
        }
        // Reading busy.value here makes the button re-enable or disable on recomposition whenever
        // busy changes.
        IconButton(onClick, enabled = !busy.value) { Icon(Icons.Outlined.QrCodeScanner, "扫码配对") }
    }
}
