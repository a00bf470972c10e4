/*
 * Reads mass management configuration from the common database for the current environment. Each
 * typed getter starts from a built-in default and replaces it with the stored value when a row
 * exists for the scope and key. Service-enabled observation is forwarded to a shared helper with
 * the same database and environment.
 */
package com.galritro.apac.massmanagement.util

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.service.observeIsServiceEnabled

class MassSettings(context: Context) {
    private val db = CommonDatabase.get(context)
    private val commonUtils = Utils(context)

    fun observeIsServiceEnabled(lifecycleOwner: LifecycleOwner, serviceCode: String, enabledAction: () -> Unit, disabledAction: () -> Unit) {
        val env = commonUtils.environment()
        // The helper's fifth parameter keeps its default value
        observeIsServiceEnabled(
            lifecycleOwner, db, env, serviceCode,
            enabledAction = { enabledAction.invoke() },
            disabledAction = { disabledAction.invoke() }
        )
    }

    /**
     * Only MM_AVAILABLE_UNITS has a default, a comma-separated unit list; any other key with no
     * stored row gives an empty string.
     */
    fun getString(key: String, scope: String): String {
        var value = when (key) {
            MM_AVAILABLE_UNITS -> "Kilograms,Tonnes,PSI,KPA,Pallets,Litres,Livestock Count"
            else -> ""
        }

        // If the row is missing or its value is null, the default is kept.
        db.configDao().findConfig(commonUtils.environment(), scope, key)?.value?.also { configValue ->
            value = configValue
        }
        return value
    }

    /**
     * Keys other than MM_MAX_HISTORY_RECORDS default to -1, and a stored non-numeric value makes
     * toInt throw NumberFormatException.
     */
    fun getInt(key: String, scope: String): Int {
        var value = when (key) {
            MM_MAX_HISTORY_RECORDS -> 10
            else -> -1
        }
        db.configDao().findConfig(commonUtils.environment(), scope, key)?.value?.also { configValue ->
            value = configValue.toInt()
        }
        return value
    }

    fun getBoolean(key: String, scope: String): Boolean {
        var value =
            key == MM_ALLOW_MANUAL_MASS_ENTRY || key == MM_SHOW_LOCATIONS_BUTTONS
        // toBoolean gives true only for "true" in any letter case, so any other stored text turns
        // even a default-true key to false.
        db.configDao().findConfig(commonUtils.environment(), scope, key)?.value?.also { configValue ->
            value = configValue.toBoolean()
        }
        return value
    }

    /**
     * No default is applied here, unlike the typed getters.
     */
    fun observeConfig(key: String, scope: String): LiveData<Config> =
        db.configDao().findConfigLiveData(commonUtils.environment(), scope, key)
}
