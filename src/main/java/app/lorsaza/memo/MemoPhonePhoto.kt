package app.lorsaza.memo

/**
 * Holds a photo's raw bytes together with its key and ticket. Data-class equality compares the
 * ByteArray by reference, not by its contents.
 */
data class MemoPhonePhoto(
    val bytes: ByteArray,
    val key: MemoPhotoKey,
    val ticket: MemoPhotoBitmapTicket,
)
