/*
 * A stand-in for opening a folder to flush it, which Robolectric's file system shadow cannot do
 * (it opens every path as a file and fails with EIO): MemoVault flushes its journal folder after
 * each write. A folder opens as a plain descriptor, on which fsync and close do nothing here; files
 * open as before. Registered for every test in robolectric.properties.
 */
package app.lorsaza.memo.stubs

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DirectorySyncShadow : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
