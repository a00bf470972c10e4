/*
 * Room schema migrations that MassDataBase applies in order. From Java they are reached through a
 * class named MassDataBaseKt. The steps 1→2 and 3→4 only add columns to massHistory. The step 2→3
 * rebuilds both tables with the SQLite copy-and-rename pattern: create a new table, copy the rows
 * across, drop the old table, then rename the new one. A new table's column list and NOT NULL
 * rules must match what Room expects for the entities at that version. Otherwise Room's schema
 * check rejects the migrated database.
 */
@file:JvmName("MassDataBaseKt")

package com.galritro.apac.massmanagement.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite needs a default when adding a NOT NULL column. Existing rows get vehicleConfigId
        // -1 and isOverWeight 0.
        database.execSQL("ALTER TABLE `massHistory` ADD COLUMN `vehicleConfigId` INTEGER NOT NULL DEFAULT(-1)")
        database.execSQL("ALTER TABLE `massHistory` ADD COLUMN `isOverWeight` INTEGER NOT NULL DEFAULT(0)")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    // Each rebuilt table takes the rows of the old one before it is dropped. massHistory's
    // vehicleConfigId, added in version 2, is not carried over.
    override fun migrate(database: SupportSQLiteDatabase) {
        // Rebuild vehicleType table
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `newVehicleType` (" +
                    "`vehicleConfigId` INTEGER NOT NULL, `vehicleConfigVersion` INTEGER NOT NULL, " +
                    "`vehicleConfigName` TEXT NOT NULL, `massConfigId` INTEGER NOT NULL, `massConfigVersion` INTEGER NOT NULL, " +
                    "`massConfigName` TEXT NOT NULL, `axleCounts` TEXT NOT NULL, `axles` TEXT NOT NULL, " +
                    "`vehicleLayouts` TEXT NOT NULL, PRIMARY KEY(`vehicleConfigId`, `massConfigId`))"
        )
        // INSERT ... SELECT matches columns by position, so this list must follow the CREATE
        // order. A NULL in any NOT NULL column aborts the copy and the migration.
        database.execSQL(
            "INSERT INTO `newVehicleType` SELECT `vehicleConfigId`, `vehicleConfigVersion`, " +
                    "`vehicleConfigName`, `massConfigId`, `massConfigVersion`, `massConfigName`, `axleCounts`, `axles`, " +
                    "`vehicleLayouts` FROM `vehicleType`"
        )
        // The old table is dropped before the rename, because the new table can't take the name
        // while the old one still holds it.
        database.execSQL("DROP TABLE `vehicleType`")
        database.execSQL("ALTER TABLE `newVehicleType` RENAME TO `vehicleType`")

        // Rebuild massHistory table
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `newMassHistory` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `massConfigId` INTEGER NOT NULL, " +
                    "`createdAt` INTEGER NOT NULL, `unit` TEXT NOT NULL, `isSingleQty` INTEGER NOT NULL, " +
                    "`axleQtys` TEXT NOT NULL, `totalQty` TEXT NOT NULL, `startLoc` TEXT, `endLoc` TEXT, " +
                    "`vehicleType` TEXT NOT NULL, `vehicleReg` TEXT NOT NULL, `vehicleState` TEXT NOT NULL, " +
                    "`reference` TEXT, `scheme` TEXT, `trailerIds` TEXT NOT NULL, " +
                    "`fetchedFromScales` INTEGER NOT NULL, `valuesAltered` INTEGER, `axleMismatch` INTEGER, `isOverWeight` INTEGER NOT NULL)"
        )
        // Copying id explicitly keeps every existing history row's id unchanged. valuesAltered and
        // axleMismatch stay nullable, so NULLs in them copy over without error.
        database.execSQL(
            "INSERT INTO `newMassHistory` SELECT `id`, `massConfigId`, `createdAt`, `unit`, `isSingleQty`, `axleQtys`, " +
                    "`totalQty`, `startLoc`, `endLoc`, `vehicleType`, `vehicleReg`, `vehicleState`, `reference`, `scheme`, " +
                    "`trailerIds`, `fetchedFromScales`, `valuesAltered`, `axleMismatch`, `isOverWeight` FROM `massHistory`"
        )
        database.execSQL("DROP TABLE `massHistory`")
        database.execSQL("ALTER TABLE `newMassHistory` RENAME TO `massHistory`")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // The column is nullable with no default, so rows saved before version 4 read NULL here.
        database.execSQL("ALTER TABLE `massHistory` ADD COLUMN `isTotalQtyOverWeight` INTEGER")
    }
}
