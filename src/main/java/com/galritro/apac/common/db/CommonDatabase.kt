/*
 * Declares the Room database holding the config table and hands out one shared instance per
 * process through get, which later callers reuse.
 */
package com.galritro.apac.common.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.galritro.apac.common.db.dao.ConfigDao
import com.galritro.apac.common.db.model.Config

@Database(entities = [Config::class], version = 1, exportSchema = false)
abstract class CommonDatabase : RoomDatabase() {

    abstract fun configDao(): ConfigDao

    companion object {

        @Volatile private var INSTANCE: CommonDatabase? = null

        /**
         * Settings are read on the main thread throughout the app, so main-thread queries are
         * allowed.
         */
        fun get(context: Context): CommonDatabase =
            INSTANCE ?: synchronized(this) {
                // Second null check under the lock: two threads that both missed the first check
                // still build the database only once.
                INSTANCE ?: Room
                    .databaseBuilder(context.applicationContext, CommonDatabase::class.java, "commondb")
                    .allowMainThreadQueries()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
