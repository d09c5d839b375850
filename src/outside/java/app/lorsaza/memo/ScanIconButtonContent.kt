/*
 * Shows a scanner icon button that starts a scan when camera permission is already granted and
 * otherwise asks for it through the camera launcher. Both launchers and the busy flag come from
 * the caller, and the button is disabled while busy is true.
 */
package app.lorsaza.memo

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/** 扫码按钮：已有相机权限时直接扫码，否则先申请相机权限。 */
private class ScanIconButtonContent(
    private val activity: MainActivity,
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val camera: ManagedActivityResultLauncher<String, Boolean>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is rebuilt only when activity or a launcher changes, since busy is read
        // outside it on each recomposition.
        val onClick = remember(activity, scanner, camera) {
            {
                // The check runs on every click, so a permission granted or revoked since
                // composition is seen.
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    scanPhone(scanner)
                } else {
                    // No scan starts here after the request; that is left to the launcher's result
                    // callback.
                    camera.launch(Manifest.permission.CAMERA)
                }
            }
        }
        IconButton(onClick = onClick, enabled = !busy.value) {
            PhoneCompatIcon(Icons.Default.QrCodeScanner, "扫码")
        }
    }
}
