/*
 * Room DAO over four tables: uploads, upload_cancellations, frame_files and cached_responses. Each
 * insert replaces any row with the same primary key. Upload lists come out highest transferRank
 * first, with older createdAt first among ties. Per-user clears filter on userId, while cached
 * responses are scoped by key prefix. Two transactional methods combine a read with writes so they
 * apply as one unit.
 */
package com.jallador.core

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalDao {
    /**
     * REPLACE overwrites the whole stored row for an existing id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveUpload(upload: PendingUpload)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCancellation(item: UploadCancellationIntent)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFrameFile(file: FrameFile)

    @Query("select * from uploads where id = :id")
    suspend fun upload(id: String): PendingUpload?

    @Query("select * from uploads order by transferRank desc, createdAt asc")
    suspend fun allUploads(): List<PendingUpload>

    /**
     * Only state 'accepted' is excluded, so cancelling or cancelled rows are still returned.
     */
    @Query("select * from uploads where userId = :user and state != 'accepted' order by transferRank desc, createdAt asc")
    suspend fun pending(user: String): List<PendingUpload>

    /**
     * Room re-emits the full list whenever the uploads table changes.
     */
    @Query("select * from uploads order by transferRank desc, createdAt asc")
    fun watchUploads(): Flow<List<PendingUpload>>

    @Query("select * from upload_cancellations order by createdAt asc")
    fun watchCancellations(): Flow<List<UploadCancellationIntent>>

    @Query("select * from upload_cancellations where userId = :user order by createdAt asc")
    suspend fun cancellations(user: String): List<UploadCancellationIntent>

    /**
     * Returns the number of rows changed, 0 when no row has this upload's primary key.
     */
    @Update
    suspend fun updateUpload(upload: PendingUpload): Int

    @Query("delete from uploads where id = :id")
    suspend fun removeUpload(id: String)

    @Query("delete from upload_cancellations where id = :id and userId = :user")
    suspend fun removeCancellation(
        id: String,
        user: String,
    )

    @Query("delete from frame_files where id = :id")
    suspend fun removeFrameFile(id: String)

    @Query("delete from frame_files")
    suspend fun clearFrameFiles()

    @Query("delete from uploads where userId = :user")
    suspend fun clearUploads(user: String)

    @Query("delete from upload_cancellations where userId = :user")
    suspend fun clearCancellations(user: String)

    @Query("delete from cached_responses")
    suspend fun clearCache()

    /**
     * Deletes every key that starts with prefix; for example, prefix "u1:" removes "u1:feed".
     */
    @Query("delete from cached_responses where key like :prefix || '%'")
    suspend fun clearUserCache(prefix: String)

    /**
     * Does the reverse of clearUserCache: only keys starting with keep survive.
     */
    @Query("delete from cached_responses where key not like :keep || '%'")
    suspend fun clearOtherUserCache(keep: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCache(cache: CachedResponse)

    @Query("select * from cached_responses where `key` = :key")
    suspend fun cache(key: String): CachedResponse?

    @Query("select * from frame_files")
    suspend fun frameFiles(): List<FrameFile>

    /**
     * Returns false and writes nothing when old is no longer stored; otherwise saves next and
     * deletes old within one transaction.
     */
    @Transaction
    suspend fun replaceExpiredUpload(
        old: PendingUpload,
        next: PendingUpload,
    ): Boolean {
        if (upload(old.id) == null) return false
        saveUpload(next)
        removeUpload(old.id)
        return true
    }

    /**
     * Marks the caller's stored upload as "cancelling" and records a cancellation intent only for
     * some states. For example, a row in state "uploading" gets an intent and becomes
     * "cancelling", while a "ready" row becomes "cancelling" with no intent.
     */
    @Transaction
    suspend fun retireUpload(item: PendingUpload) {
        val current = upload(item.id)
        if (
            current != null &&
            current.userId == item.userId &&
            current.state !in listOf("ready", "processing", "cancelled")
        ) {
            // "cancelling" is not in the skip list, so retiring the same upload again saves the
            // intent again.
            saveCancellation(UploadCancellationIntent(item.id, item.userId))
        }
        // Rows that are missing or owned by another user are left untouched.
        if (current == null || current.userId != item.userId) return
        updateUpload(current.copy(state = "cancelling"))
    }
}
