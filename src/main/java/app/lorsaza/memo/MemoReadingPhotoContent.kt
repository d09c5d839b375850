/*
 * Composes the memo's photo filling the available space, or an empty full-size box when there is
 * no image file, so the layout keeps its size either way.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File

internal class MemoReadingPhotoContent(
    private val image: File?,
    private val note: MemoNote
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The local copy lets the null check smart-cast it to File.
        val image = image
        if (image != null) {
            // Contain is used for every note type except "image".
            MemoDisplayPhoto(
                file = image,
                description = tr("Photo in this Memo", "此 Memo 中的照片"),
                modifier = Modifier.fillMaxSize(),
                crop = note.type == "image"
            )
        } else {
            Box(Modifier.fillMaxSize())
        }
    }
}
