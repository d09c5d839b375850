/*
 * Maps four SQLite tables (upload_queue, upload_cancellations, response_cache and frame_files) to
 * their Kotlin records and back, implementing LocalDao on top of a RoomDatabase. Writes go through
 * reusable insert and update adapters that bind an entity's fields to positional parameters, while
 * reads prepare a statement, look up column indexes once and build one object per result row.
 * Every statement is opened on a connection handed out by performSuspending or createFlow and
 * closed in a finally block. The two Flow queries re-run whenever Room reports a change to their
 * table, so observers see later saves and deletes without polling.
 */
package com.jallador.core

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds the database and one adapter per entity write path; every other operation prepares its SQL
 * on the connection lent for that call, so the instance keeps no per-call state.
 */
@Suppress("ArrayInDataClass", "EnumEntryName", "RemoveRedundantBackticks", "ObjectPropertyName")
public class LocalDao_Impl(
  __db: RoomDatabase,
) : LocalDao {
  /**
   * Every query and write in this class is run through this database, which supplies connections,
   * transactions and table-change tracking for the flows.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapters are built once in init and reused for every save; each one supplies its INSERT
   * text and binds an entity into it.
   */
  private val __insertAdapterOfPendingUpload: EntityInsertAdapter<PendingUpload>

  private val __insertAdapterOfUploadCancellationIntent: EntityInsertAdapter<UploadCancellationIntent>

  private val __insertAdapterOfCachedResponse: EntityInsertAdapter<CachedResponse>

  private val __insertAdapterOfFrameFile: EntityInsertAdapter<FrameFile>

  /**
   * Backs updateUpload only; it rewrites every column of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfPendingUpload: EntityDeleteOrUpdateAdapter<PendingUpload>
  /**
   * Runs before any method can be called, so every adapter field is set by the time a DAO call
   * arrives.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPendingUpload = PendingUploadInsertAdapter()
    this.__insertAdapterOfUploadCancellationIntent = UploadCancellationIntentInsertAdapter()
    this.__insertAdapterOfCachedResponse = CachedResponseInsertAdapter()
    this.__insertAdapterOfFrameFile = FrameFileInsertAdapter()
    this.__updateAdapterOfPendingUpload = PendingUploadUpdateAdapter()
  }

  /**
   * Runs as a read-write operation inside a transaction (the two flags are read-only = false and
   * in-transaction = true); because the adapter uses INSERT OR REPLACE, saving an upload whose key
   * already exists overwrites the whole stored row.
   */
  public override suspend fun saveUpload(upload: PendingUpload): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingUpload.insert(_connection, upload)
  }

  /**
   * Same write path as saveUpload, so a cancellation whose key is already stored replaces the
   * existing row instead of failing.
   */
  public override suspend fun saveCancellation(item: UploadCancellationIntent): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUploadCancellationIntent.insert(_connection, item)
  }

  /**
   * Stores a cached response as key plus JSON text; saving the same key again keeps only the
   * newest JSON.
   */
  public override suspend fun saveCache(cache: CachedResponse): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedResponse.insert(_connection, cache)
  }

  /**
   * Stores one frame file record; a conflicting key replaces the earlier row's path, checksum and
   * metadata together.
   */
  public override suspend fun saveFrameFile(file: FrameFile): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFrameFile.insert(_connection, file)
  }

  /**
   * Returns how many rows the UPDATE changed: 1 when a row with the upload's id exists, 0 when
   * none does, and in that case nothing is inserted.
   */
  public override suspend fun updateUpload(upload: PendingUpload): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    // The adapter's handle runs the bound UPDATE and reports its affected-row count, which is
    // added to the running total.
    _result += __updateAdapterOfPendingUpload.handle(_connection, upload)
    _result
  }

  /**
   * Calls the default body declared on LocalDao, wrapped in a single transaction so every
   * statement it issues commits together or rolls back together if one throws.
   */
  public override suspend fun replaceExpiredUpload(old: PendingUpload, next: PendingUpload): Boolean = performInTransactionSuspending(__db) {
    super@LocalDao_Impl.replaceExpiredUpload(old, next)
  }

  /**
   * Like replaceExpiredUpload, delegates to the LocalDao default body and makes all of its steps
   * one atomic transaction.
   */
  public override suspend fun retireUpload(item: PendingUpload): Unit = performInTransactionSuspending(__db) {
    super@LocalDao_Impl.retireUpload(item)
  }

  /**
   * Loads the whole upload queue with no filter and no ORDER BY, so callers must not rely on row
   * order.
   */
  public override suspend fun allUploads(): List<PendingUpload> {
    val _sql: String = "SELECT * FROM upload_queue"
    // Read-only and outside a transaction (flags true, false), which lets Room run it on a reader
    // connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once, before stepping, and the call throws if the result
        // lacks the column, so a renamed column fails fast here instead of yielding wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "uploadId")
        val _columnIndexOfTusUrl: Int = getColumnIndexOrThrow(_stmt, "tusUrl")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<PendingUpload> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one; an empty table
        // leaves the loop at once and the method returns an empty list.
        while (_stmt.step()) {
          val _item: PendingUpload
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          // Nullable columns are checked with isNull first, so SQL NULL becomes Kotlin null
          // instead of being read as text.
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpUploadId: String?
          if (_stmt.isNull(_columnIndexOfUploadId)) {
            _tmpUploadId = null
          } else {
            _tmpUploadId = _stmt.getText(_columnIndexOfUploadId)
          }
          val _tmpTusUrl: String?
          if (_stmt.isNull(_columnIndexOfTusUrl)) {
            _tmpTusUrl = null
          } else {
            _tmpTusUrl = _stmt.getText(_columnIndexOfTusUrl)
          }
          val _tmpOffset: Long
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          // Progress is stored as an integer column but read back with toInt(), which keeps only
          // the low 32 bits of an out-of-range value.
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          // Arguments are positional and follow the SELECT column order, so the 11th constructor
          // parameter receives the uploadId column and the 16th receives error.
          _item = PendingUpload(_tmpId,_tmpUserId,_tmpSpaceId,_tmpFilename,_tmpPath,_tmpMime,_tmpBytes,_tmpChecksum,_tmpTargets,_tmpAlbumId,_tmpUploadId,_tmpTusUrl,_tmpOffset,_tmpState,_tmpProgress,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a
        // getText call throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that emits the full queue now and again after every write that touches
   * upload_queue.
   */
  public override fun watchUploads(): Flow<List<PendingUpload>> {
    // Sorting by rowid descending lists the most recently inserted rows first; because INSERT OR
    // REPLACE deletes and reinserts a conflicting row, re-saving an upload can move it to the top.
    val _sql: String = "SELECT * FROM upload_queue ORDER BY rowid DESC"
    // The false flag runs each re-query outside a transaction, and the table array tells Room's
    // invalidation tracker which table changes trigger a new emission.
    return createFlow(__db, false, arrayOf("upload_queue")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "uploadId")
        val _columnIndexOfTusUrl: Int = getColumnIndexOrThrow(_stmt, "tusUrl")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<PendingUpload> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingUpload
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpUploadId: String?
          if (_stmt.isNull(_columnIndexOfUploadId)) {
            _tmpUploadId = null
          } else {
            _tmpUploadId = _stmt.getText(_columnIndexOfUploadId)
          }
          val _tmpTusUrl: String?
          if (_stmt.isNull(_columnIndexOfTusUrl)) {
            _tmpTusUrl = null
          } else {
            _tmpTusUrl = _stmt.getText(_columnIndexOfTusUrl)
          }
          val _tmpOffset: Long
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = PendingUpload(_tmpId,_tmpUserId,_tmpSpaceId,_tmpFilename,_tmpPath,_tmpMime,_tmpBytes,_tmpChecksum,_tmpTargets,_tmpAlbumId,_tmpUploadId,_tmpTusUrl,_tmpOffset,_tmpState,_tmpProgress,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one upload by id and returns null when no row matches.
   */
  public override suspend fun upload(id: String): PendingUpload? {
    val _sql: String = "SELECT * FROM upload_queue WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite parameters are 1-based, so the id fills the single ? in the WHERE clause.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "uploadId")
        val _columnIndexOfTusUrl: Int = getColumnIndexOrThrow(_stmt, "tusUrl")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        // Only the first row is read; a second matching row, if one existed, would be ignored.
        val _result: PendingUpload?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpUploadId: String?
          if (_stmt.isNull(_columnIndexOfUploadId)) {
            _tmpUploadId = null
          } else {
            _tmpUploadId = _stmt.getText(_columnIndexOfUploadId)
          }
          val _tmpTusUrl: String?
          if (_stmt.isNull(_columnIndexOfTusUrl)) {
            _tmpTusUrl = null
          } else {
            _tmpTusUrl = _stmt.getText(_columnIndexOfTusUrl)
          }
          val _tmpOffset: Long
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _result = PendingUpload(_tmpId,_tmpUserId,_tmpSpaceId,_tmpFilename,_tmpPath,_tmpMime,_tmpBytes,_tmpChecksum,_tmpTargets,_tmpAlbumId,_tmpUploadId,_tmpTusUrl,_tmpOffset,_tmpState,_tmpProgress,_tmpError)
        } else {
          // No row matched, so the caller gets null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists a user's uploads that still need work, meaning every state except 'ready' and
   * 'cancelled'.
   */
  public override suspend fun pending(user: String): List<PendingUpload> {
    // The excluded states are literal strings compared exactly, so a state spelled with different
    // case, such as 'Ready', still counts as pending.
    val _sql: String = "SELECT * FROM upload_queue WHERE userId=? AND state NOT IN ('ready','cancelled')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, user)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "uploadId")
        val _columnIndexOfTusUrl: Int = getColumnIndexOrThrow(_stmt, "tusUrl")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<PendingUpload> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingUpload
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpUploadId: String?
          if (_stmt.isNull(_columnIndexOfUploadId)) {
            _tmpUploadId = null
          } else {
            _tmpUploadId = _stmt.getText(_columnIndexOfUploadId)
          }
          val _tmpTusUrl: String?
          if (_stmt.isNull(_columnIndexOfTusUrl)) {
            _tmpTusUrl = null
          } else {
            _tmpTusUrl = _stmt.getText(_columnIndexOfTusUrl)
          }
          val _tmpOffset: Long
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = PendingUpload(_tmpId,_tmpUserId,_tmpSpaceId,_tmpFilename,_tmpPath,_tmpMime,_tmpBytes,_tmpChecksum,_tmpTargets,_tmpAlbumId,_tmpUploadId,_tmpTusUrl,_tmpOffset,_tmpState,_tmpProgress,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the cancellation records stored for one user, in no guaranteed order.
   */
  public override suspend fun cancellations(user: String): List<UploadCancellationIntent> {
    val _sql: String = "SELECT * FROM upload_cancellations WHERE userId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, user)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _result: MutableList<UploadCancellationIntent> = mutableListOf()
        while (_stmt.step()) {
          val _item: UploadCancellationIntent
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          _item = UploadCancellationIntent(_tmpId,_tmpUserId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike cancellations(user), this watches every user's cancellations; it re-emits whenever
   * upload_cancellations changes.
   */
  public override fun watchCancellations(): Flow<List<UploadCancellationIntent>> {
    val _sql: String = "SELECT * FROM upload_cancellations"
    return createFlow(__db, false, arrayOf("upload_cancellations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _result: MutableList<UploadCancellationIntent> = mutableListOf()
        while (_stmt.step()) {
          val _item: UploadCancellationIntent
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          _item = UploadCancellationIntent(_tmpId,_tmpUserId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one cached response by exact key; a missing key returns null.
   */
  public override suspend fun cache(key: String): CachedResponse? {
    val _sql: String = "SELECT * FROM response_cache WHERE key=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Both columns are read as non-null text, matching the two non-null fields of
        // CachedResponse.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: CachedResponse?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = CachedResponse(_tmpKey,_tmpJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every stored frame file record, with no filter or ordering.
   */
  public override suspend fun frameFiles(): List<FrameFile> {
    val _sql: String = "SELECT * FROM frame_files"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _result: MutableList<FrameFile> = mutableListOf()
        while (_stmt.step()) {
          val _item: FrameFile
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          _item = FrameFile(_tmpId,_tmpPath,_tmpChecksum,_tmpMetadata)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all queued uploads for one user in a single statement; deleting zero rows is not an
   * error.
   */
  public override suspend fun clearUploads(user: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM upload_queue WHERE userId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, user)
      // A DELETE yields no result rows, so a single step() both executes it and finishes it.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one upload by id; an unknown id simply changes nothing.
   */
  public override suspend fun removeUpload(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM upload_queue WHERE id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both parameters must match, so a cancellation id paired with a different user's id deletes
   * nothing.
   */
  public override suspend fun removeCancellation(id: String, user: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM upload_cancellations WHERE id=? AND userId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // The second ? takes the user id; binding order has to follow the placeholder order in the
      // SQL.
      _argIndex = 2
      _stmt.bindText(_argIndex, user)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Drops every cancellation record belonging to the given user.
   */
  public override suspend fun clearCancellations(user: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM upload_cancellations WHERE userId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, user)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the whole response cache, every user's and shared keys alike.
   */
  public override suspend fun clearCache(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM response_cache"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The argument is bound as a LIKE pattern unchanged, so the caller has to add the wildcard:
   * "user:7:%" deletes every key starting with that prefix, while "user:7:" deletes only that
   * exact key, and an underscore in the prefix matches any single character.
   */
  public override suspend fun clearUserCache(prefix: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM response_cache WHERE `key` LIKE ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, prefix)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps three kinds of key and deletes the rest: those matching the keep pattern and those
   * beginning with device: or public:. For example, with keep = "user:7:%", the keys user:9:feed
   * and user:7:feed are checked against all three NOT LIKE clauses; user:9:feed fails every keep
   * test and is deleted, while user:7:feed matches the first pattern and stays.
   */
  public override suspend fun clearOtherUserCache(keep: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM response_cache WHERE `key` NOT LIKE ? AND `key` NOT LIKE 'device:%' AND `key` NOT LIKE 'public:%'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, keep)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one frame file record by id; the file on disk is not touched here.
   */
  public override suspend fun removeFrameFile(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM frame_files WHERE id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the frame_files table in one statement.
   */
  public override suspend fun clearFrameFiles(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM frame_files"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are registered because every column maps directly to text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/**
 * Builds the INSERT OR REPLACE used by saveUpload; a new row that conflicts on a unique or primary
 * key makes SQLite delete the old row before inserting.
 */
private class PendingUploadInsertAdapter : EntityInsertAdapter<PendingUpload>() {
  /**
   * The sixteen placeholders line up one-to-one with the sixteen indexes bound in
   * bindPendingUpload.
   */
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `upload_queue` (`id`,`userId`,`spaceId`,`filename`,`path`,`mime`,`bytes`,`checksum`,`targets`,`albumId`,`uploadId`,`tusUrl`,`offset`,`state`,`progress`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PendingUpload) {
    bindPendingUpload(statement, entity)
  }
}

/**
 * Builds the full-row UPDATE used by updateUpload; OR ABORT makes a constraint violation throw and
 * undo only this statement.
 */
private class PendingUploadUpdateAdapter : EntityDeleteOrUpdateAdapter<PendingUpload>() {
  /**
   * The SET list reuses parameters 1 to 16, and the WHERE clause adds a 17th, so the row is
   * located by id and id is also written back with the same value.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `upload_queue` SET `id` = ?,`userId` = ?,`spaceId` = ?,`filename` = ?,`path` = ?,`mime` = ?,`bytes` = ?,`checksum` = ?,`targets` = ?,`albumId` = ?,`uploadId` = ?,`tusUrl` = ?,`offset` = ?,`state` = ?,`progress` = ?,`error` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: PendingUpload) {
    bindPendingUpload(statement, entity)
    // Fills parameter 17, the WHERE id, after the shared binder has filled the 16 SET values.
    statement.bindText(17, entity.id)
  }
}

/**
 * Shared by the insert and update adapters so both write the same columns in the same order;
 * parameter n always holds the nth column named in each query.
 */
private fun bindPendingUpload(statement: SQLiteStatement, entity: PendingUpload) {
  statement.bindText(1, entity.id)
  statement.bindText(2, entity.userId)
  statement.bindText(3, entity.spaceId)
  statement.bindText(4, entity.filename)
  statement.bindText(5, entity.path)
  statement.bindText(6, entity.mime)
  statement.bindLong(7, entity.bytes)
  statement.bindText(8, entity.checksum)
  statement.bindText(9, entity.targets)
  // Nullable fields bind NULL explicitly when absent, because a parameter left unset on a reused
  // statement could keep a value from an earlier entity.
  entity.albumId?.let { statement.bindText(10, it) } ?: statement.bindNull(10)
  // Parameter 11 is the uploadId column, filled here from the entity's grantId property.
  entity.grantId?.let { statement.bindText(11, it) } ?: statement.bindNull(11)
  entity.tusUrl?.let { statement.bindText(12, it) } ?: statement.bindNull(12)
  // Parameter 13 is the offset column, filled from uploadedBytes.
  statement.bindLong(13, entity.uploadedBytes)
  statement.bindText(14, entity.state)
  // Progress is an Int widened to Long for binding; allUploads and the other readers narrow it
  // back with toInt().
  statement.bindLong(15, entity.progress.toLong())
  // Parameter 16 is the error column, filled from message or NULL.
  entity.message?.let { statement.bindText(16, it) } ?: statement.bindNull(16)
}

/**
 * Writes a cancellation as id plus userId; a conflicting row is replaced, so repeated cancellation
 * requests leave a single row.
 */
private class UploadCancellationIntentInsertAdapter : EntityInsertAdapter<UploadCancellationIntent>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `upload_cancellations` (`id`,`userId`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: UploadCancellationIntent) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.userId)
  }
}

/**
 * Writes a cache entry; INSERT OR REPLACE makes repeated saves of one key update its JSON in
 * place.
 */
private class CachedResponseInsertAdapter : EntityInsertAdapter<CachedResponse>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `response_cache` (`key`,`json`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CachedResponse) {
    statement.bindText(1, entity.key)
    statement.bindText(2, entity.json)
  }
}

/**
 * Writes all four frame file columns as non-null text; a conflicting key replaces the earlier
 * record.
 */
private class FrameFileInsertAdapter : EntityInsertAdapter<FrameFile>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `frame_files` (`id`,`path`,`checksum`,`metadata`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: FrameFile) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.path)
    statement.bindText(3, entity.checksum)
    statement.bindText(4, entity.metadata)
  }
}
