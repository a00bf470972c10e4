package com.galritro.apac.common.db.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One setting, unique per (environment, scope, key), so adding a row for an existing triple
 * replaces it.
 */
@Entity(tableName = "config", indices = [Index(value = ["environment", "scope", "key"], unique = true)])
class Config {
    /**
     * 0 means not yet stored; on insert the database assigns the id.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var companyId: Long = 0
    var userId: Long = 0
    var environment: String = ""
    var scope: String = ""
    var key: String = ""
    /**
     * Nullable, unlike environment, scope and key; it is stored as SQL NULL.
     */
    var value: String? = null
    var source: String? = null
    var createdAt: String = ""
    var updatedAt: String? = null
}
