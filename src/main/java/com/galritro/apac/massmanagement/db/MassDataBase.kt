/*
 * Room database holding the mass history and vehicle type tables at schema version 4. One shared
 * instance is opened lazily through getInstance. Older databases are upgraded one step at a time
 * by the three migrations.
 */
package com.galritro.apac.massmanagement.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.galritro.apac.massmanagement.db.dao.MassHistoryDao
import com.galritro.apac.massmanagement.db.dao.VehicleTypeDao
import com.galritro.apac.massmanagement.db.entity.MassHistory
import com.galritro.apac.massmanagement.db.entity.VehicleType

@Database(
    entities = [MassHistory::class, VehicleType::class],
    version = 4,
    exportSchema = false
)
@TypeConverters(com.galritro.apac.massmanagement.db.typeconverters.TypeConverters::class)
abstract class MassDataBase : RoomDatabase() {

    abstract fun massHistoryDao(): MassHistoryDao
    abstract fun vehicleTypeDao(): VehicleTypeDao

    companion object {

        @Volatile private var INSTANCE: MassDataBase? = null

        /**
         * The first null check avoids locking once the database exists. The second check, inside
         * synchronized, stops two threads that both saw null from building two databases.
         */
        fun getInstance(context: Context): MassDataBase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }

        private fun buildDatabase(context: Context) =
            Room
                .databaseBuilder(context.applicationContext, MassDataBase::class.java, "massdb")
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .build()
    }
}
