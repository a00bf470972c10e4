package com.galritro.apac.common.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.galritro.apac.common.db.model.Config;

import java.util.List;

/**
 * Java, so Kotlin callers may read findConfigLiveData as either LiveData<Config> or
 * LiveData<Config?>.
 */
@Dao
public interface ConfigDao {

    /**
     * Null when no row matches; the unique index allows at most one.
     */
    @Query("SELECT * FROM config WHERE environment = :env AND scope = :scope AND `key` = :key")
    Config findConfig(String env, String scope, String key);

    /**
     * Emits the row, or null when there is none, and again whenever the config table changes.
     */
    @Query("SELECT * FROM config WHERE environment = :env AND scope = :scope AND `key` = :key")
    LiveData<Config> findConfigLiveData(String env, String scope, String key);

    /**
     * Matches by id, not by the key triple; an unknown id changes nothing.
     */
    @Query("UPDATE config SET value = :value, updatedAt = :updatedAt WHERE id = :id")
    void setString(long id, String value, String updatedAt);

    /**
     * REPLACE removes any row with the same environment, scope and key first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(Config config);

    /**
     * Each row follows the replace rule, so a later duplicate triple in the list replaces an
     * earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(List<Config> configs);

    /**
     * Deleting a triple that has no row is not an error; nothing changes.
     */
    @Query("DELETE FROM config WHERE environment = :env AND scope = :scope AND `key` = :key")
    void delete(String env, String scope, String key);
}
