package com.jallador.core

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A queued upload of a staged original at [path]; UploadWorker moves it through its states. */
@Entity(tableName = "upload_queue")
data class PendingUpload(
    @PrimaryKey val id: String,
    val userId: String,
    val spaceId: String,
    val filename: String,
    val path: String,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    /** JSON array of the upload's targets, sent to the server as is. */
    val targets: String,
    val albumId: String? = null,
    @ColumnInfo(name = "uploadId") val grantId: String? = null,
    val tusUrl: String? = null,
    @ColumnInfo(name = "offset") val uploadedBytes: Long = 0L,
    val state: String,
    val progress: Int = 0,
    @ColumnInfo(name = "error") val message: String? = null,
)
