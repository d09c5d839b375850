/*
 * Device admin receiver that overrides no callbacks, so every admin event gets
 * DeviceAdminReceiver's default handling.
 */
package app.lorsaza.memo

import android.app.admin.DeviceAdminReceiver

class MemoManagedAdminReceiver : DeviceAdminReceiver()
