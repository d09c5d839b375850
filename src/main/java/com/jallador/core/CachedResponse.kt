package com.jallador.core

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A response body cached under its key. */
@Entity(tableName = "response_cache")
data class CachedResponse(
    @PrimaryKey val key: String,
    val json: String,
)
