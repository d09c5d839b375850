package com.jallador.core

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cancel request for an upload, kept until the server accepts it. */
@Entity(tableName = "upload_cancellations")
data class UploadCancellationIntent(
    @PrimaryKey val id: String,
    val userId: String,
)
