/*
 * Decodes a memo photo's bytes into a Bitmap through MemoPhotoBitmaps, or returns null.
 */
package app.lorsaza.memo

import android.graphics.Bitmap

suspend fun decodePhotoBitmap(accountId: String, photo: MemoPhonePhoto, pixels: Int): Bitmap? {
  return MemoPhotoBitmaps.decode(accountId, photo.key, photo.bytes, pixels, photo.ticket)
}
