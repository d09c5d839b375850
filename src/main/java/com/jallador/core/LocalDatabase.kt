/*
 * Room database over the upload, cancellation, cached-response and frame-file tables at schema
 * version 4, exposing them through LocalDao. One instance per process is built lazily.
 */
package com.jallador.core

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [PendingUpload::class, UploadCancellationIntent::class, CachedResponse::class, FrameFile::class],
    version = 4,
    exportSchema = false,
)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun dao(): LocalDao

    companion object {
        @Volatile private var instance: LocalDatabase? = null

        /**
         * Double-checked locking on the volatile field builds the database at most once, and it
         * keeps the application context rather than the caller's context.
         */
        fun get(context: Context): LocalDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    LocalDatabase::class.java,
                    "jallador.sqlite",
                ).build().also { instance = it }
            }
    }
}
