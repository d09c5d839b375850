package com.jallador.core

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException

/** Shared filesystem checks that do not follow symbolic links. */
internal object LocalFiles {
    /**
     * Determines whether [file] itself is a symbolic link without following it.
     *
     * A missing file is not a symbolic link. Any other failure to inspect the
     * path is reported.
     *
     * @param file
     * Local path being inspected.
     * @return Whether the pathname itself names a symbolic link.
     * @throws IOException
     * The system could not inspect the path.
     */
    @Throws(IOException::class)
    fun isSymbolicLink(file: File): Boolean =
        try {
            // lstat inspects the link itself, so a link whose target is missing still reports
            // true.
            OsConstants.S_ISLNK(Os.lstat(file.path).st_mode)
        } catch (error: ErrnoException) {
            // ENOTDIR means a parent component is not a directory, so the path cannot exist and is
            // treated like a missing file.
            if (error.errno == OsConstants.ENOENT || error.errno == OsConstants.ENOTDIR) {
                false
            } else {
                throw IOException("Could not inspect a local file.", error)
            }
        }

    /**
     * Removes [file] if it exists.
     *
     * @param file
     * Local file to remove, or an absent pathname.
     * @return Whether a file was removed.
     * @throws IOException
     * The system refused or was unable to remove the file.
     */
    fun deleteIfExists(file: File): Boolean =
        try {
            Os.remove(file.path)
            true
        } catch (error: ErrnoException) {
            // Only a missing path counts as nothing removed; any other errno is rethrown with the
            // original as cause.
            if (error.errno == OsConstants.ENOENT) false else throw IOException("Could not remove a local file.", error)
        }
}
