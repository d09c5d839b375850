/*
 * Decodes a phone photo into a bitmap through MemoPhotoBitmaps, passing pixels as maxPixels; the
 * result may be null.
 */
package app.lorsaza.memo

import android.graphics.Bitmap

internal suspend fun decodePhonePhotoBitmap(owner: String, photo: MemoPhonePhoto, pixels: Int): Bitmap? = MemoPhotoBitmaps.decode(
    owner = owner,
    key = photo.key,
    bytes = photo.bytes,
    maxPixels = pixels,
    ticket = photo.ticket,
)
