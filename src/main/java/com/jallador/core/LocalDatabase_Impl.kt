package com.jallador.core

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocalDatabase_Impl : LocalDatabase() {
  private val localDao: Lazy<LocalDao> = lazy {
    LocalDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "6b77305e938b8a9d646025d88235842b", "36b2bf5eb85162f7af19c28469f5c83e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `upload_queue` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `spaceId` TEXT NOT NULL, `filename` TEXT NOT NULL, `path` TEXT NOT NULL, `mime` TEXT NOT NULL, `bytes` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `targets` TEXT NOT NULL, `albumId` TEXT, `uploadId` TEXT, `tusUrl` TEXT, `offset` INTEGER NOT NULL, `state` TEXT NOT NULL, `progress` INTEGER NOT NULL, `error` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `upload_cancellations` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `response_cache` (`key` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `frame_files` (`id` TEXT NOT NULL, `path` TEXT NOT NULL, `checksum` TEXT NOT NULL, `metadata` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6b77305e938b8a9d646025d88235842b')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `upload_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `upload_cancellations`")
        connection.execSQL("DROP TABLE IF EXISTS `response_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `frame_files`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsPendingUpload: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingUpload.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPendingUpload.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, 1))
        _columnsPendingUpload.put("spaceId", TableInfo.Column("spaceId", "TEXT", true, 0, null, 1))
        _columnsPendingUpload.put("filename", TableInfo.Column("filename", "TEXT", true, 0, null, 1))
        _columnsPendingUpload.put("path", TableInfo.Column("path", "TEXT", true, 0, null, 1))
        _columnsPendingUpload.put("mime", TableInfo.Column("mime", "TEXT", true, 0, null, 1))
        _columnsPendingUpload.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, 1))
        _columnsPendingUpload.put("checksum", TableInfo.Column("checksum", "TEXT", true, 0, null, 1))
        _columnsPendingUpload.put("targets", TableInfo.Column("targets", "TEXT", true, 0, null, 1))
        _columnsPendingUpload.put("albumId", TableInfo.Column("albumId", "TEXT", false, 0, null, 1))
        _columnsPendingUpload.put("uploadId", TableInfo.Column("uploadId", "TEXT", false, 0, null, 1))
        _columnsPendingUpload.put("tusUrl", TableInfo.Column("tusUrl", "TEXT", false, 0, null, 1))
        _columnsPendingUpload.put("offset", TableInfo.Column("offset", "INTEGER", true, 0, null, 1))
        _columnsPendingUpload.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsPendingUpload.put("progress", TableInfo.Column("progress", "INTEGER", true, 0, null, 1))
        _columnsPendingUpload.put("error", TableInfo.Column("error", "TEXT", false, 0, null, 1))
        val _foreignKeysPendingUpload: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingUpload: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingUpload: TableInfo = TableInfo("upload_queue", _columnsPendingUpload,
            _foreignKeysPendingUpload, _indicesPendingUpload)
        val _existingPendingUpload: TableInfo = read(connection, "upload_queue")
        if (!_infoPendingUpload.equals(_existingPendingUpload)) {
          return ValidationResult(false, """
              |upload_queue(com.jallador.core.PendingUpload).
              | Expected:
              |""".trimMargin() + _infoPendingUpload + """
              |
              | Found:
              |""".trimMargin() + _existingPendingUpload)
        }
        val _columnsUploadCancellationIntent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUploadCancellationIntent.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsUploadCancellationIntent.put("userId", TableInfo.Column("userId", "TEXT", true, 0,
            null, 1))
        val _foreignKeysUploadCancellationIntent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUploadCancellationIntent: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUploadCancellationIntent: TableInfo = TableInfo("upload_cancellations",
            _columnsUploadCancellationIntent, _foreignKeysUploadCancellationIntent,
            _indicesUploadCancellationIntent)
        val _existingUploadCancellationIntent: TableInfo = read(connection, "upload_cancellations")
        if (!_infoUploadCancellationIntent.equals(_existingUploadCancellationIntent)) {
          return ValidationResult(false, """
              |upload_cancellations(com.jallador.core.UploadCancellationIntent).
              | Expected:
              |""".trimMargin() + _infoUploadCancellationIntent + """
              |
              | Found:
              |""".trimMargin() + _existingUploadCancellationIntent)
        }
        val _columnsCachedResponse: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedResponse.put("key", TableInfo.Column("key", "TEXT", true, 1, null, 1))
        _columnsCachedResponse.put("json", TableInfo.Column("json", "TEXT", true, 0, null, 1))
        val _foreignKeysCachedResponse: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedResponse: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedResponse: TableInfo = TableInfo("response_cache", _columnsCachedResponse,
            _foreignKeysCachedResponse, _indicesCachedResponse)
        val _existingCachedResponse: TableInfo = read(connection, "response_cache")
        if (!_infoCachedResponse.equals(_existingCachedResponse)) {
          return ValidationResult(false, """
              |response_cache(com.jallador.core.CachedResponse).
              | Expected:
              |""".trimMargin() + _infoCachedResponse + """
              |
              | Found:
              |""".trimMargin() + _existingCachedResponse)
        }
        val _columnsFrameFile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFrameFile.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsFrameFile.put("path", TableInfo.Column("path", "TEXT", true, 0, null, 1))
        _columnsFrameFile.put("checksum", TableInfo.Column("checksum", "TEXT", true, 0, null, 1))
        _columnsFrameFile.put("metadata", TableInfo.Column("metadata", "TEXT", true, 0, null, 1))
        val _foreignKeysFrameFile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFrameFile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFrameFile: TableInfo = TableInfo("frame_files", _columnsFrameFile,
            _foreignKeysFrameFile, _indicesFrameFile)
        val _existingFrameFile: TableInfo = read(connection, "frame_files")
        if (!_infoFrameFile.equals(_existingFrameFile)) {
          return ValidationResult(false, """
              |frame_files(com.jallador.core.FrameFile).
              | Expected:
              |""".trimMargin() + _infoFrameFile + """
              |
              | Found:
              |""".trimMargin() + _existingFrameFile)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "upload_queue",
        "upload_cancellations", "response_cache", "frame_files")
  }

  public override fun clearAllTables() {
    super.performClear(false, "upload_queue", "upload_cancellations", "response_cache",
        "frame_files")
  }

  protected override
      fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(LocalDao::class, LocalDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(LocalDatabase_AutoMigration_1_2_Impl())
    return _autoMigrations
  }

  public override fun dao(): LocalDao = localDao.value
}
