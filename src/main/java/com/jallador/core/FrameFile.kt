package com.jallador.core

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A media file the frame keeps on disk at [path]. */
@Entity(tableName = "frame_files")
data class FrameFile(
    @PrimaryKey val id: String,
    val path: String,
    val checksum: String,
    val metadata: String,
)
