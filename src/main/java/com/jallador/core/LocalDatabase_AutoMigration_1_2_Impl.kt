package com.jallador.core

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection

/**
 * Room's auto-migration from version 1. Version 1's schema is not in the tree, so no change
 * from it is known; the migration only marks the step.
 */
internal class LocalDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
  public override fun migrate(connection: SQLiteConnection) {
  }
}
