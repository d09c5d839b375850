/*
 * Decodes a phone photo into a bitmap bounded by maximumDimension, passing identity's second
 * element.
 */
package app.lorsaza.memo

suspend fun phonePhotoBitmap(
    identity: Pair<String, String>,
    photo: MemoPhonePhoto,
    maximumDimension: Int,
) = MemoPhotoBitmaps.decode(identity.second, photo.key, photo.bytes, maximumDimension, photo.ticket)
